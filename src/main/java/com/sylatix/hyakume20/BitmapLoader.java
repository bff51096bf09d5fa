/*
 * Downloads one image over HTTP or HTTPS with a Basic Authorization header on a background thread,
 * decodes it with BitmapFactory, and hands it to a BitmapCallback on the activity's UI thread. The
 * constructor starts the work at once, so creating the object is the whole call. fetchBitmap does
 * the network step and deliver forwards the result. A failure or a non-200 reply leaves the bitmap
 * null, and the listener is then never called.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.core.BitmapCallback;

public class BitmapLoader {

    /**
     * Receives the downloaded bitmap
     */
    private final BitmapCallback listener;

    public BitmapLoader(Activity context, String url, String user, SSLContext secureContext, boolean useSsl, BitmapCallback callback) {
        listener = callback;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The executor's single thread runs fetchBitmap. Calling shutdown right after still lets
        // that queued task finish, and the thread ends once it has.
        executor.execute(() -> fetchBitmap(user, url, useSsl, secureContext, context));
        executor.shutdown();
    }

    private void deliver(Bitmap bitmap) {
        if (bitmap != null) {
            listener.deliver(bitmap);
        }
    }

    private void fetchBitmap(String user, String url, boolean useSsl, SSLContext sslContext, Activity context) {
        String encoded;
        Bitmap bitmap = null;
        /** Pass the authentication information to the server. */
        encoded = "Basic " + Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
        /** Manually build the URL */
        String secureUrl = "https://" + url.replace(" ", "%20");
        try {
            if (useSsl) {
                URL trustUrl = new URL(secureUrl.replace("http:", "https:"));
                HttpsURLConnection secureConnection = (HttpsURLConnection) trustUrl.openConnection();
                // Sockets come from the caller's SSLContext, so sslContext must be non-null when
                // useSsl is true. Host names are checked by a HostMatchVerifier built from the raw
                // url.
                secureConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                secureConnection.setHostnameVerifier(new HostMatchVerifier(url));
                secureConnection.setRequestProperty("Authorization", encoded);
                secureConnection.setConnectTimeout(5000);
                secureConnection.connect();
                // Only a 200 reply is decoded; any other code leaves bitmap null.
                if (secureConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = secureConnection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } else {
                URL httpUrl = new URL(secureUrl.replace("https:", "http:"));
                HttpURLConnection insecureConnection = (HttpURLConnection) httpUrl.openConnection();
                insecureConnection.setRequestProperty("Authorization", encoded);
                insecureConnection.setConnectTimeout(5000);
                insecureConnection.connect();
                if (insecureConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = insecureConnection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            }
        } catch (Exception ignore) {
        }
        // Exceptions above are dropped and leave bitmap null. The copy exists because the lambda
        // may only capture an effectively final variable.
        Bitmap finalBitmap = bitmap;
        context.runOnUiThread(() -> deliver(finalBitmap));
    }
}
