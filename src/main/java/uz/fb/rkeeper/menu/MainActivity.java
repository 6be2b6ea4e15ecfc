/*
 * Hosts the Capacitor web app with the Kiosk plugin and re-enters Lock Task on every resume unless
 * kioskDisabled is set.
 */
package uz.fb.rkeeper.menu;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Ставит плагин, снимая Lock Task. */
    static boolean kioskDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(KioskPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!kioskDisabled) {
            try { startLockTask(); } catch (Exception ignore) {}
        }
    }
}
