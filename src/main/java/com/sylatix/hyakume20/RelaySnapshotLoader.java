/*
 * Fetches one relay snapshot image for a camera on a background thread and shows it in a MenuItem
 * thumbnail. The request uses Basic authentication, HTTP or HTTPS as useSsl says, and a 1.5-second
 * connect timeout. A decoded bitmap is handed back on the UI thread. There the thumbnail gets the
 * id as its tag plus the bitmap, and the consumer receives "RELAY SNAPSHOT CAPTURED". Any failure
 * is only printed, and nothing is delivered.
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

import app.core.MenuItem;
import app.core.StringCallback;

public class RelaySnapshotLoader {

    private final String baseUrl;
    private final MenuItem thumb;
    private final StringCallback consumer;
    private final int timeout;
    private final boolean useSsl;
    private final String id;

    public RelaySnapshotLoader(
            Activity activity,
            String url,
            String cameraName,
            String id,
            String credential,
            MenuItem thumb,
            StringCallback consumer,
            SSLContext sslContext,
            boolean useSsl
    ) {

        baseUrl = url;
        // Connect timeout in milliseconds; the read timeout stays at the connection default.
        timeout = 1500;

        this.thumb = thumb;
        this.consumer = consumer;
        this.useSsl = useSsl;
        this.id = id;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> loadSnapshot(
                        cameraName,
                        credential,
                        sslContext,
                        activity
                )
        );
        executor.shutdown();
    }

    // Passes a loaded snapshot on; a null bitmap is ignored
    private void onSnapshotLoaded(Bitmap bmp) {
        if (bmp != null) {
            thumb.setTag(id);
            thumb.setBitmap(bmp);
            consumer.deliver("RELAY SNAPSHOT CAPTURED");
        }
    }

    private void loadSnapshot(
            String cameraName,
            String credential,
            SSLContext sslContext,
            Activity activity
    ) {

        // Only spaces are removed, so "Front Door" gives "FrontDoor_relay.png". The name is
        // appended to baseUrl with no separator, so baseUrl must end with "/".
        String fileName = cameraName.replace(" ", "") + "_relay.png";
        String authorization =
                "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);

        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {

            URL url = new URL(baseUrl + fileName);

            // useSsl must match the scheme of baseUrl. An http URL does not open an
            // HttpsURLConnection, so the cast throws, the exception is caught below, and no
            // snapshot is shown.
            if(useSsl) {
                HttpsURLConnection conn =
                        (HttpsURLConnection) url.openConnection();
                connection = conn;

                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                // The base URL is reduced to its host for the check, so the certificate must name
                // that host.
                conn.setHostnameVerifier(new HostMatchVerifier(baseUrl));

                conn.setRequestProperty("Authorization", authorization);
                conn.setConnectTimeout(timeout);

                conn.connect();

                int response = conn.getResponseCode();

                if (response == HttpsURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, and the thumbnail is
                    // then left untouched.
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } else {
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                connection = conn;

                conn.setRequestProperty("Authorization", authorization);
                conn.setConnectTimeout(timeout);
                conn.connect();

                int response = conn.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // every answer and failure lets go of its socket
            if (connection != null) connection.disconnect();
        }

        // Deliver the result on the UI thread
        Bitmap finalBitmap = bitmap;

        activity.runOnUiThread(() ->
                onSnapshotLoaded(finalBitmap)
        );
    }
}
