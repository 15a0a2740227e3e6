package api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, https://api.example, which can't be had here. It serves on a
 * loopback port the two calls that the app makes:
 * - POST /ajax/get_push.php answers {"list":[{"title","text","date"},...]} with the messages it was
 *   given for the posted member, and an empty list for a member it doesn't know;
 * - POST /member/message/missed_call.php keeps each report in missedCalls and answers {"status":"ok"}.
 * The app reaches it when the system property trs.server is set to url().
 */
public class ApiServer {
    public final List<JSONObject> pushRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> missedCalls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private interface Answer {
        JSONObject to(JSONObject request) throws JSONException;
    }

    /**
     * messages maps each member number to the array of messages that the server holds for it.
     */
    public ApiServer(JSONObject messages) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/ajax/get_push.php", pushRequests, request -> {
            JSONArray list = messages.optJSONArray(request.optString("member"));
            return new JSONObject().put("list", list == null ? new JSONArray() : list);
        });
        serve("/member/message/missed_call.php", missedCalls, request -> {
            return new JSONObject().put("status", "ok");
        });
        server.start();
    }

    /**
     * Answers each JSON request at path, then keeps it in received.
     */
    private void serve(String path, List<JSONObject> received, Answer answer) {
        server.createContext(path, exchange -> {
            int code = 200;
            JSONObject request = null;
            String reply;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = answer.to(request).toString();
            } catch (JSONException e) {
                code = 400;
                reply = "{\"status\":\"bad request\"}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            if (request != null) {
                received.add(request);
            }
        });
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
