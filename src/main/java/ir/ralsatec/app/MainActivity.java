/*
 * Starts the Capacitor bridge with BackgroundLocationPlugin registered before super.onCreate
 * builds it.
 */
package ir.ralsatec.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
