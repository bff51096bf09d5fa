package com.sylatix.hyakume20;

import android.app.Activity;

import javax.net.ssl.SSLContext;

import app.core.StringCallback;

/**
 * A request to a relay server (setupRelay, stopRelay); the answer text goes back through the callback.
 */
public class RelayRequestTask extends HeartbeatTask {

    public RelayRequestTask(Activity context, String url, int timeoutMs, String credentials, StringCallback callback, SSLContext secureContext, boolean useSsl) {
        super(context, url, timeoutMs, credentials, callback, secureContext, useSsl);
    }
}
