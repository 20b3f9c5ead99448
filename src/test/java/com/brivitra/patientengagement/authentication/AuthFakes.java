package com.brivitra.patientengagement.authentication;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test scaffolding for the authentication tests: stand-ins for the phonebook entry and the
 * application and MyChartRef components (registered for a test and taken out after it, answering
 * from a map the test sets), and a loopback server that records the last request and answers
 * with a set body.
 */
final class AuthFakes {

    /** What the registered application and MyChartRef stand-ins answer, by method name. */
    static final Map<String, Object> COMPONENT_ANSWERS = new HashMap<>();

    private AuthFakes() {
    }

    /**
     * A stand-in of the interface answering by method name, and the zero value of its return type
     * for anything else.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(AuthFakes.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    break;
            }
            // containsKey lets a test answer null on purpose. A value of the wrong type for the
            // method fails with ClassCastException where the proxy's caller receives it.
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            // The proxy throws NullPointerException when it unboxes a null for a primitive return
            // type. So boolean, int and long get their zero here, and any other primitive return
            // type must be given an answer.
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            return null;
        });
    }

    /**
     * Takes alternating name and value pairs, so answers("getIdentifier", "ORG1") gives
     * {getIdentifier=ORG1}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated
     * name keeps its last value.
     */
    static Map<String, Object> answers(Object... namesAndValues) {
        Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            answers.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return answers;
    }

    /** The organization "ORG1" with the given web services base url. */
    static IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry(String baseUrl) {
        return fake(IAuthenticationComponentAPI.IPhonebookEntry.class, answers(
                "getIdentifier", "ORG1", "getName", "Org One",
                "getUrl", baseUrl, "getWebsiteName", "mychart-org1", "getAddress", "mychart-org1"));
    }

    /** The components this class registered, so that they can be taken out again. */
    private static final Map<ComponentAPIKey, IComponentAPI> REGISTERED = new HashMap<>();

    /**
     * Registers the application, MyChartRef and authentication components in place of any the
     * app registered (unregisterComponents puts those back); the first two answer from COMPONENT_ANSWERS, the MyChartRef one giving the
     * application as the screens' context.
     */
    static void registerComponents(Context application) throws Exception {
        COMPONENT_ANSWERS.clear();
        COMPONENT_ANSWERS.put("getAppVersion", "9.1");
        COMPONENT_ANSWERS.put("getLanguage", "en-US");
        COMPONENT_ANSWERS.put("getMyChartRefSessionId", "en-US");
        COMPONENT_ANSWERS.put("getMyChartRefUrl", "en-US");
        COMPONENT_ANSWERS.put("getMyChartRefContext", application);
        COMPONENT_ANSWERS.put("getSecondaryLoginMethods", new ArrayList<IMyChartRefComponentAPI.SecondaryLoginMethod>());
        register(ComponentAPIKey.Application, IApplicationComponentAPI.class, fake(IApplicationComponentAPI.class, COMPONENT_ANSWERS));
        register(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class, fake(IMyChartRefComponentAPI.class, COMPONENT_ANSWERS));
        register(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class, new AuthenticationComponentAPI(true));
    }

    /** The components the app had registered (its Application class registers the real ones), put back after the test. */
    private static final Map<ComponentAPIKey, Object> REPLACED = new HashMap<>();

    private static <T extends IComponentAPI> void register(ComponentAPIKey key, Class<T> type, T api) throws Exception {
        ComponentAPIProvider provider = ComponentAPIProvider.getInstance();
        Object existing = apiMap().remove(key);
        if (existing != null) {
            REPLACED.put(key, existing);
        }
        provider.registerComponentAPI(key, api);
        REGISTERED.put(key, api);
    }

    @SuppressWarnings("unchecked")
    private static Map<ComponentAPIKey, Object> apiMap() throws Exception {
        // Reads the private field by its name, so renaming apiMap makes this throw
        // NoSuchFieldException.
        Field field = ComponentAPIProvider.class.getDeclaredField("apiMap");
        field.setAccessible(true);
        return (Map<ComponentAPIKey, Object>) field.get(ComponentAPIProvider.getInstance());
    }

    /**
     * Takes the components registered here out of the registry again (it has no call for that,
     * so its map is reached by reflection), leaving it as other tests expect.
     */
    static void unregisterComponents() throws Exception {
        Map<ComponentAPIKey, Object> apiMap = apiMap();
        for (Map.Entry<ComponentAPIKey, IComponentAPI> entry : REGISTERED.entrySet()) {
            if (apiMap.get(entry.getKey()) == entry.getValue()) {
                apiMap.remove(entry.getKey());
            }
        }
        REGISTERED.clear();
        apiMap.putAll(REPLACED);
        REPLACED.clear();
    }

    /** A loopback server recording the last request's path, body and website-name header, and counting requests. */
    static final class Server {
        final HttpServer http;
        final AtomicReference<String> path = new AtomicReference<>();
        final AtomicReference<String> body = new AtomicReference<>();
        final AtomicReference<String> websiteName = new AtomicReference<>();
        final AtomicInteger requests = new AtomicInteger();
        volatile String response = "{}";

        Server() throws Exception {
            // Port 0 lets the system pick a free port, read back in baseUrl. Backlog 0 uses the
            // system default. The server listens on loopback only.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                // Each request overwrites path, body and websiteName, so only the last request is
                // kept. The count covers them all.
                requests.incrementAndGet();
                path.set(exchange.getRequestURI().getPath());
                websiteName.set(exchange.getRequestHeaders().getFirst("X-Epic-WebsiteName"));
                try (InputStream in = exchange.getRequestBody()) {
                    body.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // response is read per request and is volatile, so a value the test thread sets is
                // seen by the server's thread.
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // A length above zero sends a fixed-length body; 0 would mean chunked. For "{}" it
                // is 2.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
        }

        /** The web services base url, such as http://127.0.0.1:PORT/MyChart/api */
        String baseUrl() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/MyChart/api";
        }

        void stop() {
            // A delay of 0 stops at once, without waiting for open exchanges.
            http.stop(0);
        }
    }
}
