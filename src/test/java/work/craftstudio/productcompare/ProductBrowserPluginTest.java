/*
 * Drives ProductBrowserPlugin end to end under Robolectric. Each test posts the JSON message the
 * web app would send over the bridge's androidBridge interface. It then plays the page by firing
 * WebViewClient callbacks and answering the capture script's evaluate callback. The run helper
 * advances the fake clock, drains every looper and records each reply the bridge pushes through
 * window.Capacitor.fromNative in answers, keyed by callback id. resolved and rejected read those
 * replies after one more drain. The manual open flow is inspected through the dialog's view tree,
 * and the hidden capture flow through the activity's first content child.
 */
package work.craftstudio.productcompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs ProductBrowser's jobs as the web app starts them, through the bridge's `androidBridge`
 * interface, and reads the answers that the bridge sends its WebView. The tests play the product
 * page: they call the WebViewClient's callbacks and answer the capture script's evaluation.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductBrowserPluginTest {
    private static final String PAGE = "https://www.shop.example.com/p/1";
    /**
     * The product the fake page returns; its link equals PAGE, so String.replace on PAGE also
     * changes the link.
     */
    private static final String PRODUCT = "{\"producten\":[{\"naam\":\"Lamp\",\"prijs\":19.99,\"valuta\":\"EUR\",\"link\":\"" + PAGE + "\"}]}";

    private ActivityController<MainActivity> controller;
    /**
     * Bridge replies by callback id; a missing id means the call is still pending, which is what
     * assertNull(answers.get(id)) checks.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * Source of callback ids, so ids run 1, 2, 3 within a test; JUnit makes a new instance per
     * test, so it restarts at zero.
     */
    private int calls;

    @Before
    public void start() {
        // setup() creates, starts and resumes the activity and makes it visible, so the bridge and
        // its WebView exist before any post.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts what `Capacitor.Plugins.ProductBrowser[method]({url})` sends and returns its callback id. */
    private String post(String method, String url) throws Exception {
        String id = String.valueOf(++calls);
        // The handler is the JavaScript interface the bridge registered on its WebView under
        // androidBridge, the object the page's script calls.
        MessageHandler bridge = (MessageHandler) shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Mirrors the web app's call shape, with an options object carrying url even for
        // cancelCapture, which gets an empty string.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "ProductBrowser")
                .put("methodName", method).put("options", new JSONObject().put("url", url)).toString());
        // Draining at once lets the plugin show its dialog or attach its hidden WebView before the
        // caller looks for them.
        run(0);
        return id;
    }

    /** Lets the time pass, runs what is due and keeps each answer that the bridge sends the web app. */
    private void run(long millis) throws Exception {
        // Advancing the fake clock first makes delayed tasks due, such as the capture's 1000 ms
        // wait before its first read.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Background loopers are drained before the main one, so work they post to the main thread
        // is already queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowWebView bridge = shadowOf(controller.get().getBridge().getWebView());
        // Tasks run one at a time because the shadow keeps only the last evaluated script; reading
        // it after each task catches every reply, even when several arrive in one drain.
        while (!main.isIdle()) {
            main.runOneTask();
            String script = bridge.getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                // The prefix window.Capacitor.fromNative( is 28 characters, so substring(28,
                // length - 1) leaves only the JSON argument without the closing parenthesis.
                JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                // After a task that evaluated nothing, the same script is read again and its reply
                // is stored again unchanged.
                answers.put(answer.getString("callbackId"), answer);
            }
        }
    }

    private JSONObject resolved(String id) throws Exception {
        run(0);
        assertTrue(String.valueOf(answers.get(id)), answers.get(id).getBoolean("success"));
        // optJSONObject gives null when the reply carries no data, as cancelCapture's replies may.
        return answers.get(id).optJSONObject("data");
    }

    private String rejected(String id) throws Exception {
        run(0);
        assertFalse(String.valueOf(answers.get(id)), answers.get(id).getBoolean("success"));
        // Rejections carry the plugin's user message under error.message.
        return answers.get(id).getJSONObject("error").getString("message");
    }

    /** Answers the script's last evaluation with `result`, the JSON that the script returns as a string. */
    private void answer(WebView web, String result) throws Exception {
        // JSONObject.quote turns the result into a JSON string literal, the form a real
        // evaluateJavascript callback receives when a script returns a string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(result));
        run(0);
    }

    private static void load(WebView web, String url) {
        // Robolectric's WebView does not load pages, so onPageStarted and then onPageFinished for
        // the same URL stand in for a full load.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static WebResourceRequest request(String url, String method) {
        // A main-frame request that is neither a redirect nor a gesture; only the URL and method
        // vary between checks.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The manual dialog's views: address, WebView, status, then the row of "Sluiten" and "Product overnemen". */
    private static ViewGroup dialogRoot() {
        // The dialog's layout is the first child of its content frame, so these indexes break if
        // the plugin wraps or reorders its views.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Button button(ViewGroup root, int index) {
        // Child 3 is the button row; index 0 closes and index 1 takes the product.
        return (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(index);
    }

    private WebView hiddenWebView() {
        // The capture WebView is expected at index 0 of the activity's content frame.
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openShowsThePageAndResolvesTheProductTaken() throws Exception {
        String id = post("open", PAGE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup root = dialogRoot();
        WebView web = (WebView) root.getChildAt(1);
        assertTrue(dialog.isShowing());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("Sluiten", button(root, 0).getText().toString());
        assertEquals("Product overnemen", button(root, 1).getText().toString());
        // Taking the product stays disabled until the page has finished loading.
        assertFalse(button(root, 1).isEnabled());
        load(web, PAGE);
        assertTrue(button(root, 1).isEnabled());

        button(root, 1).performClick();
        try (InputStream script = controller.get().getAssets().open("product-capture.js")) {
            // The click must evaluate the bundled product-capture.js exactly, after trimming, with
            // no arguments appended, unlike the variant and capture reads below.
            assertEquals(new String(script.readAllBytes(), StandardCharsets.UTF_8).trim(), shadowOf(web).getLastEvaluatedJavascript());
        }
        answer(web, PRODUCT);
        JSONObject data = resolved(id);
        assertEquals(PAGE, data.getString("url"));
        assertEquals("Lamp", data.getJSONObject("payload").getJSONArray("producten").getJSONObject(0).getString("naam"));
        // A resolved product also closes the dialog and destroys its WebView.
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void openPicksAVariantShowsScriptErrorsAndResolvesCancelledOnClose() throws Exception {
        String id = post("open", PAGE);
        ViewGroup root = dialogRoot();
        WebView web = (WebView) root.getChildAt(1);
        load(web, PAGE);
        button(root, 1).performClick();
        // SELECTION_REQUIRED with choices opens a single-choice picker whose confirm button stays
        // disabled until an item is checked; picking item 1 reruns the script with that choice's
        // key as its argument.
        answer(web, "{\"code\":\"SELECTION_REQUIRED\",\"error\":\"Kies.\",\"choices\":[{\"key\":\"0:a1\",\"label\":\"Rood\"},{\"key\":\"1:b2\",\"label\":\"Blauw\"}]}");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        shadowOf(picker).clickOnItem(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("})(\"1:b2\")"));

        String variant = "https://shop.example.com/p/1?kleur=blauw";
        // A product whose link differs from the shown page is not resolved: the dialog loads that
        // link instead and the open call stays pending.
        answer(web, PRODUCT.replace(PAGE, variant));
        assertEquals(variant, shadowOf(web).getLastLoadedUrl());
        assertNull(answers.get(id));
        load(web, variant);
        button(root, 1).performClick();
        // A script error goes to the status text, and the take-over button is enabled again for
        // another try.
        answer(web, "{\"error\":\"Geen prijs gevonden.\"}");
        assertEquals("Geen prijs gevonden.", ((TextView) root.getChildAt(2)).getText().toString());
        assertTrue(button(root, 1).isEnabled());

        button(root, 0).performClick();
        // Closing the dialog resolves rather than rejects, with cancelled set to true.
        assertTrue(resolved(id).getBoolean("cancelled"));
    }

    @Test
    public void onlyPublicHttpsPagesOpenAndNavigationStaysOnTheStartingHost() throws Exception {
        // Covers plain http, a port other than 443, user info, hosts ending in .local, .internal
        // and .localhost, and hosts under appmaker.example; each must be refused with the same
        // message.
        for (String url : new String[] { "http://shop.example.com/p", "https://shop.example.com:8443/p",
                "https://user@shop.example.com/p", "https://printer.local/p", "https://db.internal/p",
                "https://app.localhost/p", "https://appmaker.example/p", "https://shop.appmaker.example/p" }) {
            assertEquals(url, "Gebruik een openbare HTTPS-productlink.", rejected(post("open", url)));
        }
        // An explicit :443 is accepted, unlike :8443 above.
        String id = post("open", "https://www.marktplaats.nl:443/a/1");
        ViewGroup root = dialogRoot();
        WebView web = (WebView) root.getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the request: the link subdomain and the bare domain pass,
        // while another subdomain is blocked and reported in the status text.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://link.marktplaats.nl/x", "GET")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://marktplaats.nl/a/2", "GET")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://shop.marktplaats.nl/a/3", "GET")));
        assertEquals("Externe pagina niet geopend. Blijf op de productwebsite.", ((TextView) root.getChildAt(2)).getText().toString());

        // While the dialog is open, a second open and a capture are refused with different
        // messages, and the first call stays pending.
        assertEquals("Productbrowser is al geopend.", rejected(post("open", PAGE)));
        assertEquals("Productbrowser is al bezig.", rejected(post("capture", PAGE)));
        assertNull(answers.get(id));
    }

    @Test
    public void captureReadsTheHiddenPageHandlesACookiePromptOnceAndResolves() throws Exception {
        String id = post("capture", PAGE);
        WebView web = hiddenWebView();
        // The capture WebView is attached to the activity but fully transparent.
        assertEquals(0f, web.getAlpha(), 0f);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        load(web, PAGE);
        // The first read waits 1000 ms after the load: nothing is evaluated at 999 ms, and at 1000
        // ms the script runs with arguments ending in false.
        run(999);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        run(1);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("})(null,true,false)"));
        answer(web, "{\"code\":\"COOKIE_HANDLED\"}");
        // After COOKIE_HANDLED the next read, 900 ms later, passes true as its last argument.
        run(900);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("})(null,true,true)"));

        answer(web, PRODUCT);
        JSONObject data = resolved(id);
        assertEquals(PAGE, data.getString("url"));
        assertEquals(1, data.getJSONObject("payload").getJSONArray("producten").length());
        // Success detaches the hidden WebView from its parent and destroys it.
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void captureRetriesAnErrorUntilThreeReadsButStopsAtInteractionRequired() throws Exception {
        String id = post("capture", PAGE);
        WebView web = hiddenWebView();
        load(web, PAGE);
        run(1000);
        ValueCallback<String> read = null;
        // Each read uses a new evaluate callback; an error answer schedules another read within
        // 1200 ms until the third, which rejects with the script's error text.
        for (int reads = 0; reads < 3; reads++) {
            assertNull(answers.get(id));
            assertNotSame(read, read = shadowOf(web).getLastEvaluatedJavascriptCallback());
            answer(web, "{\"error\":\"Nog geen prijs.\"}");
            run(1200);
        }
        assertEquals("Nog geen prijs.", rejected(id));
        // No fourth read is evaluated after the rejection.
        assertSame(read, shadowOf(web).getLastEvaluatedJavascriptCallback());

        id = post("capture", PAGE);
        web = hiddenWebView();
        load(web, PAGE);
        run(1000);
        // INTERACTION_REQUIRED rejects on the first read, with no retry.
        answer(web, "{\"code\":\"INTERACTION_REQUIRED\",\"error\":\"Open de pagina zelf.\"}");
        assertEquals("Open de pagina zelf.", rejected(id));
    }

    @Test
    public void captureRejectsOtherHostsFormPostsLoadErrorsAndTheTimeout() throws Exception {
        String id = post("capture", PAGE);
        // Navigating to another host or posting a form to the same page is blocked and rejects the
        // capture with the same message.
        assertTrue(shadowOf(hiddenWebView()).getWebViewClient().shouldOverrideUrlLoading(hiddenWebView(), request("https://other.example.org/", "GET")));
        assertEquals("Productpagina verwijst naar een andere website. Open deze handmatig.", rejected(id));
        id = post("capture", PAGE);
        assertTrue(shadowOf(hiddenWebView()).getWebViewClient().shouldOverrideUrlLoading(hiddenWebView(), request(PAGE, "POST")));
        assertEquals("Productpagina verwijst naar een andere website. Open deze handmatig.", rejected(id));
        id = post("capture", PAGE);
        // An HTTP error rejects with its status code, 403 here, and the message says no retry
        // follows.
        shadowOf(hiddenWebView()).getWebViewClient().onReceivedHttpError(hiddenWebView(), request(PAGE, "GET"),
                new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null));
        assertEquals("Website geeft HTTP 403. Geen automatische nieuwe poging.", rejected(id));
        id = post("capture", PAGE);
        // A certificate error rejects the capture; an empty handler and a null SslError are enough
        // to make the call.
        shadowOf(hiddenWebView()).getWebViewClient().onReceivedSslError(hiddenWebView(), new SslErrorHandler() {}, null);
        assertEquals("Ongeldig beveiligingscertificaat.", rejected(id));
        id = post("capture", PAGE);
        shadowOf(hiddenWebView()).getWebViewClient().onReceivedError(hiddenWebView(), request(PAGE, "GET"), null);
        assertEquals("Productpagina niet bereikbaar.", rejected(id));
        id = post("capture", PAGE);
        // With no page callbacks at all, 20 seconds is enough for the load timeout to reject.
        run(20000);
        assertEquals("Productpagina laden duurde te lang. Open de pagina handmatig.", rejected(id));
    }

    @Test
    public void cancelCaptureEndsARunningCaptureAndAlwaysResolves() throws Exception {
        String capture = post("capture", PAGE);
        WebView web = hiddenWebView();
        // cancelCapture gets a url option only because post always sends one; here it is empty.
        String cancel = post("cancelCapture", "");
        // The running capture rejects with a cancel message while cancelCapture itself resolves,
        // and a second cancelCapture with nothing running also resolves.
        assertEquals("Ophalen geannuleerd.", rejected(capture));
        resolved(cancel);
        assertTrue(shadowOf(web).wasDestroyCalled());
        resolved(post("cancelCapture", ""));
    }

    @Test
    public void pausingEndsACaptureButKeepsTheDialogOpen() throws Exception {
        String capture = post("capture", PAGE);
        // Pausing the activity rejects a running capture.
        controller.pause();
        assertEquals("Ophalen gestopt omdat de app niet actief is.", rejected(capture));
        controller.resume();
        String open = post("open", PAGE);
        // Pausing with the manual dialog open neither closes it nor answers the open call.
        controller.pause();
        run(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(answers.get(open));
    }
}
