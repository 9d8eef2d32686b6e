/*
 * Launches the Capacitor web bridge with ProductBrowserPlugin registered as a native plugin.
 */
package work.craftstudio.productcompare;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, which builds the bridge with the registered plugins.
    registerPlugin(ProductBrowserPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
