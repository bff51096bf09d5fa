package com.sylatix.hyakume20;

import android.app.Activity;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.core.JpegStreamReader;

public class SnapshotFetcher {

    /**
     * Receives the opened camera stream
     */
    private final MyGLTextureView view;

    public SnapshotFetcher(Activity context, MyGLTextureView view, CameraStream camera, SSLContext secureContext, boolean useSsl) {
        this.view = view;
        // A paused camera wants one frame (thumbnail or test), any other the live stream: read
        // when asked, so what is set on the camera while it connects does not change the request.
        boolean oneFrame = camera.isPaused();
        new Thread(() -> openStream(camera, oneFrame, useSsl, secureContext, context)).start();
    }

    private void openStream(CameraStream camera, boolean oneFrame, boolean useSsl, SSLContext sslContext, Activity context) {
        /** Pass the authentication information to the camera. */
        String user = String.format(Locale.US, "%s:%s", camera.getUser(), camera.getPassword());
        String encoded = "Basic " + Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
        String url = camera.getUrl().replace(" ", "%20");
        try {
            HttpURLConnection connection;
            if (useSsl) {
                URL trustUrl = new URL(url.replace("http:", "https:"));
                HttpsURLConnection secureConnection = (HttpsURLConnection) trustUrl.openConnection();
                secureConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                secureConnection.setHostnameVerifier(new HostMatchVerifier(url));
                connection = secureConnection;
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }
            connection.setRequestProperty("Authorization", encoded);
            connection.setConnectTimeout(camera.getTimeout());
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JpegStreamReader reader = new JpegStreamReader(connection.getInputStream());
                if (oneFrame) {
                    view.startSnapshotThread(reader, camera);
                } else {
                    view.attachStream(reader, camera);
                }
                return;
            }
            connection.disconnect();
        } catch (Exception ignore) {
        }
        /** Only the main screen's frame requests report a failure; a live view keeps its picture. */
        if (oneFrame) context.runOnUiThread(() -> view.handleFailure(camera, 0, 0));
    }
}
