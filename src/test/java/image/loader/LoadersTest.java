/*
 * Checks AssetLoader, ContentLoader, FileLoader, NetworkLoader and EmptyLoader under Robolectric.
 * Each load goes through the load helper, which waits on the ResultCallback with a
 * CompletableFuture and keeps the returned Task in a field for later checks. The tests cover the
 * bytes read, the length, ServedFrom and the request carried in the result. They also check that
 * failures reach both the callback and the task, and that every loader returns null for a scheme
 * none of them takes. A local HttpServer on a free loopback port answers the network loads.
 */
package image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import core.Engine;
import core.Loader;
import core.ServedFrom;

import http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import task.Task;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {
    /**
     * One engine, and so one HttpClient thread, serves every load within a test.
     */
    private final Engine engine = new Engine(RuntimeEnvironment.getApplication());
    /**
     * Overwritten by each load call, so it holds only the most recent load's task.
     */
    private Task task;

    /**
     * Loads through the callback; an error given to the callback is thrown as an ExecutionException.
     */
    private Loader.LoadResult load(Loader loader, HttpRequest request) throws Exception {
        // The callback may run on another thread, and the future carries its outcome back to the
        // test thread.
        CompletableFuture<Loader.LoadResult> done = new CompletableFuture<>();
        task = loader.load(engine, request, (e, result) -> {
            if (e != null) {
                done.completeExceptionally(e);
            } else {
                done.complete((Loader.LoadResult) result);
            }
        });
        // Waiting is capped at ten seconds, so a callback that never fires ends in a
        // TimeoutException rather than a hung test.
        return done.get(10, TimeUnit.SECONDS);
    }

    private Loader.LoadResult load(Loader loader, String uri) throws Exception {
        return load(loader, new HttpRequest(Uri.parse(uri)));
    }

    private static String read(Loader.LoadResult result) throws Exception {
        // Decoded as UTF-8, the same charset the fixtures are written in.
        return new String(result.source.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Serves "payload" with Content-Length, and with X-Served-From set to the query when there is one.
     */
    private static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String servedFrom = exchange.getRequestURI().getQuery();
            if (servedFrom != null) {
                exchange.getResponseHeaders().set("X-Served-From", servedFrom);
            }
            // A length of 7 matches the seven bytes of payload, so the response carries
            // Content-Length 7, the value the tests expect in result.length.
            exchange.sendResponseHeaders(200, 7);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("payload".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    @Test
    public void assetLoaderReadsAnAsset() throws Exception {
        // The test asset hello.txt holds the 11 bytes of hello asset.
        Loader.LoadResult result = load(new AssetLoader(), "file:///android_asset/hello.txt");
        assertEquals("hello asset", read(result));
        assertEquals(11, result.length);
        assertEquals(ServedFrom.LOADED_FROM_CACHE, result.servedFrom);
        // The task's result must be the very Source object handed to the callback.
        assertSame(result.source, task.get());
    }

    @Test
    public void contentLoaderReadsThroughTheContentResolver() throws Exception {
        Uri uri = Uri.parse("content://jp.gartalia.test/image");
        // The shadow resolver returns this stream for exactly this uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)));
        Loader.LoadResult result = load(new ContentLoader(), uri.toString());
        assertEquals("content", read(result));
        // 7 is the byte count of the string content.
        assertEquals(7, result.length);
    }

    @Test
    public void fileLoaderGivesTheFileAndTheRequest() throws Exception {
        File file = File.createTempFile("loader", ".txt");
        Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
        HttpRequest request = new HttpRequest(Uri.fromFile(file));
        Loader.LoadResult result = load(new FileLoader(), request);
        assertEquals("file bytes", read(result));
        // 10 is the byte count of the string file bytes, read from the file's length.
        assertEquals(10, result.length);
        assertSame(request, result.request);
    }

    @Test
    public void networkLoaderGivesTheResponse() throws Exception {
        HttpServer server = server();
        try {
            // The query cache makes the server send X-Served-From: cache, which is expected to
            // become LOADED_FROM_CACHE.
            Loader.LoadResult result = load(new NetworkLoader(), "http://127.0.0.1:" + server.getAddress().getPort() + "/img?cache");
            assertEquals("payload", read(result));
            assertEquals(7, result.length);
            assertEquals(200, result.responseInfo.code());
            assertEquals(ServedFrom.LOADED_FROM_CACHE, result.servedFrom);
            assertEquals(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/img?cache"), result.request.getUri());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void servedFromHeaderSetsTheSource() throws Exception {
        HttpServer server = server();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img";
            // The query sets the header: conditional-cache gives the conditional value, while
            // origin and no header at all both give LOADED_FROM_NETWORK.
            assertEquals(ServedFrom.LOADED_FROM_CONDITIONAL_CACHE, load(new NetworkLoader(), url + "?conditional-cache").servedFrom);
            assertEquals(ServedFrom.LOADED_FROM_NETWORK, load(new NetworkLoader(), url + "?origin").servedFrom);
            assertEquals(ServedFrom.LOADED_FROM_NETWORK, load(new NetworkLoader(), url).servedFrom);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A provider with no file for any URI, for which the ContentResolver gives a null stream.
     */
    public static class NoFileProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // A null descriptor for every uri is what lets the first case of
            // failuresReachTheCallbackAndTheTask fail.
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void failuresReachTheCallbackAndTheTask() throws Exception {
        // Registers the provider under the authority used by the uri below.
        Robolectric.setupContentProvider(NoFileProvider.class, "jp.gartalia.nofile");
        Uri uri = Uri.parse("content://jp.gartalia.nofile/missing");
        try {
            load(new ContentLoader(), uri.toString());
            throw new AssertionError("no error");
        } catch (ExecutionException e) {
            assertEquals("Unable to load content stream", e.getCause().getMessage());
        }
        try {
            // The same failure must also come out of the task, not only the callback.
            task.get();
            throw new AssertionError("no error");
        } catch (Exception e) {
            assertEquals("Unable to load content stream", e.getMessage());
        }

        // Starting and then stopping the server gives a port with no listener, so the connection
        // is expected to fail with ConnectException.
        HttpServer closed = server();
        closed.stop(0);
        try {
            load(new NetworkLoader(), "http://127.0.0.1:" + closed.getAddress().getPort() + "/img");
            throw new AssertionError("no error");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        }

        try {
            // A file uri with a query string is expected to be rejected with
            // IllegalArgumentException.
            load(new FileLoader(), "file:///tmp/img.png?v=1");
            throw new AssertionError("no error");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void loadersReturnNullForWhatTheyDoNotServe() {
        // ftp is a scheme none of the five loaders takes, so each of their three methods must
        // return null.
        HttpRequest request = new HttpRequest(Uri.parse("ftp://example/img"));
        for (Loader loader : new Loader[] {new AssetLoader(), new ContentLoader(), new FileLoader(), new NetworkLoader(), new EmptyLoader()}) {
            assertNull(loader.load(engine, request, (e, result) -> { }));
            assertNull(loader.loadAs(engine, request, String.class));
            assertNull(loader.resolve(RuntimeEnvironment.getApplication(), engine, request));
        }
    }
}
