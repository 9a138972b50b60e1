/*
 * Tests NotificationServiceImpl.sendReceivedForConversationId against a ChatServer: an ack the
 * server refuses is kept in FCMService's static receivedConversationList and sent again after one
 * second of main-looper time, while an accepted ack is sent once and an empty id sends nothing.
 * setUp and tearDown empty that list by reflection because it survives between tests. waitFor
 * polls until both the condition holds and OkHttp's dispatcher has no running calls, so the
 * response callbacks, and with them the queue updates, are finished before the test asserts.
 */
package com.melritec.kuende.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melritec.chatserver.ChatServer;
import com.melritec.kuende.components.OkHttpComponent;
import com.melritec.kuende.controllers.NativeController;
import com.melritec.kuende.services.FCMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        // FCMService's static retry queue outlives a test (and here keeps refilling): empty it.
        queue().clear();
        server = ChatServer.start();
        // Points the app's request header and base URL at the local server so acks reach it.
        NativeController.setRequestHeader(server.requestHeadersJson(), server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        queue().clear();
    }

    @SuppressWarnings("unchecked")
    private static List<String> queue() throws Exception {
        Field f = FCMService.class.getDeclaredField("receivedConversationList");
        f.setAccessible(true);
        return (List<String>) f.get(null);
    }

    /** Waits (bounded) until OkHttp has run the callbacks of all calls, then checks the condition. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The running-calls check matters because the server logs a request before the client's
        // callback has updated the queue.
        while (!(condition.getAsBoolean() && OkHttpComponent.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, OkHttpComponent.getInstance().getOkHttpClient().dispatcher().runningCallsCount());
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void ackTheServerRefusesIsSentAgainAfterOneSecond() throws Exception {
        // Request log entries read "METHOD path status"; for c1 the server answers 404.
        String path = "POST /api/v1/chat/conversations/c1/received ";
        NotificationServiceImpl.getInstance().sendReceivedForConversationId("c1", app);
        waitFor(() -> server.requestLog().size() == 1);
        assertEquals(Arrays.asList(path + "404"), server.requestLog());
        // The refused id is kept for a retry.
        assertEquals(Arrays.asList("c1"), queue());

        // At 999 ms no retry has gone out; one more millisecond releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, server.requestLog().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> server.requestLog().size() == 2);
        // The retry goes to the same path and is refused again.
        assertEquals(path + "404", server.requestLog().get(1));
    }

    @Test
    public void acceptedAckIsNotRepeatedAndEmptyIdSendsNothing() throws Exception {
        // The empty id sends nothing: only conv-02's request is logged.
        NotificationServiceImpl.getInstance().sendReceivedForConversationId("", app);
        NotificationServiceImpl.getInstance().sendReceivedForConversationId("conv-02", app);
        waitFor(() -> server.requestLog().size() == 1);
        assertEquals(Arrays.asList("POST /api/v1/chat/conversations/conv-02/received 200"), server.requestLog());
        assertEquals(Arrays.asList("conv-02"), server.receipts());
        // An accepted ack leaves nothing queued for a retry.
        assertTrue(queue().isEmpty());
    }
}
