/*
 * Each test starts a fresh relay and a Device that is already in room r1 before the app starts, so
 * the app's pushes are broadcast to that client and its pushes reach the app. Helpers start sync
 * through the page, read the relay's event log, write to the clipboard and poll it while running
 * the main looper. Teardown destroys any accessibility service, resets the static
 * isSelfUpdatingClipboard flag so it does not carry over to the next test, then stops the sync
 * service and the relay.
 */
package com.dalvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import relay.RelayStub;

/**
 * The sync jobs end to end: the service as the page's plugin starts it, the relay stub, and a plain
 * WebSocket client of the relay as the room's other device.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String ROOM = "r1";
    private static final String CODE = "code-1";

    private RelayStub relay;
    private Device other;
    private MainActivity app;
    private ClipboardManager clipboard;
    private ServiceController<CKAccessibilityService> accessibility;

    @Before
    public void startRoom() throws Exception {
        relay = new RelayStub(0);
        // Device's constructor blocks until its socket is open, so the room already has this
        // member when the app joins.
        other = new Device(relay.url());
        clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @After
    public void stop() throws Exception {
        if (accessibility != null) accessibility.destroy();
        CKAccessibilityService.isSelfUpdatingClipboard = false;
        Phone.stopService();
        relay.close();
    }

    private void startSync() throws Exception {
        app = Phone.openApp();
        // An http base: the service turns it into ws.
        String relayUrl = relay.url().replaceFirst("^ws", "http");
        Phone.press(app, "startSync", new JSONObject().put("roomId", ROOM).put("accessCode", CODE).put("relayUrl", relayUrl));
    }

    /** The next message that the relay got, skipping its OPEN and CLOSED events. */
    private JSONObject nextAtRelay() throws Exception {
        String event;
        do {
            // Each poll waits up to 10 seconds; if it times out, the loop ends with null and the
            // substring call below throws, which fails the test.
            event = relay.events.poll(10, TimeUnit.SECONDS);
        } while (event != null && !event.startsWith("/ws/room/" + ROOM + " "));
        return new JSONObject(event.substring(event.indexOf(' ') + 1));
    }

    private void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("test", text));
    }

    private void awaitClipboard(String expected) throws Exception {
        // Up to 500 rounds of roughly 20 ms each, about 10 seconds, before the final assertion
        // reports any mismatch.
        for (int i = 0; i < 500 && !expected.equals(Phone.clipboardText()); i++) Phone.idle(20);
        assertEquals(expected, Phone.clipboardText());
    }

    private CKAccessibilityService connectAccessibility() {
        // create() does not bind the service to the system, so onServiceConnected is called by
        // hand to register the clipboard listener and set the static instance.
        accessibility = Robolectric.buildService(CKAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        return accessibility.get();
    }

    @Test
    public void aClipSentToTheRoomReachesTheOtherDeviceAfterJoinRoom() throws Exception {
        startSync();
        // notifyNewClip is static and needs no service reference; the expected order below
        // requires a clip posted this early to go out only after JOIN_ROOM.
        CKForegroundService.notifyNewClip("queued before the socket opens");

        assertEquals("JOIN_ROOM", nextAtRelay().getString("type"));
        JSONObject push = nextAtRelay();
        assertEquals("CLIPBOARD_PUSH", push.getString("type"));
        assertEquals(ROOM, push.getString("roomId"));
        // nextClip decrypts with CODE, so this also checks that the app sealed the clip with the
        // room's code.
        assertEquals("queued before the socket opens", other.nextClip());

        CKForegroundService.notifyNewClip("sent on the open socket");
        assertEquals("CLIPBOARD_PUSH", nextAtRelay().getString("type"));
        assertEquals("sent on the open socket", other.nextClip());
    }

    @Test
    public void aClipFromTheOtherDeviceLandsInTheClipboardAndOneUnderAnotherCodeIsDropped() throws Exception {
        startSync();
        assertEquals("JOIN_ROOM", nextAtRelay().getString("type"));
        // The starting clip is written before the listener is added, so this write is not
        // recorded.
        copy("old text");
        List<String> written = new ArrayList<>();
        clipboard.addPrimaryClipChangedListener(() -> written.add(Phone.clipboardText()));

        // The app cannot open a pack sealed under code-2, and the assertion below requires that
        // clip to cause no clipboard write at all.
        other.push("sealed with another code", "code-2");
        other.push("from the other device", CODE);

        awaitClipboard("from the other device");
        assertEquals(List.of("from the other device"), written);
    }

    @Test
    public void theServiceComesBackWithTheStoredRoom() throws Exception {
        startSync();
        assertEquals("JOIN_ROOM", nextAtRelay().getString("type"));
        Phone.stopService();

        // The new instance gets a null intent, so the JOIN_ROOM that follows must come from the
        // room stored by the earlier start.
        Phone.restartSticky();
        JSONObject join = nextAtRelay();
        assertEquals("JOIN_ROOM", join.getString("type"));
        assertEquals(ROOM, join.getString("roomId"));
        Phone.stopService();

        // With the watcher connected and no sync service running, a new clip must lead to a
        // requested service start; runStartedService runs that start, and the clip then reaches
        // the other device.
        connectAccessibility();
        CKForegroundService.notifyNewClip("while the service was stopped");
        Phone.runStartedService();
        assertEquals("while the service was stopped", other.nextClip());
    }

    @Test
    public void quickSyncSendsTheClipboardOrSaysItIsEmpty() throws Exception {
        startSync();
        // The first tap comes before anything has been copied, so quick sync finds no clip and
        // shows a toast.
        Phone.tapSyncNow();
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast());

        copy("quick clip");
        Phone.tapSyncNow();
        assertEquals("quick clip", other.nextClip());
        // No log line may contain the clip text, so quick sync must not log clipboard contents.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("quick clip")));
    }

    @Test
    public void theAccessibilityServiceSendsNewClipsButNotTheOnesWrittenFromTheRelay() throws Exception {
        startSync();
        CKAccessibilityService watcher = connectAccessibility();

        copy("copied on this phone");
        // Copying fires the watcher's clipboard listener, which broadcasts ACTION_PUSH_CLIP to the
        // app's own receiver.
        assertEquals("copied on this phone", other.nextClip());

        other.push("written from the relay", CODE);
        awaitClipboard("written from the relay");
        // The idle lets the service finish writing the relay's clip before the event triggers a
        // check; the next broadcast must then be "copied next", so that check must not push the
        // relay's text back.
        Phone.idle(1300);
        watcher.onAccessibilityEvent(AccessibilityEvent.obtain());
        copy("copied next");
        assertEquals("copied next", other.nextClip());
    }

    @Test
    public void syncNowMakesTheAccessibilityServiceCheckTheClipboard() throws Exception {
        startSync();
        copy("copied before the watcher ran");
        connectAccessibility();

        // The clip was copied before the watcher was connected, so no listener saw it; the test
        // expects triggerSync to make the service start a clipboard check that sends it.
        Phone.press(app, "triggerSync", new JSONObject());

        assertEquals("copied before the watcher ran", other.nextClip());
    }

    /** The room's other device: a plain WebSocket client of the relay. */
    private static class Device extends WebSocketListener {
        /**
         * OkHttp's reader thread fills this queue and the test thread drains it, so a thread-safe
         * queue is used.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        private final CountDownLatch opened = new CountDownLatch(1);
        private final WebSocket socket;

        Device(String relayUrl) throws InterruptedException {
            // The Device joins by URL path alone and sends no JOIN_ROOM.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(relayUrl + "/ws/room/" + ROOM).build(), this);
            assertTrue(opened.await(10, TimeUnit.SECONDS));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        void push(String text, String code) throws Exception {
            // The same message shape the app sends: type, roomId, empty metadata and the pack from
            // CKCryptoHelper.encrypt.
            socket.send(new JSONObject().put("type", "CLIPBOARD_PUSH").put("roomId", ROOM)
                    .put("metadata", new JSONObject()).put("encrypted", CKCryptoHelper.encrypt(text, code)).toString());
        }

        /** The next broadcast, opened with the room's code; the main looper runs while it waits. */
        String nextClip() throws Exception {
            String text = received.poll();
            // Polls for about 10 seconds, running the main looper in between so the app's
            // main-thread work can go on while the test waits.
            for (int i = 0; text == null && i < 500; i++) {
                Phone.idle(20);
                text = received.poll();
            }
            // If nothing arrived, text is still null and this line throws, which fails the test.
            JSONObject msg = new JSONObject(text);
            assertEquals("CLIPBOARD_BROADCAST", msg.getString("type"));
            return CKCryptoHelper.decrypt(msg.getJSONObject("encrypted"), CODE);
        }
    }
}
