/*
 * Runs a foreground service that joins a relay room over an OkHttp WebSocket and syncs clipboard
 * text both ways. Outgoing clips reach pushClipboardToRelay through notifyNewClip, the broadcast
 * receiver or an ACTION_PUSH_CLIP intent. They are encrypted with the access code and sent as
 * CLIPBOARD_PUSH; with no open socket they wait in pendingClips and a reconnect starts. Incoming
 * broadcast messages are decrypted and written to the system clipboard on the main thread, while a
 * flag tells CKAccessibilityService to skip that change. Room id, access code and relay URL are
 * fields that several entry points refill from shared preferences.
 */
package com.dalvomex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public class CKForegroundService extends Service {

    private static final String TAG = "CKForegroundService";
    public static final String CHANNEL_ID = "ck_share_sync_channel";
    /**
     * The same id is passed to every startForeground call, so each promoteToForeground replaces
     * the one notification's text instead of adding another notification.
     */
    public static final int NOTIFICATION_ID = 9872;

    public static final String ACTION_START = "com.dalvomex.app.START";
    public static final String ACTION_STOP = "com.dalvomex.app.STOP";
    public static final String ACTION_PUSH_CLIP = "com.dalvomex.app.PUSH_CLIP";
    public static final String ACTION_TRIGGER_SYNC = "com.dalvomex.app.TRIGGER_SYNC";

    public static final String PREFS_NAME = "ck_share_prefs";

    /**
     * Set in onCreate and cleared in onDestroy; notifyNewClip and getInstance read it to reach the
     * running service from static code, so it is null whenever no service exists.
     */
    private static CKForegroundService instance;

    /**
     * Credentials and relay address of the joined room, empty until onCreate loads them from
     * preferences or an ACTION_START intent supplies them. An intent that lacks an extra can set
     * them to null, which is why later checks test for null as well as empty.
     */
    private String roomId = "";
    private String accessCode = "";
    private String relayUrl = "";
    /**
     * Regenerated in every onCreate, so the relay sees a new device id each time the service is
     * created.
     */
    private String deviceId = "";

    private WebSocket webSocket;
    private OkHttpClient httpClient;
    private ExecutorService backgroundExecutor;
    private android.os.Handler mainHandler;
    /**
     * Written from OkHttp callback threads and read on the executor. It is true only between
     * onOpen of the current socket and that socket's close, failure or disconnectWebSocket.
     */
    private volatile boolean isConnected = false;

    // Listener for clipboard push requests from the accessibility service
    private BroadcastReceiver pushClipReceiver;

    // Queue of clips waiting to be sent once WebSocket is connected
    private final ConcurrentLinkedQueue<String> pendingClips = new ConcurrentLinkedQueue<>();

    /**
     * Drops null or empty text. While the service runs, the push goes onto its single-thread
     * executor, so pushes keep arrival order and never block the caller. Otherwise the service is
     * started with ACTION_PUSH_CLIP, using the accessibility service as context. If that is null
     * too, the clip is lost, as is a push still waiting when the service is destroyed.
     */
    public static void notifyNewClip(final String clipText) {
        if (clipText == null || clipText.isEmpty()) return;
        final CKForegroundService service = instance;
        if (service != null && service.backgroundExecutor != null && !service.backgroundExecutor.isShutdown()) {
            service.backgroundExecutor.execute(() -> {
                // Reads instance again when the task runs, because the service may have been
                // destroyed after the task was queued.
                CKForegroundService running = instance;
                if (running != null) running.pushClipboardToRelay(clipText);
            });
        } else {
            try {
                // This static method has no Context of its own, so the accessibility service
                // supplies one; without it the clip cannot start the service.
                Context context = CKAccessibilityService.getInstance();
                if (context != null) {
                    Intent serviceIntent = new Intent(context, CKForegroundService.class);
                    serviceIntent.setAction(ACTION_PUSH_CLIP);
                    serviceIntent.putExtra("clip_text", clipText);
                    startSyncService(context, serviceIntent);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed auto-starting service from clip: " + e.getMessage());
            }
        }
    }

    /**
     * Starts this service with the given intent, also from the background and from the plugin.
     */
    static void startSyncService(Context context, Intent serviceIntent) {
        // From Android 8.0 a start from the background needs startForegroundService, after which
        // the service must call startForeground; onCreate does that through promoteToForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        backgroundExecutor = Executors.newSingleThreadExecutor();

        createNotificationChannel();

        // Load existing preferences if available
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            roomId = prefs.getString("last_room_id", "");
            accessCode = prefs.getString("last_access_code", "");
            // Only this load defaults the relay URL to an address. The other reloads default to
            // empty, and connectWebSocket maps an empty URL to the same address anyway.
            relayUrl = prefs.getString("last_relay_url", "wss://relay.example");
        } catch (Throwable ignored) {}

        String initialStatusText = roomId != null && !roomId.isEmpty() ? "Sync Active • Room: " + roomId : "Universal Clipboard Active";
        // Promotion happens before any connection work, so the foreground requirement after
        // startForegroundService is met early.
        promoteToForeground(initialStatusText);

        deviceId = "dev_android_" + UUID.randomUUID().toString().substring(0, 8);
        // pingInterval sends a ping every 15 seconds; a missing pong fails the socket, which then
        // reaches onFailure.
        httpClient = new OkHttpClient.Builder()
                .pingInterval(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        pushClipReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver hands off to notifyNewClip, so broadcast clips share the executor
                // path and its ordering.
                if (intent != null && ACTION_PUSH_CLIP.equals(intent.getAction())) {
                    String clipText = intent.getStringExtra("clip_text");
                    if (clipText != null && !clipText.isEmpty()) {
                        notifyNewClip(clipText);
                    }
                }
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pushClipReceiver, new IntentFilter(ACTION_PUSH_CLIP), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before API 33 the receiver is exported: a signature permission that only this app
                // holds keeps other apps' broadcasts out.
                registerReceiver(pushClipReceiver, new IntentFilter(ACTION_PUSH_CLIP), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to register pushClipReceiver: " + e.getMessage());
        }

        // Initialize sync connection if credentials are stored
        if (roomId != null && !roomId.isEmpty() && accessCode != null && !accessCode.isEmpty()) {
            connectWebSocket();
        }
    }

    /**
     * Called on create, start, restart and task removal to refresh the notification text; on
     * Android 10 and later it declares the data-sync type. Exceptions are logged and swallowed, so
     * a refused promotion does not crash the service.
     */
    private void promoteToForeground(String statusText) {
        try {
            Notification n = buildNotification(statusText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error promoting to foreground: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // getStringExtra returns null for a missing extra, so these fields can become
                // null; the null checks elsewhere handle that.
                roomId = intent.getStringExtra("roomId");
                accessCode = intent.getStringExtra("accessCode");
                relayUrl = intent.getStringExtra("relayUrl");

                // Save to preferences
                try {
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.putString("last_room_id", roomId);
                    editor.putString("last_access_code", accessCode);
                    editor.putString("last_relay_url", relayUrl);
                    // commit writes synchronously, so the values are on disk before the connect
                    // below. A restart that finds a null intent reads them back.
                    editor.commit();
                } catch (Throwable ignored) {}

                promoteToForeground("Sync Active • Room: " + (roomId != null ? roomId : ""));

                // connectWebSocket closes any existing socket first, so a second ACTION_START
                // switches to the new room.
                connectWebSocket();
            } else if (ACTION_PUSH_CLIP.equals(action)) {
                String clipText = intent.getStringExtra("clip_text");
                if (clipText != null && !clipText.isEmpty()) {
                    // Runs on the same single executor thread as notifyNewClip pushes, so clips
                    // from both paths keep their order.
                    backgroundExecutor.execute(() -> pushClipboardToRelay(clipText));
                }
            } else if (ACTION_TRIGGER_SYNC.equals(action)) {
                CKAccessibilityService acc = CKAccessibilityService.getInstance();
                if (acc != null) {
                    // Only forwards to the accessibility service's check; nothing happens when
                    // that service is not running.
                    acc.performSafeClipboardCheck();
                }
            } else if (ACTION_STOP.equals(action)) {
                disconnectWebSocket();
                stopForeground(true);
                stopSelf();
                // START_NOT_STICKY after stopSelf keeps the system from recreating a service that
                // was asked to stop.
                return START_NOT_STICKY;
            }
        } else {
            // intent is null (e.g. system restarted us after being killed)
            // Load credentials from preferences to keep sync seamless
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                roomId = prefs.getString("last_room_id", "");
                accessCode = prefs.getString("last_access_code", "");
                relayUrl = prefs.getString("last_relay_url", "");
            } catch (Throwable ignored) {}

            String persistentText = roomId != null && !roomId.isEmpty() ? "Sync Active • Room: " + roomId : "Universal Clipboard Active";
            promoteToForeground(persistentText);

            if (roomId != null && !roomId.isEmpty()) {
                connectWebSocket();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service then gets the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "App closed from recents - preserving background sync for Room: " + roomId);
        // Do NOT stopSelf(); sync keeps running in the foreground.
        // Reload credentials from preferences
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The current values serve as defaults, so a missing key keeps what the service
            // already had instead of blanking it.
            roomId = prefs.getString("last_room_id", roomId);
            accessCode = prefs.getString("last_access_code", accessCode);
            relayUrl = prefs.getString("last_relay_url", relayUrl);
        } catch (Throwable ignored) {}

        String persistentText = roomId != null && !roomId.isEmpty() ? "Sync Active • Room: " + roomId : "Universal Clipboard Active";
        promoteToForeground(persistentText);

        if (roomId != null && !roomId.isEmpty() && accessCode != null && !accessCode.isEmpty()) {
            // Even an already open socket is replaced here, because connectWebSocket always
            // disconnects first.
            connectWebSocket();
        }
    }

    /**
     * Synchronized with isCurrent and disconnectWebSocket. When no room id is held, it falls back
     * to preferences first.
     */
    public synchronized void connectWebSocket() {
        if (roomId == null || roomId.trim().isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            roomId = prefs.getString("last_room_id", "");
            accessCode = prefs.getString("last_access_code", "");
            relayUrl = prefs.getString("last_relay_url", "");
        }

        // Still no room after the reload means there is nothing to join; any existing socket is
        // left as it is, since the disconnect comes after this check.
        if (roomId == null || roomId.trim().isEmpty()) {
            return;
        }
        // Closing the old socket first keeps at most one socket current; its later callbacks fail
        // isCurrent and leave isConnected alone.
        disconnectWebSocket();

        String cleanRelayBase;
        if (relayUrl == null || relayUrl.trim().isEmpty()) {
            cleanRelayBase = "wss://relay.example";
        } else {
            cleanRelayBase = relayUrl.trim();
        }
        
        cleanRelayBase = cleanRelayBase.replaceFirst("^http", "ws");
        cleanRelayBase = cleanRelayBase.replaceAll("/+$", "");

        String finalWsUrl;
        // A URL that already holds /ws/room/ is used as given, so the room in its path wins over
        // roomId.
        if (cleanRelayBase.contains("/ws/room/")) {
            finalWsUrl = cleanRelayBase;
        } else {
            finalWsUrl = cleanRelayBase + "/ws/room/" + roomId;
        }

        try {
            // Request.Builder.url throws for a malformed URL. The catch below logs it, and
            // webSocket stays null after the disconnect above, so isConnected stays false.
            Request request = new Request.Builder().url(finalWsUrl).build();
            // newWebSocket returns at once and connects asynchronously. The listener runs on
            // OkHttp's threads, not the executor, so pushes from onOpen can run beside executor
            // pushes.
            webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // A socket that a later call already replaced is left to close.
                    if (!isCurrent(webSocket)) return;
                    isConnected = true;
                    Log.d(TAG, "WebSocket connected to room: " + roomId);
                    try {
                        // Send join room message
                        JSONObject joinMsg = new JSONObject();
                        // JOIN_ROOM carries the room id and device details only. In this code the
                        // access code is passed only to CKCryptoHelper and is not put in any
                        // message.
                        joinMsg.put("type", "JOIN_ROOM");
                        joinMsg.put("roomId", roomId);
                        joinMsg.put("timestamp", System.currentTimeMillis());

                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("deviceId", deviceId);
                        // The same Build.MODEL label is sent again as senderDeviceName in each
                        // push.
                        deviceObj.put("deviceName", "Android " + Build.MODEL);
                        deviceObj.put("os", "android");
                        deviceObj.put("clientType", "android");
                        deviceObj.put("joinedAt", System.currentTimeMillis());
                        deviceObj.put("lastPing", System.currentTimeMillis());
                        joinMsg.put("device", deviceObj);

                        webSocket.send(joinMsg.toString());

                        // Dequeue and flush all pending clipboard items!
                        // A push that fails requeues its clip and replaces this socket, which ends
                        // the loop; the new socket's onOpen sends what is left.
                        while (isCurrent(webSocket) && !pendingClips.isEmpty()) {
                            // poll can return null if another thread drained the queue after the
                            // isEmpty check, hence the null test.
                            String clip = pendingClips.poll();
                            if (clip != null && !clip.isEmpty()) {
                                // isConnected is already true here, so pushClipboardToRelay sends
                                // the clip instead of queueing it again.
                                pushClipboardToRelay(clip);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error in onOpen: " + e.getMessage());
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        JSONObject msg = new JSONObject(text);
                        String type = msg.optString("type");
                        // Other message types are ignored. A broadcast without an encrypted object
                        // makes getJSONObject throw, and it is logged like a decryption error
                        // without closing the socket.
                        if ("CLIPBOARD_BROADCAST".equals(type) || "QUICK_DROP_BROADCAST".equals(type)) {
                            JSONObject encPack = msg.getJSONObject("encrypted");
                            // Without an access code nothing can decrypt the broadcast, so it is
                            // dropped.
                            if (accessCode != null && !accessCode.isEmpty()) {
                                String plainText = CKCryptoHelper.decrypt(encPack, accessCode);
                                updateSystemClipboard(plainText);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error decrypting incoming clip: " + e.getMessage());
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    if (isCurrent(webSocket)) isConnected = false;
                    Log.d(TAG, "WebSocket closed: " + reason);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    // No reconnect is scheduled on failure. The next push finds isConnected false,
                    // queues its clip and reconnects.
                    if (isCurrent(webSocket)) isConnected = false;
                    Log.e(TAG, "WebSocket failure: " + t.getMessage());
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Failed to connect WebSocket: " + e.getMessage());
        }
    }

    /**
     * Called from onMessage on an OkHttp thread, so the clipboard write is posted to the main
     * thread. The self-update flag it raises is cleared by a separate post 1200 ms later from
     * finally, so it is cleared even when the write throws.
     */
    private void updateSystemClipboard(final String plainText) {
        if (plainText == null || plainText.isEmpty()) return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Mark that we're writing to clipboard so our observer skips it
                    CKAccessibilityService.isSelfUpdatingClipboard = true;

                    // Save it to last known clip to prevent loop
                    CKAccessibilityService.setLastKnownClip(plainText);

                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        ClipData data = ClipData.newPlainText("CK Share Sync", plainText);
                        cm.setPrimaryClip(data);
                        Log.d(TAG, "Android OS Clipboard updated safely!");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to write to OS clipboard: " + e.getMessage());
                } finally {
                    // Clear self-updating flag after 1.2 seconds
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CKAccessibilityService.isSelfUpdatingClipboard = false;
                        }
                    }, 1200);
                }
            }
        });
    }

    /**
     * Runs on the executor or inside onOpen, and needs both access code and room id, reloading all
     * three fields from preferences if either is missing. Without a live socket the clip is queued
     * and a reconnect started. Otherwise it is encrypted, wrapped with metadata as CLIPBOARD_PUSH
     * and sent. Other exceptions are only logged, and that clip is not queued.
     */
    public void pushClipboardToRelay(String clipText) {
        if (clipText == null || clipText.isEmpty()) return;

        // Reload credentials from preferences if missing
        if (accessCode == null || accessCode.isEmpty() || roomId == null || roomId.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            roomId = prefs.getString("last_room_id", "");
            accessCode = prefs.getString("last_access_code", "");
            relayUrl = prefs.getString("last_relay_url", "");
        }

        if (accessCode == null || accessCode.isEmpty() || roomId == null || roomId.isEmpty()) {
            Log.w(TAG, "Cannot push clipboard - no active room joined.");
            return;
        }

        if (webSocket == null || !isConnected) {
            // 1. Queue the clipboard text to transmit seamlessly once the socket opens
            pendingClips.add(clipText);
            
            // 2. Trigger a reconnect automatically
            connectWebSocket();
            // The clip goes out when the new socket's onOpen drains pendingClips; if that
            // connection fails, the clip stays queued until a later socket opens.
            return;
        }

        try {
            JSONObject encPack = CKCryptoHelper.encrypt(clipText, accessCode);

            // Keeps the first 8 characters of a random UUID, giving ids like
            // "clip_android_1a2b3c4d" that are short but not guaranteed unique.
            String clipId = "clip_android_" + UUID.randomUUID().toString().substring(0, 8);
            
            JSONObject meta = new JSONObject();
            meta.put("id", clipId);
            meta.put("senderDeviceId", deviceId);
            meta.put("senderDeviceName", "Android " + Build.MODEL);
            meta.put("senderOs", "android");
            meta.put("timestamp", System.currentTimeMillis());
            meta.put("type", "text");
            // Counts the plain text in the platform default charset, UTF-8 on Android, before
            // encryption: "héllo" gives 6 bytes though its length() is 5.
            meta.put("sizeBytes", clipText.getBytes().length);

            JSONObject pushMsg = new JSONObject();
            pushMsg.put("type", "CLIPBOARD_PUSH");
            pushMsg.put("roomId", roomId);
            pushMsg.put("metadata", meta);
            pushMsg.put("encrypted", encPack);
            pushMsg.put("timestamp", System.currentTimeMillis());

            // send returns false when OkHttp does not enqueue the message, for example because the
            // socket is closing, closed or failed. The clip is then requeued here, and the
            // reconnect replaces the socket.
            boolean success = webSocket.send(pushMsg.toString());
            if (!success) {
                Log.w(TAG, "WebSocket send failed, queueing clip and reconnecting...");
                pendingClips.add(clipText);
                connectWebSocket();
            } else {
                Log.d(TAG, "Transmitted encrypted clip from Android successfully: " + clipText.length() + " chars");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to push clipboard to relay: " + e.getMessage());
        }
    }

    /**
     * Callbacks of a socket that connectWebSocket has since replaced or dropped must not change the
     * state of the current one. Synchronized, so it waits until the new socket is assigned.
     */
    private synchronized boolean isCurrent(WebSocket socket) {
        return socket == webSocket;
    }

    /**
     * Setting webSocket to null makes every later callback of the closed socket fail isCurrent.
     * Code 1000 is the WebSocket normal-closure status.
     */
    private synchronized void disconnectWebSocket() {
        isConnected = false;
        if (webSocket != null) {
            try {
                webSocket.close(1000, "Service stopped");
            } catch (Throwable ignored) {}
            webSocket = null;
        }
    }

    /**
     * Channels exist only from Android 8.0; IMPORTANCE_LOW shows the ongoing notification without
     * sound. Creating a channel whose id already exists does not reset what the user changed.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "CK Share Sync Service",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Maintains real-time background clipboard sync");
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed creating notification channel: " + e.getMessage());
            }
        }
    }

    /**
     * Builds the ongoing notification: a tap opens the app's launcher activity, and a button
     * starts CKQuickSyncActivity. If creating a PendingIntent throws, the notification is built
     * without the ones not yet created.
     */
    private Notification buildNotification(String statusText) {
        PendingIntent contentIntent = null;
        PendingIntent quickSyncPending = null;
        try {
            // Launch intent for the app
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent == null) {
                launchIntent = new Intent();
            }
            // FLAG_IMMUTABLE exists from API 23, and from Android 12 every PendingIntent must
            // state its mutability, which this flag does.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

            // Quick Sync action button
            Intent quickSyncIntent = new Intent(this, CKQuickSyncActivity.class);
            // NEW_TASK lets the notification start the activity outside an existing task;
            // CLEAR_TOP closes activities above an existing instance in its task.
            quickSyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            quickSyncPending = PendingIntent.getActivity(this, 1, quickSyncIntent, flags);
        } catch (Throwable ignored) {}

        // Falls back to a platform sync icon when the application info reports icon 0.
        int smallIcon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_popup_sync;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("CK Share")
                .setContentText(statusText)
                .setSmallIcon(smallIcon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        if (contentIntent != null) {
            b.setContentIntent(contentIntent);
        }

        if (quickSyncPending != null) {
            b.addAction(android.R.drawable.ic_popup_sync, "⚡ Sync Clipboard Now", quickSyncPending);
        }
        return b.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown below lets tasks already queued still run but refuses new ones. Those tasks
        // read instance when they run, and they do nothing once it is cleared at the end.
        disconnectWebSocket();
        if (pushClipReceiver != null) {
            try {
                unregisterReceiver(pushClipReceiver);
            } catch (Throwable ignored) {}
        }
        if (backgroundExecutor != null) {
            try {
                backgroundExecutor.shutdown();
            } catch (Throwable ignored) {}
        }
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service; callers reach it through intents and
        // the static methods.
        return null;
    }

    /**
     * Null before onCreate and after onDestroy, so callers must check it.
     */
    public static CKForegroundService getInstance() {
        return instance;
    }
}
