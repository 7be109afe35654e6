package com.dalvomex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is the phone (not part of the test run): launches
 * MainActivity, presses the page's Start sync with -Droom, -Dcode and -Drelay, then runs for
 * -Dseconds, printing each clip that lands in the clipboard. With -Dclip=TEXT it first copies TEXT
 * and taps the notification's "Sync Clipboard Now". See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        MainActivity activity = Phone.openApp();
        Phone.press(activity, "startSync", new JSONObject().put("roomId", System.getProperty("room"))
                .put("accessCode", System.getProperty("code")).put("relayUrl", System.getProperty("relay")));
        System.out.println("Sync started in room " + System.getProperty("room"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String last = System.getProperty("clip");
        if (last != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("clip", last));
            Phone.tapSyncNow();
            System.out.println("Sent: " + last);
        }
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            Phone.idle(200);
            String text = Phone.clipboardText();
            if (text != null && !text.equals(last)) {
                System.out.println("Clipboard: " + text);
                last = text;
            }
        }
        Phone.stopService();
    }
}
