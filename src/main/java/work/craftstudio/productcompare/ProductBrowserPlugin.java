/*
 * Lets the web app take product data from a public HTTPS product page. `open` shows a full-screen
 * dialog with a WebView: the user browses the page and taps a button that runs the bundled capture
 * script. `capture` loads the page in an invisible WebView behind the app content and runs the
 * same script automatically, with retries. Both paths keep main-frame navigation on the starting
 * host through `host` and `allowed`, and both decode the script's JSON-string result. Both settle
 * the plugin call with the payload and page URL. The fields `active` and `automatic` allow one
 * session at a time and are only changed on the UI thread.
 */
package work.craftstudio.productcompare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "ProductBrowser")
public class ProductBrowserPlugin extends Plugin {
    /**
     * Main-thread handler used for the delayed reads, the timeout and the deferred WebView
     * teardown in AutomaticCapture.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dialog of the manual session. It is set as soon as the dialog is built and cleared only in
     * its dismiss listener; while it is non-null, both `open` and `capture` refuse to start.
     */
    private Dialog active;
    /**
     * Running automatic session. Only `AutomaticCapture.finish` clears it.
     */
    private AutomaticCapture automatic;

    private static String host(String url) {
        try {
            Uri parsed = Uri.parse(url);
            String value = parsed.getHost();
            // getPort is -1 when no port is written, so only no port or an explicit 443 passes; a
            // URL carrying user info is refused.
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || value == null
                    || parsed.getUserInfo() != null
                    || parsed.getPort() != -1 && parsed.getPort() != 443) return "";
            value = value.toLowerCase(Locale.ROOT);
            if (!value.matches("[a-z0-9][a-z0-9.-]*\\.[a-z][a-z0-9-]*")
                    || value.endsWith(".local") || value.endsWith(".localhost")
                    || value.endsWith(".internal") || value.equals("appmaker.example")
                    || value.endsWith(".appmaker.example")) return "";
            return value.startsWith("www.") ? value.substring(4) : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True only when the URL's normalized host equals the session's starting host, so a subdomain
     * such as shop.example.com does not match example.com. The one exception is a fixed pair of
     * hosts that may stand in for each other in either direction.
     */
    private static boolean allowed(String url, String original) {
        String value = host(url);
        return !value.isEmpty() && (value.equals(original)
                || ((original.equals("link.marktplaats.nl") || original.equals("marktplaats.nl"))
                && (value.equals("marktplaats.nl") || value.equals("link.marktplaats.nl"))));
    }

    /**
     * Reads the bundled capture script fully on every session start and decodes it as UTF-8.
     * Failures propagate so that the caller can reject.
     */
    private String captureScript() throws Exception {
        try (InputStream input = getContext().getAssets().open("product-capture.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Manual capture: opens the browsing dialog and settles the call once. It resolves with
     * payload and url when a product is taken, resolves with cancelled=true when the dialog closes
     * first, and rejects for a bad URL, a busy plugin or a missing script.
     */
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        // The URL is checked before the UI-thread hop, so an unusable link rejects at once.
        String original = host(url);
        if (original.isEmpty()) {
            call.reject("Gebruik een openbare HTTPS-productlink.");
            return;
        }
        // The busy check has to run on the UI thread, because that is the only place `active` and
        // `automatic` change.
        getActivity().runOnUiThread(() -> {
            if (active != null || automatic != null) {
                call.reject("Productbrowser is al geopend.");
                return;
            }
            final String script;
            // The script is loaded before any view or state exists, so a failure here leaves
            // nothing to clean up.
            try { script = captureScript(); }
            catch (Exception failure) { call.reject("Productbrowser is niet beschikbaar."); return; }

            Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_NoActionBar);
            active = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.rgb(28, 28, 28));
            LinearLayout actions = new LinearLayout(getActivity());
            actions.setOrientation(LinearLayout.HORIZONTAL);
            Button cancel = new Button(getActivity()); cancel.setText("Sluiten");
            Button capture = new Button(getActivity()); capture.setText("Product overnemen");
            // Capture stays disabled until an allowed page has finished loading.
            capture.setEnabled(false);
            // Weights 1 and 2 give the capture button two thirds of the row.
            actions.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(capture, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            TextView address = new TextView(getActivity()); address.setTextColor(Color.WHITE);
            address.setMaxLines(2); address.setText(url); address.setPadding(12, 4, 12, 8);
            TextView status = new TextView(getActivity()); status.setTextColor(Color.LTGRAY);
            status.setPadding(12, 4, 12, 8); status.setText("Productpagina laden…");
            WebView web = new WebView(getActivity());
            WebSettings settings = web.getSettings();
            // JavaScript and DOM storage are needed by product pages and the script. File and
            // content access, mixed content, pop-up windows and geolocation are all turned off,
            // and third-party cookies are refused.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setGeolocationEnabled(false);
            settings.setSafeBrowsingEnabled(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            // One-element arrays let the anonymous client and lambdas change shared state. `done`
            // means the call is settled, `failed` means the current page is unusable, and
            // `generation` counts page starts so that stale script results and pickers can be
            // recognised.
            final boolean[] done = { false };
            final boolean[] failed = { false };
            final int[] generation = { 0 };

            WebViewClient client = new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Only main-frame navigation is restricted; subframes load freely.
                    if (!request.isForMainFrame()) return false;
                    boolean blocked = !allowed(request.getUrl().toString(), original);
                    if (blocked) status.setText("Externe pagina niet geopend. Blijf op de productwebsite.");
                    // Returning true cancels the navigation, and the page stays where it is.
                    return blocked;
                }
                @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                    // Each page start bumps the generation and resets `failed`. A redirect to
                    // another host marks the page failed and stops the load.
                    generation[0]++;
                    failed[0] = !allowed(pageUrl, original);
                    capture.setEnabled(false);
                    address.setText(pageUrl);
                    status.setText("Productpagina laden…");
                    if (failed[0]) view.stopLoading();
                }
                @Override public void onPageFinished(WebView view, String pageUrl) {
                    // Finish can still fire for a stopped or failed load, so both checks are
                    // needed before capture is enabled.
                    if (failed[0] || !allowed(pageUrl, original)) return;
                    capture.setEnabled(true);
                    status.setText("Kies de uitvoering en neem het product over.");
                }
                // Only main-frame errors count. The page stays marked failed until the next page
                // start, which resets `failed`.
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                    if (!request.isForMainFrame()) return;
                    failed[0] = true; capture.setEnabled(false);
                    status.setText("Website gaf HTTP " + error.getStatusCode() + ". Deze blokkade wordt gerespecteerd.");
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (!request.isForMainFrame()) return;
                    failed[0] = true; capture.setEnabled(false);
                    status.setText("Productpagina niet bereikbaar.");
                }
                // Certificate errors are always cancelled, never allowed to proceed.
                @Override public void onReceivedSslError(WebView view, SslErrorHandler errorHandler, SslError error) {
                    errorHandler.cancel();
                    failed[0] = true; capture.setEnabled(false);
                    status.setText("Ongeldig beveiligingscertificaat.");
                }
            };
            web.setWebViewClient(client);

            // A local class lets the anonymous reader call its own `read` again from the picker's
            // button lambda.
            abstract class ManualReader {
                abstract void read(String choice);
            }
            final ManualReader reader = new ManualReader() {
                // `choice` is null for a button tap and a variant key after the picker. The URL
                // and generation are captured first so that the callback can detect a navigation
                // that happened in between.
                @Override void read(String choice) {
                    String current = web.getUrl();
                    int epoch = generation[0];
                    if (done[0] || failed[0] || !allowed(current, original)) return;
                    capture.setEnabled(false);
                    String source = script.trim();
                    if (choice != null) {
                        // The script must end with an immediately invoked function. Its final "()"
                        // is replaced with the quoted key: "(function(c){…})()" becomes
                        // "(function(c){…})(\"1:ab\")".
                        if (!source.endsWith("})()")) { status.setText("Productbrowser is niet beschikbaar."); capture.setEnabled(true); return; }
                        source = source.substring(0, source.length() - 2) + "(" + JSONObject.quote(choice) + ")";
                    }
                    // evaluateJavascript returns the script's value JSON-encoded. The script is
                    // expected to return a JSON string, so the result is decoded twice.
                    web.evaluateJavascript(source, value -> {
                        if (done[0] || epoch != generation[0] || !current.equals(web.getUrl())) return;
                        final JSONArray choices;
                        final JSObject payload;
                        try {
                            // The first decode must give a string of at most 100000 characters,
                            // which is then parsed as an object. Null, numbers and objects all
                            // reach the catch.
                            Object parsed = new JSONTokener(value).nextValue();
                            if (!(parsed instanceof String) || ((String) parsed).length() > 100000) throw new Exception();
                            payload = new JSObject((String) parsed);
                            choices = payload.optJSONArray("choices");
                        } catch (Exception ignored) {
                            status.setText("Geen bruikbare productgegevens gevonden.");
                            capture.setEnabled(true);
                            return;
                        }
                        // The page asks for one of several products or variants first.
                        if ("SELECTION_REQUIRED".equals(payload.optString("code")) && choices != null
                                && choices.length() > 0 && choices.length() <= 40) {
                            // The picker only opens for 1 to 40 choices whose keys match the
                            // pattern and whose labels are at most 500 characters. Any bad entry
                            // sends the whole list to the catch.
                            try {
                                String[] labels = new String[choices.length()];
                                String[] keys = new String[choices.length()];
                                for (int i = 0; i < choices.length(); i++) {
                                    JSONObject item = choices.getJSONObject(i);
                                    keys[i] = item.getString("key"); labels[i] = item.getString("label");
                                    if (!keys[i].matches("(s:)?[0-9]+:[a-f0-9]+") || labels[i].length() > 500) throw new Exception();
                                }
                                status.setText("Selecteer één product of uitvoering.");
                                // Index of the row chosen in the picker, -1 until the user picks
                                // one. The positive button is disabled after `show`, because
                                // getButton gives no button before then; picking a row enables it.
                                final int[] selected = { -1 };
                                final AlertDialog picker = new AlertDialog.Builder(getActivity())
                                        .setTitle("Kies één product")
                                        .setSingleChoiceItems(labels, -1, (pickerDialog, which) -> {
                                            selected[0] = which; ((AlertDialog) pickerDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                        })
                                        .setNegativeButton("Annuleren", (__, ___) -> {})
                                        .setPositiveButton("Overnemen", (__, ___) -> {
                                            // Before reading with the chosen key, this checks that
                                            // the call is unsettled and that the page is the same
                                            // one the choices came from.
                                            if (!done[0] && epoch == generation[0] && current.equals(web.getUrl()) && selected[0] >= 0) read(keys[selected[0]]);
                                        }).create();
                                // Dismissal also follows the positive button. When a row was
                                // chosen, the button is left disabled because the new read handles
                                // it. Capture comes back only on the usable page the choices came
                                // from, not after it failed or started loading another.
                                picker.setOnDismissListener(__ -> { if (!done[0] && selected[0] < 0 && !failed[0] && epoch == generation[0]) capture.setEnabled(true); });
                                picker.setOnCancelListener(__ -> { if (!done[0] && !failed[0] && epoch == generation[0]) capture.setEnabled(true); });
                                picker.show();
                                picker.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                // Replacing the negative click after `show` overrides the
                                // builder's handler, so the button can dismiss and also re-enable
                                // capture on a usable page.
                                picker.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(__ -> { picker.dismiss(); if (!done[0] && !failed[0] && epoch == generation[0]) capture.setEnabled(true); });
                                return;
                            } catch (Exception ignored) {
                                status.setText("Geen bruikbare productgegevens gevonden.");
                                capture.setEnabled(true);
                                return;
                            }
                        }
                        try {
                            // A script-reported error is shown to the user as is, and capture
                            // stays available for another try.
                            if (payload.has("error")) { status.setText(payload.optString("error")); capture.setEnabled(true); return; }
                            JSONArray products = payload.optJSONArray("producten");
                            // Exactly one product is required; zero or several count as unusable
                            // data.
                            if (products == null || products.length() != 1) throw new Exception();
                            String selectedUrl = products.getJSONObject(0).optString("link", "");
                            // After a variant choice whose link is another allowed page, that page
                            // is loaded instead of resolving. The load bumps the generation and
                            // disables capture, so the user captures again on the new page.
                            if (choice != null && !selectedUrl.equals(current) && allowed(selectedUrl, original)) {
                                status.setText("Gekozen uitvoering laden…");
                                web.loadUrl(selectedUrl);
                                return;
                            }
                            JSObject result = new JSObject(); result.put("payload", payload);
                            // `done` is set before resolving and dismissing, so the dismiss
                            // listener does not also resolve the call as cancelled.
                            result.put("url", current); done[0] = true;
                            call.resolve(result); dialog.dismiss();
                        } catch (Exception ignored) {
                            status.setText("Geen bruikbare productgegevens gevonden.");
                            capture.setEnabled(true);
                        }
                    });
                }
            };
            capture.setOnClickListener(__ -> reader.read(null));
            cancel.setOnClickListener(__ -> dialog.dismiss());

            root.addView(address);
            // Full width with zero height and weight 1 lets the WebView take all the space left
            // over.
            root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(status);
            root.addView(actions);
            dialog.setContentView(root);
            // Closing without a captured product resolves the call as cancelled.
            dialog.setOnDismissListener(__ -> {
                if (!done[0]) {
                    done[0] = true; JSObject result = new JSObject();
                    result.put("cancelled", true); call.resolve(result);
                }
                // Clearing `active` lets a new session start; the WebView is stopped and detached
                // before it is destroyed.
                active = null; web.stopLoading(); root.removeView(web); web.destroy();
            });
            dialog.show();
            Window window = dialog.getWindow();
            // The window is made full screen after `show`.
            if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The root is padded for system bars and cutouts, and the bottom uses whichever is
            // larger of the bars and the keyboard. Example: bars 48, keyboard 800 gives a bottom
            // padding of 800.
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                return WindowInsetsCompat.CONSUMED;
            });
            ViewCompat.requestApplyInsets(root);
            // Loading starts last, after the client is set, so the first page start is seen by the
            // client.
            web.loadUrl(url);
        });
    }

    /**
     * Automatic capture: settles the call through `AutomaticCapture.finish`, either resolving with
     * payload and url or rejecting with a message.
     */
    @PluginMethod
    public void capture(PluginCall call) {
        String url = call.getString("url", "");
        String original = host(url);
        if (original.isEmpty()) { call.reject("Gebruik een openbare HTTPS-productlink."); return; }
        getActivity().runOnUiThread(() -> {
            if (active != null || automatic != null) { call.reject("Productbrowser is al bezig."); return; }
            try {
                // captureScript runs before the constructor, so a failure there leaves `automatic`
                // null and rejects directly. A failure inside `start` goes through `finish`, which
                // cleans up.
                automatic = new AutomaticCapture(call, url, original, captureScript());
                automatic.start();
            } catch (Exception ignored) {
                if (automatic != null) automatic.finish(null, "Productbrowser kon niet starten.");
                else call.reject("Productbrowser kon niet starten.");
            }
        });
    }

    /**
     * Always resolves its own call. A running automatic session is stopped, and its pending call
     * is rejected.
     */
    @PluginMethod
    public void cancelCapture(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (automatic != null) automatic.finish(null, "Ophalen geannuleerd.");
            call.resolve();
        });
    }

    /**
     * Pausing the activity ends an automatic capture; a manual dialog stays open.
     */
    @Override
    protected void handleOnPause() {
        getActivity().runOnUiThread(() -> {
            if (automatic != null) automatic.finish(null, "Ophalen gestopt omdat de app niet actief is.");
        });
        super.handleOnPause();
    }

    /**
     * One invisible capture attempt. `done` makes finishing happen once, `generation` counts page
     * starts, `reads` counts script runs on the current page, and `cookieAttempted` records
     * whether the script has already handled a cookie prompt.
     */
    private final class AutomaticCapture {
        private final PluginCall call;
        private final String url;
        private final String original;
        private final String script;
        private WebView web;
        private boolean done = false;
        private boolean cookieAttempted = false;
        private int generation = 0;
        private int reads = 0;
        /**
         * Overall limit, started in `start` and removed in `finish`.
         */
        private final Runnable timeout = () -> finish(null, "Productpagina laden duurde te lang. Open de pagina handmatig.");

        AutomaticCapture(PluginCall call, String url, String original, String script) {
            this.call = call; this.url = url; this.original = original; this.script = script;
        }

        void start() {
            web = new WebView(getActivity());
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setGeolocationEnabled(false);
            settings.setSafeBrowsingEnabled(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            // The view is transparent, cannot be focused or tapped, and is hidden from
            // accessibility. It is added at index 0 of the content view, so it sits behind the
            // app's own views.
            web.setAlpha(0f); web.setFocusable(false); web.setClickable(false);
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            web.setWebChromeClient(new WebChromeClient() {
                // Page permission and location prompts are always denied.
                @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
                @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, false, false);
                }
            });
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (!request.isForMainFrame()) return false;
                    // Any other host, or a main-frame request that is not GET, such as a form
                    // post, ends the session instead of just being blocked.
                    if (allowed(request.getUrl().toString(), original) && request.getMethod().equals("GET")) return false;
                    finish(null, "Productpagina verwijst naar een andere website. Open deze handmatig.");
                    return true;
                }
                @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                    if (done) return;
                    // A new page resets the read budget and invalidates reads still scheduled for
                    // the previous page.
                    generation++; reads = 0;
                    if (!allowed(pageUrl, original)) finish(null, "Externe pagina niet geopend.");
                }
                @Override public void onPageFinished(WebView view, String pageUrl) {
                    if (done || !allowed(pageUrl, original)) return;
                    int epoch = generation;
                    // A read has already run for this page; schedule no further one.
                    if (reads > 0) return;
                    // The first read comes one second after the page finishes and is tied to this
                    // page's generation.
                    handler.postDelayed(() -> read(epoch), 1000);
                }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                    if (request.isForMainFrame()) finish(null, "Website geeft HTTP " + error.getStatusCode() + ". Geen automatische nieuwe poging.");
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) finish(null, "Productpagina niet bereikbaar.");
                }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler errorHandler, SslError error) {
                    errorHandler.cancel(); finish(null, "Ongeldig beveiligingscertificaat.");
                }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    finish(null, "Productbrowser is gestopt."); return true;
                }
            });
            ViewGroup root = getActivity().findViewById(android.R.id.content);
            root.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            handler.postDelayed(timeout, 20000);
            web.loadUrl(url);
        }

        /**
         * Runs the script on the current page. It ends the session on success, on a final error or
         * after three reads; otherwise it schedules another read.
         */
        void read(int epoch) {
            if (done || epoch != generation || web == null) return;
            String current = web.getUrl();
            if (!allowed(current, original)) { finish(null, "Geen geldige productpagina."); return; }
            // At most three reads per page.
            if (++reads > 3) return;
            String source = script.trim();
            if (!source.endsWith("})()")) { finish(null, "Productbrowser is niet beschikbaar."); return; }
            // The final "()" becomes "(null,true,false)" on the first run. After a handled cookie
            // prompt it becomes "(null,true,true)".
            source = source.substring(0, source.length() - 2) + "(null,true," + cookieAttempted + ")";
            web.evaluateJavascript(source, value -> {
                if (done || epoch != generation || web == null || !current.equals(web.getUrl())) return;
                try {
                    Object parsed = new JSONTokener(value).nextValue();
                    if (!(parsed instanceof String) || ((String) parsed).length() > 100000) throw new Exception();
                    JSObject payload = new JSObject((String) parsed);
                    // The cookie result is accepted once and causes a re-read after 900 ms. That
                    // read still counts toward the limit of three.
                    if ("COOKIE_HANDLED".equals(payload.optString("code")) && !cookieAttempted) {
                        cookieAttempted = true;
                        handler.postDelayed(() -> read(epoch), 900);
                        return;
                    }
                    if (payload.has("error")) {
                        String message = payload.optString("error");
                        // Interaction and selection errors are final. Other errors are retried
                        // every 1200 ms: reads start at 1 s, then about 2.2 s and 3.4 s, and the
                        // third error ends the session.
                        if ("INTERACTION_REQUIRED".equals(payload.optString("code"))
                                || "SELECTION_REQUIRED".equals(payload.optString("code")) || reads >= 3) {
                            finish(null, message);
                        } else {
                            // Briefly retry, but never indefinitely on a persistent page.
                            handler.postDelayed(() -> read(epoch), 1200);
                        }
                        return;
                    }
                    if (payload.optJSONArray("producten") == null || payload.optJSONArray("producten").length() != 1) throw new Exception();
                    JSObject result = new JSObject(); result.put("payload", payload); result.put("url", current);
                    finish(result, null);
                } catch (Exception ignored) {
                    // Unusable data follows the same rule: another read after 1200 ms, until three
                    // reads have been used.
                    if (reads >= 3) finish(null, "Geen bruikbare productgegevens gevonden. Open de pagina handmatig.");
                    else handler.postDelayed(() -> read(epoch), 1200);
                }
            });
        }

        /**
         * Settles once. `automatic` is cleared at once, so a new session can start. The WebView
         * teardown is posted as a later main-thread message instead of running inside the WebView
         * callback that may have called `finish`.
         */
        void finish(JSObject result, String error) {
            if (done) return;
            done = true; handler.removeCallbacks(timeout);
            WebView dying = web; web = null; automatic = null;
            if (dying != null) handler.post(() -> {
                if (dying.getParent() instanceof ViewGroup) ((ViewGroup) dying.getParent()).removeView(dying);
                dying.stopLoading(); dying.destroy();
            });
            // An error rejects with that message; otherwise the result resolves the call.
            if (error != null) call.reject(error); else call.resolve(result);
        }
    }
}
