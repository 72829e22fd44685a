// Stand-in for the backoffice server (run by hand): answers the bridge's
// GET /api/Sistema/Information/itos/update-ip/<tpv>/<ip> and remembers the last IP of each TPV.
//   java stubs/backoffice/Backoffice.java [port]     (8080 unless given)
package backoffice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Backoffice {
    static final String UPDATE_IP = "/api/Sistema/Information/itos/update-ip/";
    private static final Map<String, String> lastIp = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(UPDATE_IP, exchange -> {
            String[] tpvAndIp = exchange.getRequestURI().getPath().substring(UPDATE_IP.length()).split("/", 2);
            String ip = tpvAndIp.length > 1 ? tpvAndIp[1] : "";
            String before = lastIp.put(tpvAndIp[0], ip);
            byte[] body = ("TPV " + tpvAndIp[0] + " en '" + ip + "'" + (before == null ? "" : ", antes en '" + before + "'"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backoffice en http://127.0.0.1:" + server.getAddress().getPort());
    }
}
