/*
 * Runs generated web service calls against a loopback HttpServer started for each test. The server
 * records the last request's path, Authorization header, website-name header and body, and replies
 * with whatever status and body the test set. signIn registers TestSession fakes whose web service
 * URL points at that server. waitFor pumps the main looper until a listener stores its result. A
 * final test feeds BedsideJsonResponseProcessor directly with no server.
 */
package com.brivitra.patientengagement.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.GeneratedVideoWebServiceAPI;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceTest {

    private HttpServer server;
    /**
     * The server's handler thread writes these; AtomicReference makes the values visible to the
     * test thread.
     */
    private final AtomicReference<String> requestPath = new AtomicReference<>();
    private final AtomicReference<String> requestBody = new AtomicReference<>();
    private final AtomicReference<String> authorization = new AtomicReference<>();
    private final AtomicReference<String> websiteName = new AtomicReference<>();
    /**
     * The test sets these before the request, and the handler thread reads them; volatile makes
     * the new values visible there.
     */
    private volatile int status = 200;
    private volatile String responseBody = "{}";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which signIn reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requestPath.set(exchange.getRequestURI().getPath());
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            websiteName.set(exchange.getRequestHeaders().getFirst("X-Epic-WebsiteName"));
            // The request body is read in full before the response is sent, so the captured body
            // is complete.
            try (InputStream in = exchange.getRequestBody()) {
                requestBody.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte length lets the client read a fixed-size body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) closes without delay; clearing the provider keeps this session out of the next
        // test.
        server.stop(0);
        ContextProvider.getInstance().clear();
    }

    private PatientContext signIn() {
        // The base ends in /MyChart/api. The expected path "/MyChart/api_2020/3/GetVideoLink"
        // shows a version suffix, the patient index 3 and the method name being appended to it.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/MyChart/api";
        IPEOrganization organization = TestSession.organization("org1");
        IPEUser user = TestSession.user("user1", base);
        IPEPatient patient = TestSession.patient("pat1", 3);
        TestSession.register(organization, user, patient);
        return ContextProvider.getInstance().getPatientContext(organization, user, patient);
    }

    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        // Gives up after 10 seconds without failing; the assertions that follow then fail on a
        // null result.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper runs callbacks posted to the main thread, which Robolectric
            // otherwise holds back.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requestIsBuiltFromTheContextAndTheResponseParsed() throws Exception {
        responseBody = "{\"Name\":\"OnboardingVideo\",\"URL\":\"https://videos.example.org/1\"}";
        PatientContext context = signIn();
        AtomicReference<VideoResponse> result = new AtomicReference<>();

        IWebService<VideoResponse> service = GeneratedVideoWebServiceAPI.getVideoWebServiceAPI()
                .getVideoLink(context, "Android", "OnboardingVideo");
        // setCompleteListener returns the service, so run can be chained to start the request; the
        // listener stores the parsed response.
        service.setCompleteListener(result::set).run();
        waitFor(result);

        assertEquals("/MyChart/api_2020/3/GetVideoLink", requestPath.get());
        // The header is a fixed scheme word followed by the user's token.
        assertEquals("MyChart token-user1", authorization.get());
        assertEquals("mychart-org1", websiteName.get());
        JsonObject body = JsonParser.parseString(requestBody.get()).getAsJsonObject();
        assertEquals("Android", body.get("Platform").getAsString());
        assertEquals("OnboardingVideo", body.get("Name").getAsString());
        assertNotNull(result.get());
        assertEquals("https://videos.example.org/1", result.get().getUrl());
    }

    @Test
    public void serverFailureIsReportedToTheErrorListener() throws Exception {
        // A 500 reply must be reported through the error listener as WebServerError.
        status = 500;
        PatientContext context = signIn();
        AtomicReference<WebServiceFailedException> error = new AtomicReference<>();
        AtomicReference<VideoResponse> result = new AtomicReference<>();

        GeneratedVideoWebServiceAPI.getVideoWebServiceAPI()
                .logVideoView(context, "Android", "OnboardingVideo")
                .setCompleteListener(result::set)
                .setErrorListener(error::set)
                .run();
        waitFor(error);

        assertNotNull(error.get());
        assertEquals(WebServiceExceptionType.WebServerError, error.get().getErrorType());
        // On failure the complete listener is never called.
        assertNull(result.get());
    }

    @Test
    public void bedsideErrorMessageBecomesAServerError() {
        // The body carries both a Response and an ErrorMessage; the error must win and its text
        // must appear in the exception message.
        String body = "{\"Response\":{\"Name\":\"x\"},\"ErrorMessage\":\"Not allowed\"}";
        BedsideJsonResponseProcessor<VideoResponse> processor = new BedsideJsonResponseProcessor<>(VideoResponse.class);
        try {
            processor.parseResponse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), Collections.emptyMap());
            // AssertionError is not a WebServiceFailedException, so it escapes the catch and fails
            // the test if parsing succeeds.
            throw new AssertionError("expected a failure");
        } catch (WebServiceFailedException e) {
            assertEquals(WebServiceExceptionType.WebServerError, e.getErrorType());
            assertTrue(e.getMessage().contains("Not allowed"));
        }
    }
}
