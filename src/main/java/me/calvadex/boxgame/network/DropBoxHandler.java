/*
 * Offers an update and installs it. gui shows a yes/no dialog with the installed and the latest
 * version, and yes starts a thread named Update that runs download. download copies
 * <host>/<version>.apk into the external cache folder, shows a toast, then hands an installer
 * intent for that file to Utils.run; any failure ends in the error toast instead.
 */
package me.calvadex.boxgame.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.util.Utils;

/**
 * The AutoUpdater. A version's package file is <host>/<version>.apk (e.g. bxgm_0.1.3.apk,
 * egg_0.2.apk); the host is a setting, the system property boxgame.update.host (e.g.
 * http://localhost:8000). Without it every download fails.
 */
public class DropBoxHandler {
    public static void gui(String installed, final String latest) {
        new AlertDialog.Builder(Utils.getMain())
                .setTitle(LanguageRegistry.get("update.title"))
                .setMessage(LanguageRegistry.get("update.dialog") + "\n" + installed + " -> " + latest)
                .setPositiveButton(LanguageRegistry.get("gui.yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The download blocks on the network, and click listeners run on
                                // the main thread, where Android refuses network access.
                                download(latest);
                            }
                        }, "Update").start();
                    }
                })
                .setNegativeButton(LanguageRegistry.get("gui.no"), null)
                .show();
    }

    /** Runs on its own thread: fetches the file into the external cache folder (Main clears old *.apk there) and opens the installer. */
    private static void download(String version) {
        try {
            File file = new File(Utils.getContext().getExternalCacheDir(), version + ".apk");
            InputStream in = new URL(System.getProperty("boxgame.update.host") + "/" + version + ".apk").openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                // read blocks until it has at least one byte, so the loop ends only at the end of
                // the stream (-1).
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
            D.toaster.show(LanguageRegistry.get("update.finish"));
            // FLAG_ACTIVITY_NEW_TASK lets the installer start from a context that is not an
            // activity.
            final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.run(new Runnable() {
                @Override
                public void run() {
                    Utils.getContext().startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // With no host property set, the URL reads "null/<version>.apk", which has no
            // protocol, so that case also lands here.
            D.toaster.show(LanguageRegistry.get("update.error"));
        }
    }
}
