package com.dalvomex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part that Robolectric leaves to its host, shared by the tests and AppLauncher: a
 * WebView package for the bridge, the page's button presses, the service starts that the app asks
 * Android for, the notification's action, and the main thread's looper.
 */
final class Phone {

    private static ServiceController<CKForegroundService> sync;

    private Phone() {}

    static MainActivity openApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts what the page's button posts through Capacitor's native bridge, then lets Android start
     * the service.
     */
    static CKForegroundService press(MainActivity activity, String method, JSONObject options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", "1").put("pluginId", "CKClipboard")
                .put("methodName", method).put("options", options).toString());
        return runStartedService();
    }

    /** Android's part: waits for the next service start that the app asked for, and runs it. */
    static CKForegroundService runStartedService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        for (int i = 0; intent == null && i < 500; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedService();
        }
        if (intent == null) throw new AssertionError("the app started no service");
        if (sync == null) sync = Robolectric.buildService(CKForegroundService.class, intent).create();
        CKForegroundService service = sync.withIntent(intent).startCommand(0, 1).get();
        if (shadowOf(service).isStoppedBySelf()) stopService();
        return service;
    }

    /** Taps the ongoing notification's "Sync Clipboard Now" action, and Android opens what it names. */
    static void tapSyncNow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(CKForegroundService.NOTIFICATION_ID);
        notification.actions[0].actionIntent.send();
        Robolectric.buildActivity(CKQuickSyncActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(200);
    }

    /**
     * Runs the main looper for the given time, as the phone's main thread would, while the other
     * threads work.
     */
    static void idle(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The clipboard's text, or null when it holds no clip. */
    static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        return data == null ? null : String.valueOf(data.getItemAt(0).getText());
    }

    /** Android's sticky restart: a new service instance, started with a null intent. */
    static void restartSticky() {
        sync = Robolectric.buildService(CKForegroundService.class).create();
        sync.get().onStartCommand(null, 0, 1);
    }

    static void stopService() {
        if (sync != null) sync.destroy();
        sync = null;
    }
}
