/*
 * A stand-in for the home server, which can't be had here: it keeps the house's alerts in memory,
 * numbered from 1. Run: java stubs/HomeServer.java PORT SESSION
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class HomeServer {

    private final List<String> alerts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        new HomeServer().start(Integer.parseInt(args[0]), args[1]);
    }

    public int start(int port, String session) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/alerts", ex -> handle(ex, session));
        server.setExecutor(Executors.newCachedThreadPool()); // a long poll holds its thread
        server.start();
        return server.getAddress().getPort();
    }

    /** The house (the doorbell) reports an alert; answers its id. */
    public synchronized int add(String title, String text) {
        alerts.add("{\"id\":" + (alerts.size() + 1) + ",\"title\":" + quote(title) + ",\"text\":" + quote(text) + "}");
        notifyAll();
        return alerts.size();
    }

    private void handle(HttpExchange ex, String session) throws IOException {
        String answer = "", query = ex.getRequestURI().getQuery();
        int status = 200;
        if (ex.getRequestMethod().equals("POST")) {
            String[] lines = (new String(ex.getRequestBody().readAllBytes(), "UTF-8") + "\n").split("\n", 2);
            answer = "" + add(lines[0], lines[1].trim());
        } else if (!("; " + ex.getRequestHeaders().getFirst("Cookie") + ";").contains(" yh_sess=" + session + ";")) {
            status = 401;
        } else {
            answer = since(Integer.parseInt(query.replaceAll(".*after=(\\d+).*", "$1")),
                Long.parseLong(query.replaceAll(".*wait=(\\d+).*", "$1")) * 1000);
        }
        byte[] body = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private synchronized String since(int after, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            for (long left = millis; alerts.size() <= after && left > 0; left = end - System.currentTimeMillis()) wait(left);
        } catch (InterruptedException e) { /* answer what there is */ }
        return "[" + String.join(",", alerts.subList(Math.min(after, alerts.size()), alerts.size())) + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
