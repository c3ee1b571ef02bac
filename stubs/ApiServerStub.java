/*
 * Stand-in for the app's API server, for trying the app on this machine: it accepts the event
 * requests RecordEventRequest sends and prints one line for each event, with the values it got.
 * Run: java stubs/ApiServerStub.java [port]   (the port of the api_server_url setting, 8765 by default)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ApiServerStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/events/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String event = exchange.getRequestURI().getPath().substring("/events/".length());
            System.out.println(event + " event: " + URLDecoder.decode(body.replace("&", " "), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("API server stand-in listening on http://localhost:" + port + "/");
    }
}
