// STAND-IN do servidor do watchdog (o real não está disponível aqui). Responde a cada relatório
// em POST /status com o veredito que o operador definiu nos argumentos e imprime cada relatório.
// Uso: java stubs/WatchdogServer.java [porta=8080] [action=none] [max_step=3] [safe_mode=false]
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchdogServer {
    /** Corpos JSON recebidos, em ordem. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public WatchdogServer(int port, String action, int maxStep, boolean safeMode) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String answer = String.format("{\"verdict\":\"%s\",\"action\":\"%s\",\"max_step\":%d,\"safe_mode\":%b}",
                action.equals("none") ? "ok" : "travado", action, maxStep, safeMode);
        http.createContext("/status", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            System.out.println("relatório: " + body);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws IOException {
        WatchdogServer s = new WatchdogServer(a.length > 0 ? Integer.parseInt(a[0]) : 8080,
                a.length > 1 ? a[1] : "none", a.length > 2 ? Integer.parseInt(a[2]) : 3,
                a.length > 3 && Boolean.parseBoolean(a[3]));
        System.out.println("Stand-in do servidor do watchdog ouvindo em http://127.0.0.1:" + s.port());
    }
}
