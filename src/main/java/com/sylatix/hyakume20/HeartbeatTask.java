/*
 * Sends one authenticated HTTP or HTTPS GET to a relay server on a background thread and hands the
 * whole response body, as UTF-8 text, to a StringCallback on the UI thread. The constructor starts
 * the thread at once, so creating the object is the request. sendRequest builds the address and
 * Basic header and reads the stream to its end. On any exception it substitutes the text "Connect
 * Error", which deliver then passes on like any answer.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.core.StringCallback;

public class HeartbeatTask {

    /**
     * Receives the text the relay server answers
     */
    private final StringCallback listener;

    public HeartbeatTask(Activity context, String url, int timeoutMs, String credentials, StringCallback callback, SSLContext secureContext, boolean useSsl) {
        listener = callback;
        // The thread runs the blocking network work; nothing else needs to be called on the object
        // afterwards.
        new Thread(() -> sendRequest(credentials, url, timeoutMs, useSsl, secureContext, context)).start();
    }

    private void deliver(String answer) {
        if (answer != null) {
            listener.deliver(answer);
        }
    }

    private void sendRequest(String credentials, String url, int timeoutMs, boolean useSsl, SSLContext sslContext, Activity context) {
        String answer;
        /** Pass the authentication information to the server. */
        String encoded = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        /** Addresses come as host:port/request */
        String address = url.replace(" ", "%20").replace("https://", "").replace("http://", "");
        /** The relay server answers the app's requests by its client code, also with its web client off */
        address = address + (address.contains("?") ? "&" : "?") + "clientCode=Hyakume&clientVersion=" + Build.VERSION.SDK_INT;
        try {
            HttpURLConnection connection;
            if (useSsl) {
                HttpsURLConnection secureConnection = (HttpsURLConnection) new URL("https://" + address).openConnection();
                // The context must be non-null when useSsl is set; otherwise the call throws
                // inside the try and ends as "Connect Error".
                secureConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                secureConnection.setHostnameVerifier(new HostMatchVerifier(address));
                connection = secureConnection;
            } else {
                connection = (HttpURLConnection) new URL("http://" + address).openConnection();
            }
            connection.setRequestProperty("Authorization", encoded);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.connect();
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop; the output stream grows to
            // any body length.
            while ((count = stream.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
            stream.close();
            answer = text.toString("UTF-8");
        } catch (Exception e) {
            answer = "Connect Error";
        }
        String finalAnswer = answer;
        // The callback always runs on the activity's UI thread, after the read has finished or
        // failed.
        context.runOnUiThread(() -> deliver(finalAnswer));
    }
}
