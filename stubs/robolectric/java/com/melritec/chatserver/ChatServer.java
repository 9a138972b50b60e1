// Stand-in for the Kuende chat API server (it can't be had here): a small in-process HTTP server on
// 127.0.0.1 with the endpoints the share screen and the push receipts call, holding a user, accounts
// and conversations from chatserver.json, and storing what the app posts.
package com.melritec.chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat API under {@link #baseUrl()} (the app's "absolute_url"), answering from its state.
 * Requests without the session headers of {@link #requestHeadersJson()} get 401.
 */
public final class ChatServer {
    /** A stored upload: the "file" part of a media upload. */
    public record Upload(String id, String kind, String fileName, String contentType, byte[] bytes) {
        public int size() {
            return bytes.length;
        }
    }

    private record Reply(int status, String contentType, byte[] body) {
    }

    private static final Pattern CONVERSATION_PATH = Pattern.compile("chat/conversations/([^/]+)/(messages|received)");
    private static final Pattern LOOPBACK = Pattern.compile("(?i)localhost|127(\\.\\d{1,3}){3}|\\[?::1]?");
    private static final Pattern META = Pattern.compile("(?is)<meta\\s([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(?s)([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String origin;
    private final Map<String, String> requestHeaders;
    private final JsonObject user;
    private final List<JsonObject> accounts = new ArrayList<>();
    private final List<JsonObject> conversations = new ArrayList<>();
    private final Map<String, List<JsonObject>> conversationMessages = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> accountMessages = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final List<String> receipts = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private int nextId = 1;

    private ChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        String text;
        try (InputStream in = ChatServer.class.getResourceAsStream("/chatserver.json")) {
            if (in == null) {
                throw new IOException("chatserver.json is not on the class path");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        requestHeaders = gson.fromJson(data.get("requestHeaders"), new TypeToken<Map<String, String>>() { }.getType());
        user = data.getAsJsonObject("user");
        data.getAsJsonArray("accounts").forEach(a -> accounts.add(a.getAsJsonObject()));
        data.getAsJsonArray("conversations").forEach(c -> conversations.add(c.getAsJsonObject()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static ChatServer start() {
        try {
            ChatServer chatServer = new ChatServer();
            chatServer.server.start();
            return chatServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The API root, e.g. http://127.0.0.1:PORT/api; requests go to baseUrl() + "/v1/...". */
    public String baseUrl() {
        return origin + "/api";
    }

    /** The session headers as the JSON map the app stores as "request_headers". */
    public String requestHeadersJson() {
        return gson.toJson(requestHeaders);
    }

    public synchronized List<JsonObject> conversationMessages(String conversationId) {
        return new ArrayList<>(conversationMessages.getOrDefault(conversationId, List.of()));
    }

    public synchronized List<JsonObject> accountMessages(String accountId) {
        return new ArrayList<>(accountMessages.getOrDefault(accountId, List.of()));
    }

    /** Uploads by id, in arrival order. */
    public synchronized Map<String, Upload> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    /** Conversation ids of the received receipts, in arrival order. */
    public synchronized List<String> receipts() {
        return new ArrayList<>(receipts);
    }

    /** One line per request: method, path with query, status. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                if (!path.startsWith("/api/v1/")) {
                    reply = error(404, "no such endpoint");
                } else if (!hasSession(exchange)) {
                    reply = error(401, "not logged in");
                } else {
                    reply = route(method, path.substring("/api/v1/".length()),
                            query(exchange.getRequestURI().getRawQuery()), body,
                            exchange.getRequestHeaders().getFirst("Content-Type"));
                }
            } catch (RuntimeException e) {
                reply = error(400, String.valueOf(e.getMessage()));
            }
            synchronized (this) {
                String rawQuery = exchange.getRequestURI().getRawQuery();
                requestLog.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + " " + reply.status());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
    }

    private boolean hasSession(HttpExchange exchange) {
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            if (!header.getValue().equals(exchange.getRequestHeaders().getFirst(header.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body, String contentType) {
        Matcher conversation = CONVERSATION_PATH.matcher(path);
        if (method.equals("GET") && path.equals("user")) {
            return json(200, user);
        } else if (method.equals("GET") && path.equals("chat/history")) {
            return json(200, page(conversations, query));
        } else if (method.equals("GET") && path.equals("chat/search")) {
            return search(query);
        } else if (method.equals("POST") && conversation.matches()) {
            return conversation.group(2).equals("messages")
                    ? postToConversation(conversation.group(1), body)
                    : receipt(conversation.group(1));
        } else if (method.equals("POST") && path.equals("chat/messages")) {
            return postToAccount(body);
        } else if (method.equals("POST") && (path.equals("media/upload") || path.equals("media/video-upload"))) {
            return upload(path.equals("media/upload") ? "photo" : "video", body, contentType);
        } else if (method.equals("POST") && path.equals("media/lookup")) {
            return lookup(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return error(404, "no such endpoint");
    }

    private synchronized <T> List<T> page(List<T> items, Map<String, String> query) {
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        if (perPage < 1 || offset < 0) {
            throw new IllegalArgumentException("bad per_page or offset");
        }
        return new ArrayList<>(items.subList(Math.min(offset, items.size()), Math.min(offset + perPage, items.size())));
    }

    /** Accounts by name or username, then conversations by title; paged as one list. */
    private Reply search(Map<String, String> query) {
        String term = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        int accountCount;
        synchronized (this) {
            for (JsonObject account : accounts) {
                if (contains(account, "name", term) || contains(account, "username", term)) {
                    found.add(account);
                }
            }
            accountCount = found.size();
            for (JsonObject conversation : conversations) {
                if (contains(conversation, "title", term)) {
                    found.add(conversation);
                }
            }
        }
        List<JsonObject> page = page(found, query);
        // The page's first items are accounts while offset + index < accountCount.
        int split = Math.max(0, Math.min(page.size(), accountCount - Integer.parseInt(query.getOrDefault("offset", "0"))));
        JsonObject result = new JsonObject();
        result.add("accounts", gson.toJsonTree(page.subList(0, split)));
        result.add("conversations", gson.toJsonTree(page.subList(split, page.size())));
        return json(200, result);
    }

    private static boolean contains(JsonObject object, String field, String term) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsString().toLowerCase(Locale.ROOT).contains(term);
    }

    private synchronized Reply postToConversation(String conversationId, byte[] body) {
        if (find(conversations, "refId", conversationId) == null) {
            return error(404, "unknown conversation");
        }
        return store(conversationMessages, conversationId, body);
    }

    private synchronized Reply postToAccount(byte[] body) {
        JsonObject message = parseObject(body);
        String accountId = message.has("accountId") ? message.get("accountId").getAsString() : null;
        if (find(accounts, "id", accountId) == null) {
            return error(404, "unknown account");
        }
        return store(accountMessages, accountId, body);
    }

    /** Stores a valid message ("text" with a body, or "media" with media) with a new id. */
    private Reply store(Map<String, List<JsonObject>> byRecipient, String recipient, byte[] body) {
        JsonObject message = parseObject(body);
        String type = message.has("type") ? message.get("type").getAsString() : "";
        boolean valid = type.equals("text") ? message.has("body") && !message.get("body").getAsString().isEmpty()
                : type.equals("media") && message.has("media") && message.getAsJsonArray("media").size() > 0;
        if (!valid) {
            return error(422, "a message needs a text body or media");
        }
        message.addProperty("id", "msg-" + nextId++);
        message.addProperty("senderId", user.get("refId").getAsString());
        byRecipient.computeIfAbsent(recipient, k -> new ArrayList<>()).add(message);
        return json(200, message);
    }

    private synchronized Reply receipt(String conversationId) {
        if (find(conversations, "refId", conversationId) == null) {
            return error(404, "unknown conversation");
        }
        receipts.add(conversationId);
        JsonObject result = new JsonObject();
        result.addProperty("conversationId", conversationId);
        result.addProperty("received", true);
        return json(200, result);
    }

    /** Keeps the "file" part of a multipart/form-data body. */
    private Reply upload(String kind, byte[] body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return error(400, "not a multipart body");
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // A leading CRLF lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length + 2;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (Pattern.compile("(?i)content-disposition:[^\\r\\n]*\\bname=\"file\"").matcher(head).find()) {
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
                synchronized (this) {
                    String id = kind + "-" + nextId++;
                    uploads.put(id, new Upload(id, kind, fileName.find() ? fileName.group(1) : null,
                            type.find() ? type.group(1) : null, Arrays.copyOfRange(data, headEnd + 4, next)));
                    return json(200, Map.of("id", id));
                }
            }
            at = next;
        }
        return error(400, "no file part");
    }

    /** Fetches a loopback page and reads its title, description and og:image. */
    private Reply lookup(JsonObject request) {
        String url = request.has("url") ? request.get("url").getAsString() : "";
        String html;
        try {
            URI uri = URI.create(url);
            // Checked by name, so no other host is ever resolved or contacted.
            if (!"http".equals(uri.getScheme()) || uri.getHost() == null || !LOOPBACK.matcher(uri.getHost()).matches()) {
                return error(403, "only http pages on loopback are looked up here");
            }
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() >= 400) {
                return error(422, "the page answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                html = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8);
            }
        } catch (IOException | IllegalArgumentException e) {
            return error(422, "the page could not be fetched: " + e.getMessage());
        }
        Map<String, String> meta = new HashMap<>();
        Matcher tag = META.matcher(html);
        while (tag.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(tag.group(1));
            while (attribute.find()) {
                attributes.put(attribute.group(1).toLowerCase(Locale.ROOT),
                        attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
            }
            String key = attributes.getOrDefault("property", attributes.get("name"));
            if (key != null && attributes.containsKey("content")) {
                meta.putIfAbsent(key.toLowerCase(Locale.ROOT), unescape(attributes.get("content")));
            }
        }
        Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        JsonObject result = new JsonObject();
        result.addProperty("url", url);
        result.addProperty("title", title.find() ? unescape(title.group(1).trim()) : meta.get("og:title"));
        result.addProperty("description", meta.getOrDefault("description", meta.get("og:description")));
        JsonArray thumbnails = new JsonArray();
        if (meta.containsKey("og:image")) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", URI.create(url).resolve(meta.get("og:image")).toString());
            thumbnails.add(thumbnail);
        }
        result.add("thumbnails", thumbnails);
        return json(200, result);
    }

    private static JsonObject find(List<JsonObject> items, String field, String value) {
        for (JsonObject item : items) {
            if (value != null && item.has(field) && value.equals(item.get(field).getAsString())) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject parseObject(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message) {
        return json(status, Map.of("error", message));
    }
}
