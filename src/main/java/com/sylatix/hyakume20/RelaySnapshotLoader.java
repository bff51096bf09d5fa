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
    private final MenuItem callback;
    private final StringCallback consumer;
    private final int timeout;
    private final boolean flag;
    private final String id;

    public RelaySnapshotLoader(
            Activity activity,
            String folder,
            String cameraName,
            String id,
            String credential,
            MenuItem callback,
            StringCallback consumer,
            SSLContext sslContext,
            boolean flag
    ) {

        baseUrl = folder;
        timeout = 1500;

        this.callback = callback;
        this.consumer = consumer;
        this.flag = flag;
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
            callback.setTag(id);
            callback.setBitmap(bmp);
            consumer.deliver("RELAY SNAPSHOT CAPTURED");
        }
    }

    private void loadSnapshot(
            String cameraName,
            String credential,
            SSLContext sslContext,
            Activity activity
    ) {

        String forwardName = cameraName.replace(" ", "") + "_relay.png";
        String forwardCredentials =
                "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);

        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {

            URL url = new URL(baseUrl + forwardName);

            if(flag) {
                HttpsURLConnection conn =
                        (HttpsURLConnection) url.openConnection();
                connection = conn;

                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setHostnameVerifier(new HostMatchVerifier(baseUrl));

                conn.setRequestProperty("Authorization", forwardCredentials);
                conn.setConnectTimeout(timeout);

                conn.connect();

                int response = conn.getResponseCode();

                if (response == HttpsURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } else {
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                connection = conn;

                conn.setRequestProperty("Authorization", forwardCredentials);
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
