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

    /** The path of the portal's web pages. */
    public static final String WEB = "/MyChart/web/";

    private static final Pattern API_PATH = Pattern.compile("^" + API + "(_\\d{4})?/(.*)$");

    /** The directory's UseNewLoginPage: the authentication component's login page (true) or the classic one. */
    public volatile boolean useNewLoginPage = true;

    private final HttpServer http;
    private final Store store;
    private final XmlServices xml;
    private final JsonServices json;

    private StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.xml = new XmlServices(store, this);
        this.json = new JsonServices(store, this);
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
        /** A JSON service's request (core.webservice asks for JSON; its bodies are JSON). */
        final boolean json;

        Request(String method, String year, int index, List<String> segments, String body, String authorization, String query, String accept) {
            this.method = method;
            this.year = year;
            this.index = index;
            this.segments = segments;
            this.name = String.join("/", segments).toLowerCase(Locale.US);
            this.body = body == null ? "" : body;
            this.authorization = authorization;
            this.query = query;
            String b = this.body.trim();
            this.json = (accept != null && accept.contains("json")) || b.startsWith("{") || b.startsWith("[");
        }

        /** Where the service name ends in the segments: the parameters follow (set while dispatching). */
        int argStart;
        /** The lower-case service name being tried (set while dispatching). */
        String service = "";

        /** The i-th parameter segment after the service name, or "". */
        String arg(int i) {
            return segments.size() > argStart + i ? segments.get(argStart + i) : "";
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
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("Accept"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        if (Boolean.getBoolean("stubs.log")) {
            System.out.println("stub server: " + exchange.getRequestMethod() + " " + path + " -> " + (reply == null ? 404 : reply.status));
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
    Reply dispatch(String method, String rawPath, String query, String body, String authorization, String accept) {
        if (rawPath.equalsIgnoreCase("/orginfo.xml")) {
            // with the directory's UseNewLoginPage setting (the login page the app shows from its next start)
            Reply directory = xml.orgInfo(this);
            return new Reply(directory.status, directory.contentType, directory.body.replace("</ArrayOfWebServer>",
                    "<UseNewLoginPage>" + useNewLoginPage + "</UseNewLoginPage></ArrayOfWebServer>"));
        }
        if (rawPath.startsWith(WEB)) {
            // the portal's web pages that the app opens in web views (GetMyChartUrl points here)
            String page = rawPath.substring(WEB.length()).replaceAll("[^A-Za-z0-9_/-]", "");
            return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>"
                    + store.organization().get("name").getAsString() + "</title></head><body><h1>"
                    + store.organization().get("name").getAsString() + "</h1><p>Page: " + page + "</p></body></html>");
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
            if (s.equals("{PatientIndex}")) {
                // a url built without a patient index keeps the placeholder
                continue;
            }
            if (!indexSeen && s.matches("-?\\d{1,3}")) {
                index = Integer.parseInt(s);
                indexSeen = true;
                continue;
            }
            segments.add(s);
        }
        Request request = new Request(method, year, index, segments, body, authorization, query, accept);
        // the same path can be an XML and a JSON service (authenticate, patientAccesses, ClinicalInfo/GetProviders)
        Reply reply = request.json ? json.answer(request) : xml.answer(request);
        if (reply == null) {
            reply = request.json ? xml.answer(request) : json.answer(request);
        }
        return reply;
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
