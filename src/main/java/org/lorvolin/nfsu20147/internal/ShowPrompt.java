package org.lorvolin.nfsu20147.internal;

import android.app.Activity;
import android.app.AlertDialog;

import org.lorvolin.nfsu20147.Entry;
import org.lorvolin.nfsu20147.settings.Prefs;

/** Lets the player pick the resolution that NativeSettings hands to native code. */
public final class ShowPrompt implements Runnable {
    private static final String[] VALUES = {"100", "75", "50", "720"};
    private static final String[] LABELS = {"100%", "75%", "50%", "720p"};

    private final Activity activity;

    public ShowPrompt(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!Entry.canPresent(activity)) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Resolution")
                .setItems(LABELS, (dialog, which) -> Prefs.open(activity).edit()
                        .putString("resolution", VALUES[which])
                        .commit())
                .show();
    }
}
