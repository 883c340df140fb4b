/*
 * Stand-in for the SDK's server, which can't be had here. Run it as
 *   java stubs/RalterelServer.java PORT CONFIG.json DIR
 * It listens on the loopback address, prints and keeps each request it gets, answers each report
 * path of RequestUrls with the count of requests kept, "/" with {"remote_config": CONFIG.json}
 * (500 when that file can't be read), serves the files under DIR and answers 404 to anything else.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RalterelServer {

    static final List<String> REPORTS = List.of("/api/location", "/api/device-info", "/api/app-open",
            "/api/session", "/api/token", "/api/delivery", "/api/click");

    /**
     * Each request as "METHOD PATH BODY", the form body decoded.
     */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port, Path config, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(body, StandardCharsets.UTF_8);
            System.out.println(request);
            requests.add(request);
            int status = 200;
            byte[] answer;
            Path file = dir.resolve(path.substring(1)).normalize();
            try {
                if (path.equals("/"))
                    answer = ("{\"remote_config\": " + Files.readString(config) + "}").getBytes(StandardCharsets.UTF_8);
                else if (REPORTS.contains(path))
                    answer = ("{\"received\": " + requests.size() + "}").getBytes(StandardCharsets.UTF_8);
                else if (file.startsWith(dir) && Files.isRegularFile(file))
                    answer = Files.readAllBytes(file);
                else {
                    status = 404;
                    answer = "not found".getBytes(StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                status = 500;
                answer = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath(), Path.of(args[2]).toAbsolutePath());
    }
}
