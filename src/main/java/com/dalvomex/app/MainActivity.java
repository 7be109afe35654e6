package com.dalvomex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register our custom clipboard plugin before super.onCreate
        registerPlugin(CKClipboardPlugin.class);
        // super.onCreate builds the bridge, and only plugins registered earlier are loaded.
        super.onCreate(savedInstanceState);
    }
}
