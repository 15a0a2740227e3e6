package common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Posts JSON to the app's server. The system property trs.server, unset by default, takes the place
 * of the server's address https://api.example, e.g. http://127.0.0.1:PORT for the stand-in server.
 */
public class JsonPostClient {
    private static final String SERVER = "https://api.example";

    /**
     * Sends json as a UTF-8 POST and returns the reply body, or "{}" when the request fails.
     */
    public String post(String url, String json) {
        String server = System.getProperty("trs.server");
        if (server != null && url.startsWith(SERVER)) {
            url = server + url.substring(SERVER.length());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    return reader.lines().collect(Collectors.joining("\n"));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("JsonPostClient", "post failed: " + url, e);
            return "{}";
        }
    }
}
