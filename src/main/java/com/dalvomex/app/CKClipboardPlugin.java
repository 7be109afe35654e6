/*
 * Turns three page calls into starts of the sync service. Each method builds an explicit intent
 * for CKForegroundService with its own action and hands it to the service's static start helper.
 * The Capacitor call resolves if that start returns and is rejected with the exception's message
 * if it throws.
 */
package com.dalvomex.app;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's way to CKForegroundService: each method starts the service with one of its actions and
 * resolves the call.
 */
@CapacitorPlugin(name = "CKClipboard")
public class CKClipboardPlugin extends Plugin {

    @PluginMethod
    public void startSync(PluginCall call) {
        Intent intent = serviceIntent(CKForegroundService.ACTION_START);
        // PluginCall.getString gives null for an option the page left out, so each missing option
        // travels as a null extra; nothing here checks them.
        intent.putExtra("roomId", call.getString("roomId"));
        intent.putExtra("accessCode", call.getString("accessCode"));
        intent.putExtra("relayUrl", call.getString("relayUrl"));
        startService(call, intent);
    }

    @PluginMethod
    public void stopSync(PluginCall call) {
        startService(call, serviceIntent(CKForegroundService.ACTION_STOP));
    }

    @PluginMethod
    public void triggerSync(PluginCall call) {
        startService(call, serviceIntent(CKForegroundService.ACTION_TRIGGER_SYNC));
    }

    private Intent serviceIntent(String action) {
        return new Intent(getContext(), CKForegroundService.class).setAction(action);
    }

    /**
     * The call resolves once the start request is handed over, not when the service has joined the
     * room, so a relay that cannot be reached still resolves here.
     */
    private void startService(PluginCall call, Intent intent) {
        try {
            CKForegroundService.startSyncService(getContext(), intent);
            call.resolve();
        } catch (Throwable e) {
            call.reject("Failed starting sync service: " + e.getMessage());
        }
    }
}
