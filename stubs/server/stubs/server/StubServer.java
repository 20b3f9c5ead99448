// Part of the stand-in for the organization's portal server (and its organization directory):
// the JDK's HTTP server on 127.0.0.1, answering the requests the app makes from one in-memory
// Store seeded from stubs/data/portal.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server. Addresses:
 * <ul>
 * <li>{@code /orginfo.xml}: the organization directory (the app's custom phonebook setting points here);</li>
 * <li>{@code /MyChart/api[_YYYY]/[index/]name[/params]}: the organization's web services, XML
 * ({@link XmlServices}) and JSON ({@link JsonServices}).</li>
 * </ul>
 */
public final class StubServer {

    /** The path of the web services under the server; the directory gives {@code url()+API} as the organization's url. */
    public static final String API = "/MyChart/api";

    private static final Pattern API_PATH = Pattern.compile("^" + API + "(_\\d{4})?/(.*)$");

    private final HttpServer http;
    private final Store store;
    private final XmlServices xml;
    private final JsonServices json;

    private StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.xml = new XmlServices(store, this);
        this.json = new JsonServices(store);
    }

    /** Starts a server with a fresh store on 127.0.0.1 and the given port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http, Store.load());
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return server;
    }

    /** The base url, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The url the app's custom phonebook setting takes: the organization directory. */
    public String phonebookUrl() {
        return url() + "/orginfo.xml";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = start(port);
        System.out.println(server.url());
        System.out.println("organization directory (the app's custom phonebook setting): " + server.phonebookUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // region dispatch

    /** One request as the services see it. */
    static final class Request {
        final String method;
        /** The namespace year ("2010" when the url has none). */
        final String year;
        /** The patient index of the url, -1 when it has none. */
        final int index;
        /** The path segments after namespace and index, as sent. */
        final List<String> segments;
        /** The lower-case segments joined by "/", without the index. */
        final String name;
        final String body;
        final String authorization;
        final String query;

        Request(String method, String year, int index, List<String> segments, String body, String authorization, String query) {
            this.method = method;
            this.year = year;
            this.index = index;
            this.segments = segments;
            this.name = String.join("/", segments).toLowerCase(Locale.US);
            this.body = body == null ? "" : body;
            this.authorization = authorization;
            this.query = query;
        }

        /** The segment after the service name's n first segments, or "" */
        String param(int n) {
            return segments.size() > n ? segments.get(n) : "";
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
        }

        static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body);
        }

        static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getRawPath();
        try {
            String body = readAll(exchange.getRequestBody());
            reply = dispatch(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        if (reply == null) {
            System.err.println("stub server: no answer for " + exchange.getRequestMethod() + " " + path);
            reply = Reply.status(404, "Not found: " + path);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Answers one request, or null when the server has no such service. */
    Reply dispatch(String method, String rawPath, String query, String body, String authorization) {
        if (rawPath.equalsIgnoreCase("/orginfo.xml")) {
            return xml.orgInfo(this);
        }
        Matcher m = API_PATH.matcher(rawPath);
        if (!m.matches()) {
            return null;
        }
        String year = m.group(1) == null ? "2010" : m.group(1).substring(1);
        int index = -1;
        boolean indexSeen = false;
        List<String> segments = new ArrayList<>();
        for (String part : m.group(2).split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            String s = URLDecoder.decode(part, StandardCharsets.UTF_8);
            if (!indexSeen && s.matches("-?\\d{1,3}")) {
                index = Integer.parseInt(s);
                indexSeen = true;
                continue;
            }
            segments.add(s);
        }
        Request request = new Request(method, year, index, segments, body, authorization, query);
        Reply reply = xml.answer(request);
        return reply != null ? reply : json.answer(request);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // endregion
}
