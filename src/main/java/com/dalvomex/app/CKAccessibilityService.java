package com.dalvomex.app;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Watches the clipboard once the user enables it, and asks the running CKForegroundService to push
 * each new clip (ACTION_PUSH_CLIP broadcast). Clips that the sync service wrote itself are skipped.
 */
public class CKAccessibilityService extends AccessibilityService {

    private static final String TAG = "CKAccessibilityService";

    private static CKAccessibilityService instance;

    /**
     * Set by CKForegroundService while it writes a clip from the relay into the clipboard.
     */
    public static volatile boolean isSelfUpdatingClipboard = false;

    private static volatile String lastKnownClip = "";

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::performSafeClipboardCheck;

    public static CKAccessibilityService getInstance() {
        return instance;
    }

    public static void setLastKnownClip(String text) {
        lastKnownClip = text;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.addPrimaryClipChangedListener(clipListener);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        performSafeClipboardCheck();
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Reads the clipboard text and broadcasts it to this app's own receiver, unless the sync
     * service is writing or the text is the last known clip.
     */
    public void performSafeClipboardCheck() {
        if (isSelfUpdatingClipboard) return;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData data = cm != null ? cm.getPrimaryClip() : null;
            if (data == null || data.getItemCount() == 0) return;
            CharSequence text = data.getItemAt(0).coerceToText(this);
            if (text == null || text.length() == 0 || text.toString().equals(lastKnownClip)) return;
            lastKnownClip = text.toString();

            Intent push = new Intent(CKForegroundService.ACTION_PUSH_CLIP);
            push.setPackage(getPackageName());
            push.putExtra("clip_text", lastKnownClip);
            sendBroadcast(push);
        } catch (Throwable e) {
            Log.e(TAG, "Clipboard check failed: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.removePrimaryClipChangedListener(clipListener);
        }
        instance = null;
        super.onDestroy();
    }
}
