// Stand-in for the SolveVo store's plugin API, plus a webhook receiver, for trying the plugin here.
// java stubs/store/StoreServer.java PORT API_KEY PENDING_FILE; PENDING_FILE holds one purchase a
// line, "PLAYER COMMAND...", its line number the id, and is read again on each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StoreServer {

    public static void main(String[] args) throws IOException {
        Set<Integer> handedOut = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/webhook")) {
                System.out.write(body);
                System.out.println();
                reply(ex, 204, "");
            } else if (!args[1].equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
                reply(ex, 401, "{\"error\":\"invalid api key\"}");
            } else if (path.equals("/api/public/plugin/pending")) {
                List<String> lines = Files.readAllLines(Path.of(args[2]));
                List<String> commands = new ArrayList<>();
                for (int id = 1; id <= lines.size(); id++) {
                    String[] purchase = lines.get(id - 1).trim().split(" ", 2);
                    if (purchase.length < 2 || !handedOut.add(id)) continue;
                    commands.add("{\"id\":\"" + id + "\",\"player\":" + quote(purchase[0])
                            + ",\"command\":" + quote(purchase[1]) + "}");
                }
                reply(ex, 200, "{\"commands\":[" + String.join(",", commands) + "]}");
            } else {
                System.out.println("Completed: " + new String(body, StandardCharsets.UTF_8));
                reply(ex, 200, "{}");
            }
        });
        server.start();
        System.out.println("Store stand-in on http://127.0.0.1:" + args[0]);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
