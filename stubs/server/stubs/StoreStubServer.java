// Stand-in for the store's API server and its realtime server, which can't be had here. One port
// serves both, so the app's one api_domain setting points at it:
//   POST api/store-owner/devices/register  signed-in device registration (Bearer authorisation)
//   POST api/devices/guest-register         guest device registration
//   POST api/store-owner/item/image         item image upload (multipart, part "image")
//   GET  socket?user_id=ID                  the realtime WebSocket of a signed-in store owner
//   POST stub/orders?user_id=ID             sends the posted JSON order to that owner's socket
// Answers are built from what was sent. Start: see README.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StoreStubServer extends Dispatcher {
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new StoreStubServer());
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("Store stub server: api_domain=http://127.0.0.1:" + port + "/");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        System.out.println(request.getMethod() + " " + url);
        try {
            switch (url.encodedPath()) {
                case "/api/store-owner/devices/register":
                    String auth = request.getHeader("Authorization");
                    if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                        return json(401, "{\"status\":false,\"message\":\"Unauthenticated\"}");
                    }
                    return register(request, auth.substring(7));
                case "/api/devices/guest-register":
                    return register(request, null);
                case "/api/store-owner/item/image":
                    return upload(request, url.queryParameter("item_id"));
                case "/socket":
                    return socket(url.queryParameter("user_id"));
                case "/stub/orders":
                    return sendOrder(url.queryParameter("user_id"), request.getBody().readUtf8());
                default:
                    return json(404, "{\"status\":false,\"message\":\"Not found\"}");
            }
        } catch (IOException | RuntimeException e) {
            return json(400, "{\"status\":false,\"message\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private MockResponse register(RecordedRequest request, String token) {
        Map<String, String> fields = new LinkedHashMap<>();
        HttpUrl form = new HttpUrl.Builder().scheme("http").host("form").encodedQuery(request.getBody().readUtf8()).build();
        for (String name : form.queryParameterNames()) {
            fields.put(name, form.queryParameter(name));
        }
        String deviceId = fields.get("device_id");
        if (deviceId == null || deviceId.isEmpty() || fields.get("fcm_token") == null) {
            return json(422, "{\"status\":false,\"message\":\"device_id and fcm_token are required\"}");
        }
        devices.put(deviceId, fields);
        StringBuilder out = new StringBuilder("{\"status\":true,\"guest\":").append(token == null);
        if (token != null) {
            out.append(",\"auth_token\":").append(quote(token));
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.append(',').append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return json(200, out.append('}').toString());
    }

    private MockResponse upload(RecordedRequest request, String itemId) throws IOException {
        if (request.getHeader("Authorization") == null || request.getHeader("Authorization").isEmpty()) {
            return json(401, "{\"status\":false,\"message\":\"Unauthenticated\"}");
        }
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            return json(400, "{\"status\":false,\"message\":\"multipart body expected\"}");
        }
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                if (disposition.contains("name=\"image\"")) {
                    Buffer image = new Buffer();
                    image.writeAll(part.body());
                    return json(200, "{\"status\":true,\"message\":\"Image updated\",\"item_id\":"
                            + quote(String.valueOf(itemId)) + ",\"bytes\":" + image.size() + "}");
                }
            }
        }
        return json(422, "{\"status\":false,\"message\":\"the image part is missing\"}");
    }

    private MockResponse socket(String userId) {
        if (userId == null || userId.isEmpty()) {
            return json(401, "{\"status\":false,\"message\":\"user_id is required\"}");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.put(userId, webSocket);
                System.out.println("socket open for user " + userId);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(userId, webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(userId, webSocket);
            }
        });
    }

    private MockResponse sendOrder(String userId, String order) {
        WebSocket socket = userId == null ? null : sockets.get(userId);
        if (socket == null || !socket.send(order)) {
            return json(404, "{\"delivered\":false,\"message\":\"user is not connected\"}");
        }
        return json(200, "{\"delivered\":true}");
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
