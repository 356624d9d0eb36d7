package uk.tellevia.trueqibla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launches() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView w = c.get().getBridge().getWebView();
        assertTrue(shadowOf(w).getJavascriptInterface("androidBridge") instanceof MessageHandler);
        assertNotNull(c.get().getBridge().getPlugin("Compass"));
    }
}
