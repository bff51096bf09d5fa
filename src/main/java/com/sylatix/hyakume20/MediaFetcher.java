package com.sylatix.hyakume20;

import android.app.Activity;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.core.ByteArrayCallback;

public class MediaFetcher {
    private final ByteArrayCallback consumer;

    boolean finished = false;

    public MediaFetcher(
            Activity activity,
            String event,
            String credentials,
            SSLContext sslContext,
            boolean flag,
            ByteArrayCallback callback
    ) {
        this.consumer = callback;

        // Start background download; the thread ends with it
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> download(credentials, event, flag, sslContext, activity)
        );
        executor.shutdown();
    }

    // Reads the whole stream as text; returns null on a read error
    private String readStream(InputStream is) {

        byte[] buffer = new byte[1024];

        StringBuilder sb = new StringBuilder(10240);

        try {
            int bytesRead = is.read(buffer, 0, 1024);

            while (bytesRead > 0) {
                sb.append(new String(buffer, 0, bytesRead));
                bytesRead = is.read(buffer, 0, 1024);
            }
            return sb.toString();

        } catch (Exception e) {
            return null;
        }
    }

    // UI thread completion handler
    private void deliverResult(byte[] result) {
        if (result != null) {
            consumer.deliver(result);
        }
    }

    private void download(
            String clientId,
            String event,
            boolean flag,
            SSLContext sslContext,
            Activity activity
    ) {

        String forwardCredentials =
                "Basic " + Base64.encodeToString(clientId.getBytes(), Base64.NO_WRAP);

        String openEvent = "https://" + event.replace(" ", "%20");

        byte[] result = null;
        int countdown;

        try {

            if (flag) {

                String replaceSeal = "https:";
                String replaceOpen = "http:";
                String replaceFence = "getFileSize";
                String replaceInvoke = "getMP4";

                String replacer = replaceSeal;
                String driverMethod = "SIZE:";

                URL url = new URL(openEvent.replace(replaceOpen, replacer));

                HttpsURLConnection conn =
                        (HttpsURLConnection) url.openConnection();

                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setHostnameVerifier(new HostMatchVerifier(event));
                conn.setRequestProperty("Authorization", forwardCredentials);
                conn.setConnectTimeout(5000);
                conn.connect();

                int response = conn.getResponseCode();

                if(response == HttpsURLConnection.HTTP_OK){

                    InputStream is = conn.getInputStream();

                    String resp = readStream(is);

                    is.close();

                    String dataFlow = driverMethod + resp;

                    byte[] driver = dataFlow.getBytes();

                    consumer.deliver(driver);
                }

                url = new URL(openEvent.replace(replaceFence, replaceInvoke));

                conn =
                        (HttpsURLConnection) url.openConnection();

                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setHostnameVerifier(new HostMatchVerifier(event));
                conn.setRequestProperty("Authorization", forwardCredentials);
                conn.setConnectTimeout(5000);
                conn.connect();

                response = conn.getResponseCode();

                if (response == HttpsURLConnection.HTTP_OK) {

                    InputStream binaryIn = conn.getInputStream();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    byte[] buffer = new byte[4096];

                    countdown = 0;

                    while (true) {
                        try {
                            int length = binaryIn.read(buffer, 0, buffer.length);
                            if (length == -1) {
                                break;
                            }

                            countdown++;

                            out.write(buffer, 0, length);

                            String dataFlow = "PROGRESS:" + out.size();

                            // Report progress every fifth chunk
                            if (countdown == 5) {
                                countdown = 0;
                                byte[] driver = dataFlow.getBytes();
                                consumer.deliver(driver);
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                    binaryIn.close();
                    result = out.toByteArray();
                }
            } else {
                String replaceSeal = "https:";
                String replaceOpen = "http:";
                String replaceFence = "getFileSize";
                String replaceInvoke = "getMP4";

                String replacer = replaceSeal;
                String driverMethod = "SIZE:";

                URL url = new URL(openEvent.replace(replacer, replaceOpen));

                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", forwardCredentials);
                conn.setConnectTimeout(5000);
                conn.connect();

                int response = conn.getResponseCode();

                if(response == HttpURLConnection.HTTP_OK){

                    InputStream is = conn.getInputStream();

                    String resp = readStream(is);

                    is.close();

                    String dataFlow = driverMethod + resp;

                    byte[] driver = dataFlow.getBytes();

                    consumer.deliver(driver);
                }

                url = new URL(openEvent.replace(replacer, replaceOpen).replace(replaceFence, replaceInvoke));

                conn =
                        (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", forwardCredentials);
                conn.setConnectTimeout(5000);
                conn.connect();

                response = conn.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {

                    InputStream binaryIn = conn.getInputStream();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    byte[] buffer = new byte[4096];

                    countdown = 0;

                    while (true) {
                        try {
                            int length = binaryIn.read(buffer, 0, buffer.length);
                            if (length == -1) {
                                break;
                            }

                            countdown++;

                            out.write(buffer, 0, length);

                            String dataFlow = "PROGRESS:" + out.size();

                            // Report progress every fifth chunk
                            if (countdown == 5) {
                                countdown = 0;
                                byte[] driver = dataFlow.getBytes();
                                consumer.deliver(driver);
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                    binaryIn.close();

                    result = out.toByteArray();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hand the result over on the UI thread
        byte[] finalResult = result;

        activity.runOnUiThread(
                () -> deliverResult(finalResult)
        );
    }
}
