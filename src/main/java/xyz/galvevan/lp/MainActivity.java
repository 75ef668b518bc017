/*
 * Starts the Capacitor bridge with LpPlugin registered before super.onCreate builds it.
 */
package xyz.galvevan.lp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LpPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
