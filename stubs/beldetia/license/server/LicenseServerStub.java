package beldetia.license.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the remote license server, which cannot be had here. It listens on this machine
 * only and refuses every request of beldetia.license.RemoteLicenseClient (/check, /license,
 * /licenses) with 403 Forbidden: no license key is accepted and no license is handed out.
 * <p>
 * Start: {@code mvn -q exec:java -Dexec.mainClass=beldetia.license.server.LicenseServerStub
 * -Dexec.args="8089"}, then point the license server setting at it:
 * {@code BELDETIA_LICENSE_SERVER_URL=http://localhost:8089}.
 */
public final class LicenseServerStub {

    private LicenseServerStub() {
    }

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port, or 0 for any free one
     * @return the running server; its address tells the port
     * @throws IOException if the port cannot be bound
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "License refused.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("License server stand-in refusing every request at http://localhost:"
                + server.getAddress().getPort());
    }
}
