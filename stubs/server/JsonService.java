/*
 * Replacement for the app's JSP server (PromotionTrue/JsonService), which can't be had here.
 * Run as: java stubs/server/JsonService.java [port]   (127.0.0.1, port 8080 unless given)
 * getPromotion.jsp answers stubs/server/promotions.json, read at each request; registPush.jsp
 * prints each registration (user_id and app_id) and answers 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class JsonService {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PromotionTrue/JsonService/getPromotion.jsp",
                exchange -> answer(exchange, "application/json; charset=utf-8", Files.readAllBytes(Path.of("stubs/server/promotions.json"))));
        server.createContext("/PromotionTrue/JsonService/registPush.jsp", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
            }
            System.out.println("registPush user_id=" + form.get("user_id") + " app_id=" + form.get("app_id"));
            answer(exchange, "text/plain", "success".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("JsonService on http://127.0.0.1:" + port + "/PromotionTrue/JsonService/");
    }

    static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
