// Stand-in for the vendor's firmware versions server (not reachable here): answers on this machine.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Answers GET <url>/<product code> with {"version": "..."} from the table it is given, and 404 for
 * a code it does not hold. Point the app at it with the system property connect.versions.url.
 */
public class VersionsServer {
    private final HttpServer server;

    public VersionsServer(Map<Integer, String> versions) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/versions/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String version = versions.get(Integer.valueOf(path.substring(path.lastIndexOf('/') + 1)));
            byte[] body = version == null ? new byte[0]
                    : ("{\"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address that connect.versions.url takes; the product code follows it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/versions/";
    }

    public void stop() {
        server.stop(0);
    }
}
