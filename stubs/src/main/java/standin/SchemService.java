// Stand-in for the schematic web service that MineSchemPlugin talks to (not to be had here). It
// listens on 127.0.0.1 and serves a folder of schematic files to the accounts given at start:
//   java -cp mineschem-stubs-1.0.jar standin.SchemService <port> <folder> <login:password>...
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SchemService {

    /** Starts the service on the port, 0 for a free one. Accounts are "login:password", numbered from 1. */
    public static HttpServer start(int port, File folder, List<String> accounts) throws IOException {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/api/login", exchange -> {
            String account = null;
            try {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                account = body.get("username").getAsString() + ":" + body.get("password").getAsString();
            } catch (RuntimeException e) {
                // not a login: refused below
            }
            int number = exchange.getRequestMethod().equals("POST") ? accounts.indexOf(account) + 1 : 0;
            if (number == 0) {
                sendError(exchange, 401, "Invalid username or password");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            answer.addProperty("id", String.valueOf(number));
            sendJson(exchange, 200, answer);
        });

        server.createContext("/api/upload", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
                sendError(exchange, 401, "Not logged in");
                return;
            }
            JsonArray list = new JsonArray();
            List<String> names = fileNames(folder);
            for (int i = 0; i < names.size(); i++) {
                JsonObject schematic = new JsonObject();
                schematic.addProperty("id1", i + 1);
                schematic.addProperty("title", names.get(i).replaceFirst("\\.[^.]*$", ""));
                // The files carry no game version, so none is given.
                schematic.addProperty("ver", "");
                schematic.addProperty("schem", names.get(i));
                list.add(schematic);
            }
            sendJson(exchange, 200, list);
        });

        server.createContext("/upload/upload/schem/download.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query != null && query.startsWith("path=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
            if (!fileNames(folder).contains(name)) {
                sendError(exchange, 404, "No such file");
                return;
            }
            send(exchange, 200, Files.readAllBytes(new File(folder, name).toPath()));
        });

        server.start();
        return server;
    }

    /** The folder's files, sorted by name. */
    private static List<String> fileNames(File folder) {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? List.of() : Arrays.stream(files).map(File::getName).sorted().toList();
    }

    private static void sendError(HttpExchange exchange, int code, String reason) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", reason);
        sendJson(exchange, code, answer);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), List.of(args).subList(2, args.length));
        System.out.println("Schematic service on http://127.0.0.1:" + server.getAddress().getPort() + ", serving " + args[1]);
    }
}
