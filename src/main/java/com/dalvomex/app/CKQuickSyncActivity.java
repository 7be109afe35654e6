/*
 * Reads the current clipboard text once when this activity comes to the foreground, hands it to
 * CKForegroundService.notifyNewClip and closes without a transition. Gaining focus triggers the
 * read, and a 100 ms timer from onResume is a second path; hasExecuted lets only one of them run.
 * Text comes from the first clip item, coerced from other content when it has no plain text, and a
 * toast reports the result or an error.
 */
package com.dalvomex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class CKQuickSyncActivity extends Activity {

    private static final String TAG = "CKQuickSyncActivity";
    /**
     * Both triggers run on the main thread, so a plain boolean is enough to keep the read to once
     * per activity instance.
     */
    private boolean hasExecuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We wait for onWindowFocusChanged or onResume to ensure the activity is in the foreground 
        // making us eligible to read the clipboard safely.
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !hasExecuted) {
            hasExecuted = true;
            readAndSyncClipboard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Backup trigger in case onWindowFocusChanged is delayed
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasExecuted && !isFinishing()) {
                    hasExecuted = true;
                    readAndSyncClipboard();
                }
            }
        }, 100);
    }

    private void readAndSyncClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData data = cm.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    ClipData.Item item = data.getItemAt(0);
                    if (item != null) {
                        CharSequence text = item.getText();
                        if (text == null || text.length() == 0) {
                            // coerceToText turns a URI or intent item into text, so non-text clips
                            // can still be synced in their text form.
                            text = item.coerceToText(this);
                        }
                        if (text != null && text.length() > 0) {
                            String clipText = text.toString();
                            Log.d(TAG, "Quick Sync read clipboard successfully: " + clipText.length() + " chars");
                            
                            // Push to running CKForegroundService which updates the relay cloud
                            CKForegroundService.notifyNewClip(clipText);
                            
                            // Show a short confirmation
                            Toast.makeText(this, "⚡ Synced to Room: " + (clipText.length() > 30 ? clipText.substring(0, 30) + "..." : clipText), Toast.LENGTH_SHORT).show();
                            
                            finish(); // Immediately hide activity
                            overridePendingTransition(0, 0); // Remove transition animation for speed
                            return;
                        }
                    }
                }
            }
            // Reached when there is no clip, no item, a null item or no text in any form.
            Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Log.e(TAG, "Error in readAndSyncClipboard: " + e.getMessage());
            Toast.makeText(this, "Sync error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on every path, so the activity closes after an error as well as after success.
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
