package org.lorvolin.nfsu20147.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;
import org.lorvolin.nfsu20147.Entry;

/** Presents an update response on the game activity when it names a newer version. */
public final class UpdatePresenter {
    public static void presentReady(Activity activity, JSONObject response) {
        final String installed;
        try {
            installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }

        final String version = response.optString("version");
        if (!Entry.isNewer(installed, version)) {
            return;
        }

        final Uri url = Uri.parse(response.optString("url"));
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Version " + version + " is available.")
                .setPositiveButton("Update",
                        (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, url)))
                .setNegativeButton("Later", null)
                .show();
    }
}
