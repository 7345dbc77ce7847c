/*
 * Checks for a newer release. fetch reads an address from preferences and downloads JSON on a
 * thread named "update-check". It compares the JSON's versionCode with the installed package's and
 * posts the outcome to the UI thread. A newer release gets a dialog whose download button opens
 * the JSON's url with ACTION_VIEW. A silent check shows nothing else, while a manual one toasts
 * either "up to date" or the failure. Posted UI work is skipped once the activity is finishing.
 */
package com.example.fireworkjumptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

/** 检查更新：读取 update_url 处的版本说明 JSON，与已安装的 versionCode 比较。 */
public class UpdateChecker {
    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /** Manual check: every outcome is shown. */
    public void check() { fetch(false); }

    /** Start-up check: only a newer version is shown. */
    public void checkSilently() { fetch(true); }

    private void fetch(final boolean silent) {
        // The "update_url" setting in the "settings" preferences overrides the built-in address.
        final String address = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE)
                .getString("update_url", activity.getString(R.string.update_url));
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Any failure here lands in the catch below: network errors, a non-200 reply,
                    // bad JSON, or a missing versionCode.
                    final JSONObject release = new JSONObject(download(address));
                    final PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // An equal versionCode counts as not newer.
                    final boolean newer = release.getInt("versionCode") > installed.versionCode;
                    show(new Runnable() { @Override public void run() {
                        if (newer) offer(release);
                        else if (!silent) toast("已是最新版本 " + installed.versionName);
                    } });
                } catch (final Exception e) {
                    // A failed silent check is dropped without a message.
                    if (!silent) show(new Runnable() { @Override public void run() { toast("检查更新失败：" + e.getMessage()); } });
                }
            }
        }, "update-check").start();
    }

    private static String download(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // The timeouts bound how long a check can hang: 3 s to connect and 5 s per read.
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        try {
            // A non-200 reply becomes an IOException, which the caller shows as, for example,
            // "检查更新失败：HTTP 404".
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on both success and failure, releasing the connection.
            c.disconnect();
        }
    }

    private void show(final Runnable r) {
        // isFinishing is checked when the Runnable runs on the UI thread, because the activity may
        // have finished while the download was in progress.
        activity.runOnUiThread(new Runnable() { @Override public void run() { if (!activity.isFinishing()) r.run(); } });
    }

    private void offer(final JSONObject release) {
        // Fields missing from the JSON read as empty strings.
        final String url = release.optString("url");
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + release.optString("versionName"))
                .setMessage(release.optString("notes"))
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
}
