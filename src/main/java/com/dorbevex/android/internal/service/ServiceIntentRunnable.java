package com.dorbevex.android.internal.service;

import android.content.Intent;

class ServiceIntentRunnable implements Runnable {
    final RequestHandler handler;
    final Intent intent;

    ServiceIntentRunnable(RequestHandler handler, Intent intent) {
        this.handler = handler;
        this.intent = intent;
    }

    /**
     * Hands the captured intent to RequestHandler.startRequestService only when this runnable executes.
     */
    @Override
    public void run() {
        this.handler.startRequestService(this.intent);
    }
}
