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
     * Hands the captured intent to RequestHandler.startRequestService only when this runnable executes.
     */
    @Override
    public void run() {
        this.outer.startRequestService(this.intent);
    }
}
