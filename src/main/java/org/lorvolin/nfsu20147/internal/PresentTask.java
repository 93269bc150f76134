package org.lorvolin.nfsu20147.internal;

import android.app.Activity;

import org.json.JSONObject;
import org.lorvolin.nfsu20147.Entry;

/**
 * Kind 0 stores an update response as pending and tries to deliver it; kind 1 delivers what is
 * pending once the given game activity can present it.
 */
public final class PresentTask implements Runnable {
    private final Object target;
    private final int kind;

    public PresentTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            Entry.pendingResponse = (JSONObject) target;
            Entry.deliverPendingUpdate();
        } else if (Entry.canPresent((Activity) target)) {
            Entry.deliverPendingUpdate();
        }
    }
}
