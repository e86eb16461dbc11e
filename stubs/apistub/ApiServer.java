// Stand-in for the app's API server (its maker's, not to be had here): a plain JDK HTTP server on
// loopback over a folder. A GET serves the folder's files (config.json, the flags); a POST is an ad
// event, which is printed and appended to the folder's events.log.
// Run alone: java stubs/apistub/ApiServer.java FOLDER PORT
package apistub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ApiServer {
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("API event: " + event);
                synchronized (ApiServer.class) {
                    Files.writeString(folder.toPath().resolve("events.log"), event + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            } else {
                Path file = folder.toPath().resolve(exchange.getRequestURI().getPath().substring(1));
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }
}
