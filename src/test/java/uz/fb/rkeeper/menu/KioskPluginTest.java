/*
 * Robolectric tests drive the Kiosk plugin through the same bridge message a Capacitor page would
 * post, then read the reply from the WebView's last evaluated script. Each test builds a fresh
 * MainActivity after resetting the static kioskDisabled flag. The exit test sets that flag, and it
 * would otherwise leak into later tests. The checks cover lock task on start, exit, network and
 * app info replies, and APK installation against a local HTTP server.
 */
package uz.fb.rkeeper.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KioskPluginTest {

    private MainActivity activity;

    @Before
    public void start() {
        // A WebView package with a version name is registered before the activity is built, so the
        // bridge's WebView setup finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity.kioskDisabled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Shows whether startLockTask or its reversal actually took effect.
     */
    private int lockTaskState() {
        return activity.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    /** Вызов, как из JS Capacitor. */
    private String call(String id, String method, String options) throws Exception {
        // The id becomes the callbackId, which is how the matching reply is picked out of the
        // evaluated scripts.
        var webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
            + id + "\",\"pluginId\":\"Kiosk\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Replies may come after background work, so the loop idles the main looper and polls up
        // to 1000 times, 10 ms apart, about ten seconds in all.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            Thread.sleep(10);
        }
        // The method name in the error shows which call got no reply.
        throw new AssertionError(method);
    }

    @Test
    public void startRegistersKioskAndEntersLockTask() {
        assertNotNull(activity.getBridge().getPlugin("Kiosk"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
    }

    @Test
    public void exitLeavesLockTaskForGood() throws Exception {
        // Exit must resolve, finish the activity, leave lock task and set the flag; the newly
        // built activity then stays unlocked, proving onResume honours the flag.
        assertTrue(call("1", "exit", "{}").contains("\"success\":true"));
        assertTrue(activity.isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertTrue(MainActivity.kioskDisabled);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
    }

    @Test
    public void networkAnswersIpv4AddressAndPrefix() throws Exception {
        // With no link properties on the active network, the reply carries empty data.
        assertTrue(call("1", "network", "{}").contains("\"data\":{}"));
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        lp.addLinkAddress(new LinkAddress("fe80::1/64"));
        lp.addLinkAddress(new LinkAddress("10.1.2.3/16"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        assertTrue(call("2", "network", "{}").contains("\"data\":{\"ip\":\"10.1.2.3\",\"prefix\":16}"));
    }

    @Test
    public void appInfoAnswersVersionAndAndroidId() throws Exception {
        // The ANDROID_ID set here must come back as hw, next to the version name and code.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertTrue(call("1", "appInfo", "{}").contains("\"data\":{\"version\":\"1.0\",\"code\":1,\"hw\":\"a1b2c3\"}"));
    }

    @Test
    public void installApkWithoutUrlOrPermission() throws Exception {
        // Without a url the call is rejected; with a url but no install permission the reply asks
        // for permission and this package's unknown-sources settings screen is opened.
        assertTrue(call("1", "installApk", "{}").contains("нет адреса APK"));
        assertTrue(call("2", "installApk", "{\"url\":\"u\"}").contains("{\"needPermission\":true}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:uz.fb.rkeeper.menu", settings.getDataString());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
    }

    @Test
    public void installApkDownloadsAndOpensInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4};
        // Port 0 lets the system choose a free port, read back when building the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.apk", x -> {
            x.sendResponseHeaders(200, apk.length);
            x.getResponseBody().write(apk);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Granting install permission lets installApk go on to the download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            assertTrue(call("1", "installApk", "{\"url\":\"" + url + "a.apk\"}").contains("\"success\":true"));
            // The body is saved byte for byte as update.apk in the cache dir, then opened through
            // the app's FileProvider with the APK MIME type.
            assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("uz.fb.rkeeper.menu.fileprovider", install.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // No handler serves b.apk, so the server's 404 must come back as an error naming the
            // HTTP status.
            assertTrue(call("2", "installApk", "{\"url\":\"" + url + "b.apk\"}").contains("не удалось скачать обновление: HTTP 404"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
