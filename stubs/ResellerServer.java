/*
 * Stand-in for the reseller API (http://reseller.example:84/resellerapi2/), which can't be had here.
 * It keeps resellers, services with their exchange rates, a news line and each reseller's transactions
 * in memory and serves news.jsp, login.jsp, transfer.jsp and transactions.jsp as the app's Http calls them,
 * gzip-compressed when the request accepts gzip.
 * Run: java stubs/ResellerServer.java [port]; the app reaches it through http.proxyHost/http.proxyPort.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class ResellerServer {
    static class Reseller {
        final String password;
        double balance;
        final List<String[]> transactions = new ArrayList<>(); // date, amount, service, description, account

        Reseller(String password, double balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    final Map<String, Reseller> resellers = new HashMap<>();
    final Map<String, Double> services = new LinkedHashMap<>();
    String news = "Airtime bonus of 5% on all transfers this week";

    ResellerServer() {
        services.put("Airtime", 1.0);
        services.put("Data", 1.25);
        Reseller demo = new Reseller("secret", 1000);
        resellers.put("demo", demo);
        demo.transactions.add(record(0, 50, "Airtime", "0771000001", "morning top-up"));
        demo.transactions.add(record(3, 20, "Data", "0771000002", "weekly bundle"));
        demo.transactions.add(record(20, 75, "Airtime", "0771000003", "school fees"));
    }

    public static HttpServer start(int port) throws IOException {
        ResellerServer api = new ResellerServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/resellerapi2/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18084;
        start(port);
        System.out.println("Reseller API stand-in on 127.0.0.1:" + port + ", reseller demo / secret");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String path = exchange.getRequestURI().getPath();
        Reseller r = resellers.get(p.get("username"));
        boolean known = r != null && r.password.equals(p.get("password"));
        String body;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "news.jsp": body = news; break;
            case "login.jsp": body = known ? login(r) : "Invalid username or password"; break;
            case "transfer.jsp": body = known ? transfer(r, p) : "Invalid username or password"; break;
            case "transactions.jsp": body = known ? transactions(r, p.get("search"), p.get("from")) : ""; break;
            default: body = null;
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (out.length > 0 && accepted != null && accepted.contains("gzip")) { // compresses as a web server would when asked
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(out);
            }
            out = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // fund, credit, balance, free units, processing units, free money, next invested, top 10, news, then name<TAB>rate a service
    String login(Reseller r) {
        StringBuilder sb = new StringBuilder();
        for (String line : new String[]{money(r.balance), money(0), money(r.balance), "0", "0", money(0), "0",
                top10(r), news})
            sb.append(line).append('\n');
        for (Map.Entry<String, Double> s : services.entrySet())
            sb.append(s.getKey()).append('\t').append(s.getValue()).append('\n');
        return sb.toString();
    }

    // the accounts that received the most, largest first
    static String top10(Reseller r) {
        Map<String, Double> sums = new HashMap<>();
        for (String[] t : r.transactions) sums.merge(t[4], Double.parseDouble(t[1]), Double::sum);
        List<String> accounts = new ArrayList<>(sums.keySet());
        accounts.sort((a, b) -> Double.compare(sums.get(b), sums.get(a)));
        return String.join(",", accounts.subList(0, Math.min(10, accounts.size())));
    }

    String transfer(Reseller r, Map<String, String> p) {
        String account = p.getOrDefault("login", "");
        String service = p.get("server");
        double amount;
        try {
            amount = Double.parseDouble(p.get("amount"));
        } catch (RuntimeException ex) {
            return "Invalid amount";
        }
        if (account.isEmpty()) return "Enter the customer's account";
        if (!services.containsKey(service)) return "Unknown service";
        if (!(amount > 0)) return "Invalid amount";
        if (amount > r.balance) return "Insufficient balance";
        r.balance -= amount;
        r.transactions.add(record(0, amount, service, account, p.getOrDefault("desc", "")));
        return "Transferred " + money(amount) + " " + service + " to " + account + "|" + money(r.balance);
    }

    static String transactions(Reseller r, String search, String from) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : r.transactions) {
            if (search != null && !search.isEmpty() && !t[4].contains(search) && !t[3].contains(search)) continue;
            if (from != null && !from.isEmpty() && t[0].compareTo(from) < 0) continue;
            sb.append(String.join("\t", t[0], t[1], t[2], t[3])).append('\n');
        }
        return sb.toString();
    }

    static String[] record(int daysAgo, double amount, String service, String account, String desc) {
        return new String[]{LocalDate.now().minusDays(daysAgo).toString(), money(amount), service,
                "{" + account + "} " + desc, account};
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
}
