/*
 * Downloads a file from a camera host in two requests on one background thread and reports through
 * a ByteArrayCallback. The first request uses the address as given; on HTTP 200 its body text is
 * delivered prefixed with "SIZE:". The second uses the same address with "getFileSize" replaced by
 * "getMP4" and reads the whole body into memory, delivering "PROGRESS:" plus the bytes read so far
 * after every fifth read. Those messages arrive on the worker thread. Only the final byte array
 * goes through the UI thread, and only when the second download succeeded.
 */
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
            String address,
            String credentials,
            SSLContext sslContext,
            boolean useSsl,
            ByteArrayCallback callback
    ) {
        this.consumer = callback;

        // Start background download; the thread ends with it
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> download(credentials, address, useSsl, sslContext, activity)
        );
        executor.shutdown();
    }

    // Reads the whole stream as text; returns null on a read error
    private String readStream(InputStream is) {

        byte[] buffer = new byte[1024];

        StringBuilder sb = new StringBuilder(10240);

        try {
            // The loop stops at the first read that returns 0 or -1. Any exception yields null,
            // which the caller then appends, giving "SIZE:null".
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
        // A failed or non-200 file download leaves result null, and then the callback is not
        // called, so failure produces no final message.
        if (result != null) {
            consumer.deliver(result);
        }
    }

    private void download(
            String credentials,
            String address,
            boolean useSsl,
            SSLContext sslContext,
            Activity activity
    ) {

        // Basic authentication sends credentials in the "user:password" form, Base64 encoded
        // without line breaks. The header is built once and used for both requests.
        String authorization =
                "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        String secureUrl = "https://" + address.replace(" ", "%20");

        byte[] result = null;
        int chunkCount;

        try {

            if (useSsl) {

                String httpsScheme = "https:";
                String httpScheme = "http:";
                String sizeRequest = "getFileSize";
                String fileRequest = "getMP4";

                String sizePrefix = "SIZE:";

                URL url = new URL(secureUrl.replace(httpScheme, httpsScheme));

                HttpsURLConnection conn =
                        (HttpsURLConnection) url.openConnection();

                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                // The verifier reduces address to its host, so only a certificate for that host
                // passes.
                conn.setHostnameVerifier(new HostMatchVerifier(address));
                conn.setRequestProperty("Authorization", authorization);
                // Only a 5-second connect timeout is set; reads keep the connection's default
                // timeout.
                conn.setConnectTimeout(5000);
                conn.connect();

                int response = conn.getResponseCode();

                // A non-200 size answer is skipped without a message, and the file request still
                // follows.
                if(response == HttpsURLConnection.HTTP_OK){

                    InputStream is = conn.getInputStream();

                    String resp = readStream(is);

                    is.close();

                    String message = sizePrefix + resp;

                    consumer.deliver(message.getBytes());
                }

                // Both requests start from the same secureUrl, so an address without "getFileSize"
                // repeats the first URL.
                url = new URL(secureUrl.replace(sizeRequest, fileRequest));

                conn =
                        (HttpsURLConnection) url.openConnection();

                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setHostnameVerifier(new HostMatchVerifier(address));
                conn.setRequestProperty("Authorization", authorization);
                conn.setConnectTimeout(5000);
                conn.connect();

                response = conn.getResponseCode();

                if (response == HttpsURLConnection.HTTP_OK) {

                    InputStream binaryIn = conn.getInputStream();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    byte[] buffer = new byte[4096];

                    // chunkCount resets after each report. With full 4096-byte reads the reports
                    // come at 20480, 40960 and so on bytes, but shorter reads make the steps
                    // smaller.
                    chunkCount = 0;

                    while (true) {
                        try {
                            int length = binaryIn.read(buffer, 0, buffer.length);
                            if (length == -1) {
                                break;
                            }

                            chunkCount++;

                            out.write(buffer, 0, length);

                            String message = "PROGRESS:" + out.size();

                            // Report progress every fifth chunk
                            if (chunkCount == 5) {
                                chunkCount = 0;
                                // Progress goes to the consumer on this background thread, not on
                                // the UI thread.
                                consumer.deliver(message.getBytes());
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                    binaryIn.close();
                    result = out.toByteArray();
                }
            } else {
                String httpsScheme = "https:";
                String httpScheme = "http:";
                String sizeRequest = "getFileSize";
                String fileRequest = "getMP4";

                String sizePrefix = "SIZE:";

                URL url = new URL(secureUrl.replace(httpsScheme, httpScheme));

                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("Authorization", authorization);
                conn.setConnectTimeout(5000);
                conn.connect();

                int response = conn.getResponseCode();

                if(response == HttpURLConnection.HTTP_OK){

                    InputStream is = conn.getInputStream();

                    String resp = readStream(is);

                    is.close();

                    String message = sizePrefix + resp;

                    consumer.deliver(message.getBytes());
                }

                url = new URL(secureUrl.replace(httpsScheme, httpScheme).replace(sizeRequest, fileRequest));

                conn =
                        (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", authorization);
                conn.setConnectTimeout(5000);
                conn.connect();

                response = conn.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {

                    InputStream binaryIn = conn.getInputStream();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    byte[] buffer = new byte[4096];

                    chunkCount = 0;

                    while (true) {
                        try {
                            int length = binaryIn.read(buffer, 0, buffer.length);
                            if (length == -1) {
                                break;
                            }

                            chunkCount++;

                            out.write(buffer, 0, length);

                            String message = "PROGRESS:" + out.size();

                            // Report progress every fifth chunk
                            if (chunkCount == 5) {
                                chunkCount = 0;
                                consumer.deliver(message.getBytes());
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
            // Any exception, such as a timeout, ends both requests at that point, and result stays
            // null unless the file was read to its end.
            e.printStackTrace();
        }

        // Hand the result over on the UI thread
        byte[] finalResult = result;

        activity.runOnUiThread(
                () -> deliverResult(finalResult)
        );
    }
}
