/*
 * Runs getVersionJava against an HttpServer bound to the loopback address on the configured base
 * URL's port, and checks how each reply becomes an ApiResponse. answer sets the shared status and
 * body fields, and the handler sends them back for every request it gets. The handler also copies
 * two request headers into fields the test then asserts on. startServer must run before answer for
 * anything to be listening. mapsAnUnreachableServerToAnIoError starts no server, so its call ends
 * in an IOException.
 */
package com.obririo.powerinlock.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.VersionResponse;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.observers.TestObserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The version check's call (getVersionJava, as LoginActivity makes it) against a server on this
 * machine at the configured base URL, answering each request with the status and body set here.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeApiCallTest {
    /**
     * Null until startServer runs, so tearDown only stops a server that was started.
     */
    private HttpServer server;
    /**
     * The status and body the handler sends back. answer sets them before each call, and the
     * handler reads them when a request arrives.
     */
    private int status;
    private String body;
    /**
     * The headers from the last request the handler saw. Each is null if that header was absent.
     */
    private String authorization;
    private String deviceId;

    private void startServer() throws IOException {
        // Only the port comes from the base URL, and the host is always loopback. A URL with no
        // explicit port gives -1 here, and InetSocketAddress rejects -1 with
        // IllegalArgumentException.
        int port = URI.create(PowerInLockApplication.getWebServiceBaseUrl()).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The "/" context matches every path, so whatever path the version call uses reaches this
        // handler.
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            deviceId = exchange.getRequestHeaders().getFirst("X-PIL-DeviceId");
            // A null body is sent as zero bytes.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no body and 0 means a chunked body of unknown
            // length. So the 204 and 401 cases send no body, and "{}" goes out with length 2.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stopping with no delay frees the port, which the next test binds again.
            server.stop(0);
        }
    }

    /**
     * Sets the reply, subscribes through test(), then alternates looper runs with short waits
     * until one value arrives or 20 seconds pass.
     */
    private ApiResponse<VersionResponse> answer(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        TestObserver<ApiResponse<VersionResponse>> observer =
                VersionRepositoryKt.getVersionJava(new AuthenticationDetails("token-1", "device-1")).test();
        long deadline = System.currentTimeMillis() + 20_000;
        // Retrofit hands its result to the main looper, as on a device.
        while (observer.valueCount() == 0 && System.currentTimeMillis() < deadline) {
            // idle only runs the tasks already queued. The 10 ms await then gives the network
            // thread time to post the result.
            shadowOf(Looper.getMainLooper()).idle();
            observer.await(10, TimeUnit.MILLISECONDS);
        }
        // If the deadline passed with no value, the test fails here with a clear count rather than
        // on an empty list.
        observer.assertValueCount(1);
        return observer.values().get(0);
    }

    @Test
    public void mapsEachKindOfReply() throws Exception {
        startServer();

        ApiResponse<VersionResponse> ok = answer(200, "{\"minimumVersionAndroid\":\"1.2.0\",\"latestVersionAndroid\":\"1.3.0\"}");
        assertTrue(ok.getWasSuccessful());
        assertEquals(200, ok.getStatusCode());
        assertEquals("1.2.0", ok.getPayload().getMinimumVersionAndroid());
        assertEquals("1.3.0", ok.getPayload().getLatestVersionAndroid());
        // The token goes out with a "Bearer " prefix, and the device id goes out unchanged.
        assertEquals("Bearer token-1", authorization);
        assertEquals("device-1", deviceId);

        // The test expects a 204 reply, though a 2xx status, to count as unsuccessful with
        // IOERROR. The status is still kept.
        ApiResponse<VersionResponse> noContent = answer(204, null);
        assertFalse(noContent.getWasSuccessful());
        assertEquals(204, noContent.getStatusCode());
        assertEquals(ApiResponse.ErrorType.IOERROR, noContent.getErrorType());

        ApiResponse<VersionResponse> unauthorized = answer(401, null);
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals(ApiResponse.ErrorType.UNAUTHORIZED, unauthorized.getErrorType());
        // Unlike the IOERROR cases, a 401 carries no exception.
        assertNull(unauthorized.getException());

        // A 500 with a body still maps to IOERROR, and its status is kept.
        ApiResponse<VersionResponse> serverError = answer(500, "{}");
        assertFalse(serverError.getWasSuccessful());
        assertEquals(500, serverError.getStatusCode());
        assertEquals(ApiResponse.ErrorType.IOERROR, serverError.getErrorType());
    }

    @Test
    public void mapsAnUnreachableServerToAnIoError() throws Exception {
        // No server is running in this test, so the status and body set here are never read. A
        // status of -1 stands for a call that got no HTTP reply.
        ApiResponse<VersionResponse> refused = answer(200, null);

        assertFalse(refused.getWasSuccessful());
        assertEquals(-1, refused.getStatusCode());
        assertEquals(ApiResponse.ErrorType.IOERROR, refused.getErrorType());
        assertTrue(refused.getException() instanceof IOException);
    }
}
