package org.lorvolin.nfsu20147.internal;

import android.app.Activity;

import org.lorvolin.nfsu20147.Entry;
import org.lorvolin.nfsu20147.settings.NativeSettings;

public final class DelayedCheck implements Runnable {
    @Override
    public void run() {
        final Activity activity = Entry.currentActivity.get();
        if (Entry.canPresent(activity)) {
            NativeSettings.ensure(activity);
        }
    }
}
