// Stand-in for Firebase Cloud Messaging's HTTP v1 send API (a server that pushes to other machines, not rebuilt
// here): POST /v1/projects/<project>/messages:send on https://fcm.googleapis.com. With a bearer token that
// TokenEndpoint issued and a body whose "message" holds a topic and a notification, the message is kept in memory,
// newest last, and answered with its name projects/<project>/messages/<n>. It is delivered to no phone: a push
// arrives as the host starts MyFirebaseInstanceIDService. A token it did not issue gets 401, a message without a
// topic or notification 400. PhotoServer's HTTPS listener serves it, and stubs/hosts points the name here.
package googleapis;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import photoserver.PhotoServer;

public final class FcmSend {
    private static final Pattern SEND = Pattern.compile("/v1/projects/([^/]+)/messages:send");
    private static final List<JSONObject> messages = new ArrayList<>();

    private FcmSend() {
    }

    /** The messages accepted so far, oldest first. */
    public static synchronized List<JSONObject> messages() {
        return new ArrayList<>(messages);
    }

    public static void handle(HttpExchange exchange) throws IOException {
        Matcher send = SEND.matcher(exchange.getRequestURI().getPath());
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !send.matches()) {
                error(exchange, 404, "NOT_FOUND", "no such method");
            } else if (!authorization.startsWith("Bearer ") || !TokenEndpoint.issued(authorization.substring(7))) {
                error(exchange, 401, "UNAUTHENTICATED", "the request needs a valid access token");
            } else {
                JSONObject message;
                try {
                    message = new JSONObject(PhotoServer.readAll(exchange.getRequestBody())).getJSONObject("message");
                    message.getString("topic");
                    message.getJSONObject("notification");
                } catch (JSONException e) {
                    error(exchange, 400, "INVALID_ARGUMENT", "the message needs a topic and a notification");
                    return;
                }
                int n;
                synchronized (FcmSend.class) {
                    messages.add(message);
                    n = messages.size();
                }
                String name = new JSONObject().put("name", "projects/" + send.group(1) + "/messages/" + n).toString();
                PhotoServer.reply(exchange, 200, "application/json", name.getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void error(HttpExchange exchange, int code, String status, String message) throws JSONException, IOException {
        JSONObject error = new JSONObject().put("code", code).put("message", message).put("status", status);
        PhotoServer.reply(exchange, code, "application/json", new JSONObject().put("error", error).toString().getBytes("UTF-8"));
    }
}
