package com.dorbevex.android.internal.service;

import android.content.Intent;

class ServiceIntentRunnable implements Runnable {
    final RequestHandler outer;
    final Intent intent;

    ServiceIntentRunnable(RequestHandler handler, Intent intent) {
        this.outer = handler;
        this.intent = intent;
    }

    /**
     * Hands the captured intent to RequestHandler.access$3000 only when this runnable executes.
     */
    @Override
    public void run() {
        RequestHandler.access$3000(this.outer, this.intent);
    }
}
