/*
 * Sends RequestData through NetworkingService.callRequest to a JDK HttpServer on a free local port
 * and checks the host callbacks. For each "METHOD path" the server records the Authorization
 * header, the Content-Type and the body. "/hang" blocks until release completes, "/err" answers
 * 422 with a JSON error, and every other path answers 200 with "METHOD:body" and an X-Method
 * header. request builds RequestData from JSON the way the host's data arrives, and json reads the
 * first argument of a callback as the response metadata. The tests cover every HTTP method, the
 * error callback, multipart upload with progress, and cancelling a running call.
 */
package com.melritec.kuende.services.impl;

import static com.melritec.kuende.services.PhotoFetchServiceTest.await;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melritec.host.Host;
import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.data.network.RequestData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class NetworkingServiceTest {

    /**
     * Keyed by "METHOD path", so a later request to the same pair overwrites the earlier entry.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * Reaches zero once the /hang handler is running, so the cancel test knows the call is in
     * flight.
     */
    private final CountDownLatch hung = new CountDownLatch(1);
    private final CompletableFuture<Void> release = new CompletableFuture<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one char, so multipart bytes compare exactly as text.
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            // A missing header is concatenated as "null", which the GET check relies on.
            received.put(method + " " + path, exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            if (path.equals("/hang")) {
                hung.countDown();
                release.join();
            }
            // Answers are encoded as ISO-8859-1 too, so the bytes handed to the host decode back
            // to the same text.
            byte[] answer = (path.equals("/err") ? "{\"error\":\"bad\"}" : method + ":" + body).getBytes(ISO_8859_1);
            exchange.getResponseHeaders().add("X-Method", method);
            exchange.sendResponseHeaders(path.equals("/err") ? 422 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.complete(null);
        server.stop(0);
    }

    /** The request as the host's data gives it: read from JSON. */
    private RequestData request(String method, String path, String id, String payload, String uploadPath) {
        Gson gson = GsonComponent.getInstance().getGson();
        // payload and uploadPath go through gson.toJson, so null becomes JSON null and a payload
        // such as {"a":1} is embedded as a quoted JSON string, not an object.
        return gson.fromJson(String.format("{\"url\":\"http://127.0.0.1:%d%s\",\"headers\":{\"Authorization\":\"Bearer t\"},"
                + "\"httpMethods\":\"%s\",\"id\":\"%s\",\"payload\":%s,\"uploadPath\":%s}", server.getAddress().getPort(),
                path, method, id, gson.toJson(payload), gson.toJson(uploadPath)), RequestData.class);
    }

    private static JsonObject json(Host.Call call) {
        return JsonParser.parseString((String) call.arg(0)).getAsJsonObject();
    }

    @Test
    public void eachMethodReachesTheServerAndItsAnswerTheHost() throws Exception {
        for (String method : new String[]{"GET", "POST", "PATCH", "PUT", "DELETE"}) {
            // Each id is "id-" plus the method, which is how the loop below recovers the method
            // with substring(3).
            NetworkingService.callRequest(request(method, "/echo", "id-" + method, "{\"a\":1}", null));
        }

        List<Host.Call> responses = await("gotRequestResponse", 5);
        assertEquals(5, responses.size());
        for (Host.Call call : responses) {
            JsonObject json = json(call);
            String method = json.get("requestId").getAsString().substring(3);
            // GET sends no body, so its echo is "GET:" and nothing more.
            String body = method.equals("GET") ? "" : "{\"a\":1}";
            assertEquals(200, json.get("status").getAsInt());
            // Response header names reach the host lower-cased, as "x-method".
            assertEquals(method, json.getAsJsonObject("headers").get("x-method").getAsString());
            // The second callback argument is the raw response body as bytes.
            assertEquals(method + ":" + body, new String((byte[]) call.arg(1), ISO_8859_1));
            // GET goes out without a Content-Type, recorded as "null"; the others carry the JSON
            // payload as "application/json; charset=utf-8".
            assertEquals("Bearer t " + (body.isEmpty() ? "null" : "application/json; charset=utf-8") + " " + body,
                    received.get(method + " /echo"));
        }
    }

    @Test
    public void errorStatusGoesToTheErrorCallbackWithItsBody() throws Exception {
        // A null payload still produces a POST; the 422 status must route to the error callback.
        NetworkingService.callRequest(request("POST", "/err", "e1", null, null));

        Host.Call error = await("gotRequestErrorResponse", 1).get(0);
        assertEquals(422, json(error).get("status").getAsInt());
        // The error callback also carries the response body as bytes.
        assertEquals("{\"error\":\"bad\"}", new String((byte[]) error.arg(1), ISO_8859_1));
    }

    @Test
    public void uploadSendsTheFileAsMultipartWithProgress() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // 65536 bytes of "x" give the upload enough data to report partial progress.
        Files.writeString(photo.toPath(), "x".repeat(65536));

        NetworkingService.callRequest(request("POST", "/upload", "up1", "{\"caption\":\"hi\"}", photo.getPath()));

        assertEquals(200, json(await("gotRequestResponse", 1).get(0)).get("status").getAsInt());
        String sent = received.get("POST /upload");
        assertTrue(sent, sent.startsWith("Bearer t multipart/form-data; boundary="));
        // The payload is sent as its own part, with its JSON between a blank line and the part's
        // CRLF.
        assertTrue(sent, sent.contains("\r\n\r\n{\"caption\":\"hi\"}\r\n"));
        // The file part is named "file", keeps the file name, and declares image/jpeg and the
        // exact length before the raw bytes.
        assertTrue(sent, sent.contains("Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\nContent-Length: 65536\r\n\r\n" + "x".repeat(65536) + "\r\n"));
        List<Host.Call> progress = Host.calls("gotRequestProgressCallback"); // partial, then all
        // The second argument is the fraction sent; the first report must be below 1 and the last
        // exactly 1.0 for id "up1".
        assertTrue((double) progress.get(0).arg(1) < 1);
        assertEquals("gotRequestProgressCallback[up1, 1.0]", progress.get(progress.size() - 1).toString());
    }

    @Test
    public void cancelRequestEndsARunningCall() throws Exception {
        NetworkingService.callRequest(request("GET", "/hang", "c1", null, null));
        // Waits until the server is blocked inside /hang, so the cancel hits a call already
        // running rather than one still being set up.
        assertTrue(hung.await(5, TimeUnit.SECONDS));

        NetworkingService.cancelRequest("c1");

        // A cancelled call reports status 0 and duration 0 and echoes the request headers it was
        // sent with.
        assertEquals("{\"requestId\":\"c1\",\"status\":0,\"duration\":0,\"requestHeaders\":{\"Authorization\":\"Bearer t\"}}",
                await("gotRequestErrorResponse", 1).get(0).arg(0));
    }
}
