package org.lorvolin.nfsu20147.settings.internal;

import android.app.Activity;
import android.widget.Toast;

public final class FallbackNotifier implements Runnable {
    private final Activity activity;

    public FallbackNotifier(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "Game settings could not be applied", Toast.LENGTH_LONG).show();
    }
}
