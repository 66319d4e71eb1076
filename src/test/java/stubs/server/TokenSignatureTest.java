/*
 * Checks that a bearer token issued by the replacement server passes, and that a copy with altered
 * claims gets a 401 with an empty body. The test starts the server, seeds two complete users,
 * issues a token for the first and builds a forged token whose claims name the second user but
 * keep the first signature. request posts /user/getInfo over TLS, trusting the test truststore,
 * and read joins the body's lines; the server is stopped in finally.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The replacement server's own rule the app relies on: a bearer token passes only with this
 * server's signature, and anything else gets the 401 the app reads as an expired login.
 */
public class TokenSignatureTest {

    @Test
    public void signedTokenPassesTamperedTokenGets401() throws Exception {
        ReplacementServer server = ReplacementServer.start(0, 0, null);
        try {
            for (long uid : new long[]{10000002L, 10000003L}) {
                // Both users exist, so the forged uid names a real row and the refusal can only
                // come from the signature check.
                server.store.put("users", uid, J.o("id", uid, "complete", true, "nickname", "u" + uid, "birthday", "2000-01-01"));
            }
            String token = server.tokens.issue(server.store.row("users", 10000002L));
            // The token is two dot-separated parts: Base64 JSON claims, then the signature.
            String[] parts = token.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            claims.put("uid", 10000003L);
            // The re-encoded claims are joined to the original signature, so the signature no
            // longer matches its claims.
            String tampered = Base64.getEncoder().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "." + parts[1];

            HttpsURLConnection ok = request(server, token);
            assertEquals(200, ok.getResponseCode());
            assertEquals("OK", new JSONObject(read(ok.getInputStream())).getString("code"));

            HttpsURLConnection refused = request(server, tampered);
            assertEquals(401, refused.getResponseCode());
            // The refusal has an empty error body, which read returns as "".
            assertEquals("", read(refused.getErrorStream()));
        } finally {
            // Stopping in finally means a failed assertion does not leave the server running.
            server.stop();
        }
    }

    /** POST /user/getInfo as the app's HttpRequest sends it, trusting only the server's certificate. */
    private static HttpsURLConnection request(ReplacementServer server, String token) throws Exception {
        // The PKCS12 truststore is loaded with its password, and only the certificates in it are
        // trusted for the connection.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/truststore.p12")) {
            trust.load(in, "dianjian".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(server.baseUrl() + "/user/getInfo").openConnection();
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        conn.setDoOutput(true);
        // The form body names uid 10000002, the user the valid token was issued for.
        conn.getOutputStream().write("uid=10000002".getBytes(StandardCharsets.UTF_8));
        return conn;
    }

    /** Reads a body the way HttpRequest.readResponse does for errors: lines joined, breaks dropped. */
    private static String read(InputStream in) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // readLine strips line breaks, so a multi-line body comes back as one string.
            for (String line; (line = reader.readLine()) != null; ) out.append(line);
        }
        return out.toString();
    }
}
