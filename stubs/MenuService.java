/*
 * Stand-in for the menu web service (R.string.sydavia_json_get_menu), outside code that can't be had here.
 * Run from the project's root: java stubs/MenuService.java [port]   (port 8089 by default)
 * It answers a POST whose JSON body names an "applicationId" with that application's menu,
 * read from stubs/menus/<applicationId>.json, and with 404 for an application it doesn't know.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuService {
    private static final Pattern APPLICATION_ID = Pattern.compile("\"applicationId\"\\s*:\\s*\"([\\w-]+)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/menu", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher applicationId = APPLICATION_ID.matcher(body);
            Path menu = Path.of("stubs", "menus", (applicationId.find() ? applicationId.group(1) : "") + ".json");
            if (!"POST".equals(exchange.getRequestMethod()) || !Files.isRegularFile(menu)) {
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                byte[] answer = Files.readAllBytes(menu);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Menu service at http://localhost:" + port + "/menu");
    }
}
