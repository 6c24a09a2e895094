// Stand-in for Google's OAuth 2.0 token endpoint (a sign-in service, not rebuilt here): POST /token on
// https://oauth2.googleapis.com. A JWT-bearer grant whose assertion's claims carry the Cloud Messaging scope gets a
// new random access token for an hour; any other request gets 400 with an OAuth error. The assertion's signature is
// not checked. PhotoServer's HTTPS listener serves it; FcmSend accepts only the tokens issued here.
package googleapis;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import photoserver.PhotoServer;

public final class TokenEndpoint {
    static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    static final String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    private TokenEndpoint() {
    }

    static boolean issued(String token) {
        return issued.contains(token);
    }

    public static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = PhotoServer.parseForm(PhotoServer.readAll(exchange.getRequestBody()));
        String error = "unsupported_grant_type";
        try {
            if ("POST".equals(exchange.getRequestMethod()) && JWT_BEARER.equals(form.get("grant_type"))) {
                error = "invalid_scope";
                if (scopes(form.get("assertion")).contains(MESSAGING_SCOPE)) {
                    byte[] bytes = new byte[32];
                    random.nextBytes(bytes);
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                    issued.add(token);
                    String answer = new JSONObject().put("access_token", token).put("token_type", "Bearer")
                            .put("expires_in", 3600).toString();
                    PhotoServer.reply(exchange, 200, "application/json", answer.getBytes("UTF-8"));
                    return;
                }
            }
            PhotoServer.reply(exchange, 400, "application/json", new JSONObject().put("error", error).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // the scopes in the assertion's claims (a JWT's middle part), none when it can't be read
    private static List<String> scopes(String assertion) {
        try {
            String claims = new String(Base64.getUrlDecoder().decode(assertion.split("\\.")[1]), "UTF-8");
            return Arrays.asList(new JSONObject(claims).getString("scope").split(" "));
        } catch (RuntimeException | JSONException | IOException e) {
            return Collections.emptyList();
        }
    }
}
