// Stand-in for the content web API that NetworkClient calls (api.php under its base URL) and for
// the server of the lessons' audio. It serves the content of a data file (stubs/content.json) and
// one audio file made on this machine (stubs/audio.wav) on 127.0.0.1.
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    public static final String CONTENT = "stubs/content.json";
    // The key that the app joins to each request's hash.
    private static final String KEY = "YOUR_API_KEY";

    /** Starts serving the content file on the port (0 for a free one); the base URL is baseUrl(server). */
    public static HttpServer start(int port, String contentFile) throws IOException {
        JsonObject content = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(contentFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] audio = Files.readAllBytes(Paths.get("stubs/audio.wav"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = baseUrl(server);
        server.createContext("/englishread/api.php", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String task = query.getOrDefault("task", "");
            String unitId = query.getOrDefault("unit_id", "");
            JsonElement data = null;
            if (task.equals("loadcfg") && md5(task + KEY).equals(query.get("hash"))) {
                JsonObject cfg = new JsonObject();
                cfg.add("categories", content.get("categories"));
                cfg.add("units", content.get("units"));
                data = cfg;
            } else if (task.equals("get_lessons") && md5(task + unitId + KEY).equals(query.get("hash"))) {
                JsonArray lessons = new JsonArray();
                for (JsonElement element : content.getAsJsonArray("lessons")) {
                    JsonObject lesson = element.getAsJsonObject().deepCopy();
                    if (lesson.get("unit_id").getAsString().equals(unitId)) {
                        lesson.addProperty("audio", base + lesson.get("audio").getAsString());
                        lessons.add(lesson);
                    }
                }
                data = lessons;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("error_code", data == null ? 1 : 0);
            reply.add("data", data);
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/englishread/audio/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/englishread/".length());
            for (JsonElement lesson : content.getAsJsonArray("lessons")) {
                if (lesson.getAsJsonObject().get("audio").getAsString().equals(path)) {
                    send(exchange, 200, audio);
                    return;
                }
            }
            send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/englishread/";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // A fixed length sets Content-Length, which the app's download progress reads.
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in: arguments are the port and, optionally, another content file. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : CONTENT);
        System.out.println("API stand-in at " + baseUrl(server));
    }
}
