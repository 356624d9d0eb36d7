package uk.tellevia.trueqibla;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the web app and adds the native Compass plugin.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(Compass.class); // register the native compass before the bridge starts
        super.onCreate(savedInstanceState);
    }
}
