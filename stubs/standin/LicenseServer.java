// Stand-in for the licence service at https://www.license-host.example/api/app/license, which
// can't be had here. It listens on 127.0.0.1:443 (stubs/hosts points the host name there) with a
// self-made certificate that the build makes (pom.xml), prints the fields of each request, and
// always refuses: 403 with a short JSON error. It signs nothing.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class LicenseServer {
    /** The requests answered so far, and the fields of the last one, as printed. */
    public static final AtomicInteger requests = new AtomicInteger();
    public static volatile String lastRequest = "";
    private static HttpsServer server;

    /** Starts the server once in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/api/app/license", exchange -> {
            String seen;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String token = request.optString("installationToken");
                seen = "installationToken=" + token.substring(0, Math.min(8, token.length())) + "…"
                        + " trialStartedAt=" + request.optLong("trialStartedAt")
                        + " deviceName=" + request.optString("deviceName")
                        + " review=" + (request.has("reviewUsername") && request.has("reviewPassword"));
            } catch (Exception error) {
                seen = "unreadable request";
            }
            lastRequest = seen;
            requests.incrementAndGet();
            System.out.println("licence stand-in: " + seen + " -> 403");
            byte[] answer = "{\"error\":\"license_refused\",\"message\":\"Lisans hizmeti bu ortamda yok.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        });
        https.start();
        server = https;
    }

    /** TLS with the self-made certificate for www.license-host.example (-Dlicence.keystore). */
    public static SSLContext tls() throws Exception {
        char[] password = System.getProperty("licence.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("licence.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    private LicenseServer() {
    }
}
