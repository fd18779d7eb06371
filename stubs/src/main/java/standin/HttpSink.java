// Stand-in for the outside HTTP services that the two HTTP gateways post to
// (the SMS service and the push server): it prints each request's method,
// path and query, Authorization header and body, and answers 200.
//
//   java standin.HttpSink [port]      (default 8080, on loopback)
package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HttpSink
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (System.out) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                System.out.println("Authorization: " + exchange.getRequestHeaders().getFirst("Authorization"));
                System.out.println(body);
                System.out.println();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("HttpSink listening on port " + port);
    }
}
