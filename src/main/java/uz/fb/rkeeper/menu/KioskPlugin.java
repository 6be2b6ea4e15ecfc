/*
 * Bridges web code in a Capacitor app to native kiosk functions: leaving kiosk mode, reading the
 * device's IPv4 address, reading the app version and ANDROID_ID, and downloading and launching an
 * update APK. Every path that leaves the app's screen first sets the shared static
 * MainActivity.kioskDisabled flag and then calls stopLockTask on the UI thread. The two info calls
 * swallow errors and resolve with whatever keys they managed to fill, so callers should expect
 * missing keys rather than a rejection. installApk either sends the user to the permission
 * settings or downloads on a worker thread and passes the file to the system installer through a
 * FileProvider URI.
 */
package uz.fb.rkeeper.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;

@CapacitorPlugin(name = "Kiosk")
public class KioskPlugin extends Plugin {

    /**
     * Полный выход из киоска: снимаем Lock Task,
     * потом закрываем приложение.
     */
    @PluginMethod
    public void exit(PluginCall call) {
        final Activity a = getActivity();
        // call.resolve comes before finishAndRemoveTask, so the result is sent while the activity
        // still exists.
        a.runOnUiThread(() -> {
            MainActivity.kioskDisabled = true;
            // Any exception from stopLockTask is ignored so the exit still goes ahead.
            try { a.stopLockTask(); } catch (Exception ignore) {}
            call.resolve();
            a.finishAndRemoveTask();
        });
    }

    /** IP-адрес и длина префикса подсети активного интерфейса. */
    @PluginMethod
    public void network(PluginCall call) {
        JSObject r = new JSObject();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            if (lp != null) {
                for (LinkAddress la : lp.getLinkAddresses()) {
                    if (la.getAddress() instanceof Inet4Address
                        && !la.getAddress().isLoopbackAddress()) {
                        r.put("ip", la.getAddress().getHostAddress());
                        r.put("prefix", la.getPrefixLength());
                        break;
                    }
                }
            }
        } catch (Exception ignore) {}
        call.resolve(r);
    }

    /** Версия приложения и ANDROID_ID устройства. */
    @PluginMethod
    public void appInfo(PluginCall call) {
        JSObject r = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            r.put("version", pi.versionName);
            // getLongVersionCode is used on API 28 and later, and the int versionCode is used
            // below that.
            r.put("code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception ignore) {}
        // A separate try keeps a failed version lookup and a failed ANDROID_ID lookup from
        // dropping each other's keys.
        try {
            // ANDROID_ID — стабильный, не требует спец. разрешений
            r.put("hw", Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception ignore) {}
        call.resolve(r);
    }

    /**
     * Скачать и установить APK обновления.
     * На Android 8+ без разрешения «установка неизвестных источников»
     * вместо этого открываются настройки этого разрешения.
     */
    @PluginMethod
    public void installApk(PluginCall call) {
        final String url = call.getString("url");
        if (url == null) { call.reject("нет адреса APK"); return; }
        final Activity a = getActivity();
        // On API 26 and later, missing install permission stops the download entirely. The call
        // resolves with needPermission true instead of rejecting, so the caller must call again
        // once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            a.runOnUiThread(() -> {
                MainActivity.kioskDisabled = true;
                try { a.stopLockTask(); } catch (Exception ignore) {}
                a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + a.getPackageName())));
                JSObject r = new JSObject(); r.put("needPermission", true);
                call.resolve(r);
            });
            return;
        }
        // The network I/O runs on a worker thread, and only the installer launch goes back to the
        // UI thread.
        new Thread(() -> {
            try {
                // The file name is fixed, so each download overwrites the previous update.apk in
                // the cache directory.
                File f = new File(getContext().getCacheDir(), "update.apk");
                HttpURLConnection c =
                    (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                // Any status other than 200 ends in a rejection whose message includes the HTTP
                // status.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    c.disconnect();
                    throw new Exception("HTTP " + c.getResponseCode());
                }
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(f)) {
                    // The body is copied in 64 KiB chunks until read returns no bytes, and
                    // try-with-resources closes both streams.
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                // The authority must match a provider registered as the package name plus
                // ".fileprovider".
                Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", f);
                a.runOnUiThread(() -> {
                    MainActivity.kioskDisabled = true;
                    try { a.stopLockTask(); } catch (Exception ignore) {}
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri,
                        "application/vnd.android.package-archive");
                    // The read-URI grant lets the installer open the content URI.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    a.startActivity(i);
                    // The call resolves once the installer has been started, not after the install
                    // finishes.
                    call.resolve();
                });
            } catch (Exception e) {
                call.reject("не удалось скачать обновление: " + e.getMessage());
            }
        }).start();
    }
}
