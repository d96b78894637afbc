/*
 * Checks how NetworkManager hands API results to an ApiCallback. Outcome records the first
 * callback it receives, with its payload and its thread, and await pumps the main looper until
 * that callback arrives or about five seconds pass. One test calls the application's shared
 * manager against the HostRunner backend and expects a success on the main thread. The other
 * builds its own manager aimed at a local HttpServer whose status changes per case, and counts
 * requests to show each failure is sent twice before being routed by status.
 */
package com.telvetro.hep.go.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvetro.core.network.ApiCallback;
import com.telvetro.hep.go.HepApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Response;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class NetworkManagerTest {
    /** Records which of the six outcomes reached the caller, and on which thread. */
    static class Outcome implements ApiCallback<Object> {
        /**
         * Null until a callback runs; await stops as soon as it is set, and any later callback
         * simply overwrites these fields.
         */
        String kind;
        Object body;
        Thread thread;

        /**
         * Error callbacks record the HTTP status code as an Integer and success records the body,
         * so the status cases compare body with the parsed code.
         */
        void set(String k, Object b) { kind = k; body = b; thread = Thread.currentThread(); }
        @Override public void networkError(IOException e) { set("network", e); }
        @Override public void unexpectedError(Throwable t) { set("unexpected", t); }
        @Override public void serverError(Response<?> r) { set("server", r.code()); }
        @Override public void clientError(Response<?> r) { set("client", r.code()); }
        @Override public void unauthenticated(Response<?> r) { set("unauthenticated", r.code()); }
        @Override public void success(Response<Object> r) { set("success", r.body()); }

        /**
         * Idling the main looper runs callbacks posted there, with a 10 ms sleep between checks;
         * after 500 rounds it returns anyway, leaving kind null for the assertion to fail on.
         */
        Outcome await() throws InterruptedException {
            for (int i = 0; i < 500 && kind == null; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Test
    public void aCallReachesTheStandInAndAnswersOnTheMainThread() throws Exception {
        Outcome outcome = new Outcome();
        HepApplication.networkManager.checkVersion(outcome);
        outcome.await();
        assertEquals("success", outcome.kind);
        assertEquals("good", outcome.body);
        // The callback must run on the main looper's thread, not on the thread that performed the
        // request.
        assertSame(Looper.getMainLooper().getThread(), outcome.thread);
    }

    @Test
    public void failuresAreRetriedOnceThenRoutedByStatus() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        int[] status = new int[1];
        // Port 0 lets the system pick a free port; the handler answers with the current case's
        // status and no body, since a length of -1 means none.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        // The manager picks up the base URL while it is built on the next lines, so the property
        // is put back straight afterwards and later calls still reach the local server.
        String saved = System.getProperty("hep.api.url");
        System.setProperty("hep.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        NetworkManager manager = new NetworkManager(
                RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE), HepService.create());
        System.setProperty("hep.api.url", saved);
        try {
            String[][] cases = {{"401", "unauthenticated"}, {"404", "client"}, {"503", "server"}};
            for (String[] c : cases) {
                status[0] = Integer.parseInt(c[0]);
                // Reset for each case so that a count of 2 means the first request plus exactly
                // one retry.
                requests.set(0);
                Outcome outcome = new Outcome();
                manager.checkVersion(outcome);
                outcome.await();
                assertEquals(c[1], outcome.kind);
                assertEquals(Integer.parseInt(c[0]), outcome.body);
                assertEquals("one retry for " + c[0], 2, requests.get());
            }
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection cannot be made, so the same call must now end in
        // networkError.
        Outcome outcome = new Outcome();
        manager.checkVersion(outcome);
        outcome.await();
        assertEquals("network", outcome.kind);
    }
}
