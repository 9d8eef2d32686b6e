/*
 * Boots MainActivity under Robolectric and checks three things: its Capacitor bridge holds
 * ProductBrowserPlugin under the name ProductBrowser, the WebView last loaded the bridge's local
 * URL, and the bundled public/index.html asset can be opened.
 */
package work.craftstudio.productcompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheProductBrowserAndLoadsTheWebApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        assertEquals(ProductBrowserPlugin.class, bridge.getPlugin("ProductBrowser").getInstance().getClass());
        String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getLocalUrl(), loaded);
        // Opening the asset throws IOException when public/index.html is absent from the build, so
        // a missing web app fails the test here.
        assertNotNull(activity.getAssets().open("public/index.html"));
        System.out.println("MainActivity started; plugin ProductBrowser registered; web app loaded from " + loaded);
    }
}
