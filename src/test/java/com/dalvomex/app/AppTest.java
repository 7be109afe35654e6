/*
 * Robolectric checks of the app's entry points, with a fresh RelayStub for each test. One test
 * opens MainActivity and inspects the Capacitor bridge, the plugin registry and the page that the
 * local server serves. The other presses startSync and stopSync through the JavaScript interface
 * and checks the relay's event log, the foreground notification, the stored preferences and that
 * shutdown raises no errors. Teardown stops the sync service and the relay, and clears the
 * process-wide uncaught-exception handler.
 */
package com.dalvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.RelayStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private RelayStub relay;

    @Before
    public void startRelay() throws Exception {
        // Port 0 lets the OS pick a free port, and relay.url() reports the port it chose.
        relay = new RelayStub(0);
    }

    @After
    public void stop() throws Exception {
        Phone.stopService();
        relay.close();
        // The default handler is process-wide, so leaving the one set by the start/stop test in
        // place would keep collecting errors from later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void openingTheAppShowsThePageWithThePluginRegistered() throws Exception {
        Bridge bridge = Phone.openApp().getBridge();

        // The plugin is looked up by the name given in @CapacitorPlugin, not by its class name.
        assertEquals(CKClipboardPlugin.class, bridge.getPlugin("CKClipboard").getInstance().getClass());
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Asks the bridge's local server to answer a GET for the app's root path, as the WebView
        // would, and reads the body it returns.
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(get(Uri.parse(bridge.getAppUrl()).buildUpon().path("/").build()))
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        // These strings show that the served page calls the plugin through Capacitor's native
        // promise and refers to the androidBridge interface that Phone.press posts to.
        assertTrue(page.contains("Capacitor.nativePromise('CKClipboard'"));
        assertTrue(page.contains("androidBridge"));
    }

    @Test
    public void startSyncFromThePageJoinsTheRoomAndStopSyncEndsIt() throws Exception {
        MainActivity activity = Phone.openApp();
        // relayUrl ends in a slash, yet the expected socket path is /ws/room/r1, so the service
        // must not double the slash when it builds the path.
        CKForegroundService service = Phone.press(activity, "startSync", new JSONObject()
                .put("roomId", "r1").put("accessCode", "code-1").put("relayUrl", relay.url() + "/"));

        assertEquals("OPEN /ws/room/r1", relay.events.poll(10, TimeUnit.SECONDS));
        // Message events are the path, a space, then the message; the prefix is cut off so the
        // JOIN_ROOM body can be parsed.
        JSONObject join = new JSONObject(relay.events.poll(10, TimeUnit.SECONDS).substring("/ws/room/r1 ".length()));
        assertEquals("JOIN_ROOM", join.getString("type"));
        assertEquals("r1", join.getString("roomId"));
        // android.text is the notification's content-text extra, and here it names the joined
        // room.
        assertEquals("Sync Active • Room: r1", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.text"));
        SharedPreferences prefs = service.getSharedPreferences(CKForegroundService.PREFS_NAME, 0);
        // The code and relay URL stay in preferences after start; SyncTest's sticky restart
        // rejoins the room using them.
        assertEquals("code-1", prefs.getString("last_access_code", null));
        assertEquals(relay.url() + "/", prefs.getString("last_relay_url", null));

        // Clips still on the service's executor when it stops: an error there would crash the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CKForegroundService.notifyNewClip("sent as sync stops");
        CKForegroundService.notifyNewClip("waiting as sync stops");
        Phone.press(activity, "stopSync", new JSONObject());

        assertEquals("CLOSED /ws/room/r1", relay.events.poll(10, TimeUnit.SECONDS));
        // The pause gives the executor time to finish or drop both queued clips, so any exception
        // they throw reaches the handler before the list is checked.
        Thread.sleep(1000);
        assertEquals(List.of(), crashes);
        // After stop, the static instance is cleared and the notification with NOTIFICATION_ID is
        // gone.
        assertNull(CKForegroundService.getInstance());
        assertNull(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(CKForegroundService.NOTIFICATION_ID));
    }

    /**
     * A bare main-frame GET with no headers, which is enough for the local server to serve the
     * page.
     */
    private static WebResourceRequest get(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
