/*
 * Runs an embedded HTTP and WebSocket server that serves a browser client page and its assets,
 * camera lists, stored snapshot and video files, and live relay streams read from a piped stream.
 * serve() sends WebSocket upgrade requests to a WebSocketSession and every other request to
 * serveRequest. serveRequest decodes credentials, applies the web-client switch and then
 * dispatches on the URI through one ordered if/else chain, where the first matching branch wins.
 * Mutable fields carry state across requests, so call order matters: setRelayStream and
 * /setupRelay must come before /video or /startRelay, and /setVideoFile or /setImageFile must come
 * before the matching file fetch. The socket session keeps the connected and socketOpen flags and
 * runs a thread that sends a fixed keep-alive payload every ten seconds.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.core.FileEntry;
import app.core.StringCallback;
import app.core.StringIds;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Extends NanoWSD so a single port handles both plain HTTP and WebSocket upgrades, both entering
 * through serve(). Apart from socketOpen, no field is volatile or guarded, so requests and socket
 * callbacks share plain fields.
 */
public class HttpServer extends NanoWSD {

    private final boolean closed = false;
    /**
     * Raw list of CameraStream objects; a camera's position in this list is the index reported to
     * clients and stored in relayIndex. setCameras replaces the whole list.
     */
    private ArrayList cameras = new ArrayList<>();
    /**
     * Bare file names chosen by /setVideoFile and /setImageFile; they stay null until those
     * endpoints are called.
     */
    private String imageFileName, videoFileName;
    private String username, password, appName, relayUrl, webRelayUrl;
    private String relayClientAddress;
    /**
     * -1 means no camera is chosen yet; the /video branch refuses to stream while it is negative.
     */
    private int relayIndex = -1;
    /**
     * Becomes true once /setupRelay succeeds, and is cleared by the stop, reset and successful
     * /auth3 paths. While it is true, further setup calls only report the current relay client's
     * address.
     */
    private boolean relaying = false;
    private boolean webClientEnabled = false;
    private boolean connected = false;
    private boolean headerSet = false;
    /**
     * "WEB" by default, "ANDROID" after a request carries both clientCode and clientVersion, and
     * "BROWSER" after the web client page is served. Only "BROWSER" enables the periodic
     * keep-alive and the close log.
     */
    private String clientType = "WEB";
    private final long heartbeatIntervalMs = 10000;
    private boolean streaming = false;
    /**
     * Sent as a binary WebSocket frame once on open and then on every heartbeat tick.
     */
    private static final byte[] keepAlivePayload = "1337DEADBEEFC001".getBytes();
    /**
     * Volatile because the heartbeat thread polls it in its loop, while the socket callbacks write
     * it on other threads.
     */
    private volatile boolean socketOpen = false;
    private final Context context;
    private final StringCallback logger;
    private final CameraManager fileStore;
    /**
     * Read end of a pipe that is wrapped afresh for each streaming response; it is null until
     * setRelayStream is called and after stopStream runs.
     */
    private PipedInputStream relayStream;
    private RtspStreamer clientCallback;

    /**
     * Loaded once in the constructor and reused for every request. A failed text read leaves null,
     * and a failed byte read leaves whatever bytes were copied, possibly none.
     */
    private final String serverCss;
    private final String serverJs;
    private final byte[] refreshIcon;
    private final byte[] closeIcon;
    private final byte[] largerIcon;
    private final byte[] smallerIcon;
    private final byte[] appIcon;
    private final byte[] snapshotIcon;
    private final byte[] videoIcon;
    private final byte[] videoOffIcon;
    private final byte[] videoFileIcon;
    private final byte[] imageFileIcon;
    private final byte[] downloadIcon;
    private final byte[] faviconIcon;

    /**
     * Latest WebSocket only. Each new upgrade overwrites it, so sendBytes and sendText always
     * target the most recent client.
     */
    private NanoWSD.WebSocket socket;


    public HttpServer(Context ctx, int port, StringCallback cb) {

        super(port);
        logger = cb;
        context = ctx;
        // context and fileStore must be assigned before the readAsset calls below, because those
        // calls open assets through context and log failures through fileStore.
        fileStore = new CameraManager(ctx);

        serverCss = readAssetText("html/css/server.css");
        serverJs = readAssetText("html/js/server.js");

        refreshIcon = readAssetBytes("html/Images/refresh_white.png");
        closeIcon = readAssetBytes("html/Images/close_white.png");
        largerIcon = readAssetBytes("html/Images/resize_larger.png");
        smallerIcon = readAssetBytes("html/Images/resize_smaller.png");
        appIcon = readAssetBytes("html/Images/icon5b_round_96.png");
        snapshotIcon = readAssetBytes("html/Images/camera_iris_white.png");
        videoIcon = readAssetBytes("html/Images/video.png");
        videoOffIcon = readAssetBytes("html/Images/video_off.png");
        videoFileIcon = readAssetBytes("html/Images/file_video.png");
        imageFileIcon = readAssetBytes("html/Images/file_image.png");
        downloadIcon = readAssetBytes("html/Images/download.png");
        faviconIcon = readAssetBytes("html/Images/favicon.ico");

    }

    /**
     * Returns the list position of the first camera that is up and whose name matches exactly.
     * Skipped cameras still advance the counter, so the result is a true list index: for [A down,
     * B up], "B" gives 1 and "A" gives -1.
     */
    private int findCameraIndex(String dbName) {
        int index = 0;
        for (CameraStream camera : (ArrayList<CameraStream>)cameras) {
            if (camera.isUp() && camera.getName().equals(dbName)) {
                return index;
            }
            index = index + 1;
        }
        return -1;
    }

    /**
     * Removes spaces from each camera name before comparing, so a camera named "Front Door"
     * matches "FrontDoor". This matches the space-free names that /auth3 writes into the relay
     * image links.
     */
    private int findCameraIndexByName(String dbName) {
        int index = 0;
        for (CameraStream camera : (ArrayList<CameraStream>)cameras) {
            String cvtName = camera.getName().replace(" ","");
            if (camera.isUp() && cvtName.equals(dbName)) {
                return index;
            }
            index = index + 1;
        }
        return -1;
    }

    /**
     * Emits one "name|width|height|index|streamType|lastUpdate<br>" line per camera after the
     * "=CAMERAS=<br>" header. Relay cameras are skipped, but x still counts them, so each index
     * stays the camera's real list position.
     */
    private String buildCameraList() {

        String returnString = "=CAMERAS=<br>";

        for (int x = 0; x < cameras.size(); x++) {

            if(!((CameraStream)cameras.get( x)).isRelay()) {
                returnString = returnString.concat(
                        String.format(Locale.US,"%s|%d|%d|%d|%s|%s<br>",
                                ((CameraStream)cameras.get( x)).getName(),
                                ((CameraStream)cameras.get( x)).getWidth(),
                                ((CameraStream)cameras.get( x)).getHeight(),
                                x,((CameraStream)cameras.get( x)).getStreamType(),
                                ((CameraStream)cameras.get( x)).getLastUpdate())
                );
            }

        }

        return returnString;
    }

    /**
     * Drops the leading slash, splits on "/" and parses the second segment: "/setupRelay/2" gives
     * ["setupRelay","2"] and then 2. A missing or non-numeric segment throws from the split
     * indexing or from parseInt.
     */
    private int parseRelayIndex(String uriPoint) {
        String[] parsedUri = TextUtils.split(uriPoint.substring(1),"/");
        return Integer.parseInt(parsedUri[1]);
    }

    /**
     * The listing is read back from fileStore after listFiles fills it, so the two calls must stay
     * in this order. The video listing below works the same way.
     */
    private ArrayList listSnapshots() {

        String listPath = fileStore.getStorageDir().toString().concat("/Snapshot");

        File readPath = new File(listPath);
        fileStore.listFiles(readPath,"png",logger);
        return fileStore.getListedFiles();

    }

    private String getRelayUrl() {
        return relayUrl;
    }

    private ArrayList listVideos() {

        String listPath = fileStore.getStorageDir().toString().concat("/Video");

        File readPath = new File(listPath);
        fileStore.listFiles(readPath,"mp4",logger);
        return fileStore.getListedFiles();

    }

    private boolean isWebClientEnabled() {
        return webClientEnabled;
    }

    /**
     * Builds "RELAY_FILES|<type>|name1|name2…", for example "RELAY_FILES|video|a.mp4|b.mp4". Any
     * type other than "video" reads the Snapshot folder, and every entry in the folder is listed
     * with no extension filter.
     */
    private String buildRelayInfo(String mediaType) {
        String retMsg = "RELAY_FILES".concat("|").concat(mediaType);
        String folderName = "Snapshot";
        if (mediaType.equals("video")) {
            folderName = "Video";
        }
        String listPath = fileStore.getStorageDir().toString().concat("/").concat(folderName);

        File dir = new File(listPath);
        File[] files = dir.listFiles();
        for (File file : files) {
            retMsg = retMsg.concat("|").concat(file.getName());
        }

        return retMsg;
    }

    /**
     * Copies the asset through a 64 KB buffer. Any exception is swallowed and the bytes read so
     * far are returned, so callers may receive an empty array.
     */
    private byte[] readAssetBytes(String fileName) {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[65535];
        int nRead;

        try {
            InputStream is = context.getAssets().open(fileName);

            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            is.close();

        } catch (Exception e) { }

        return buffer.toByteArray();
    }

    /**
     * Rebuilds the asset text line by line, joined with '\n' and with no trailing newline;
     * readLine also strips "\r\n" endings. It returns null if opening or reading fails, and only
     * logs a failure to close.
     */
    private String readAssetText(String fileName) {
        try {
            StringBuilder buf = new StringBuilder();
            InputStream stream = context.getAssets().open(fileName);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(stream));
            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst) isFirst = false;
                else buf.append('\n');
                buf.append(str);
            }
            try {
                in.close();
            } catch (Exception e) {
                fileStore.logWarning("Error closing asset " + fileName);
            }
            return buf.toString();
        } catch (Exception e) {
            fileStore.logWarning("Error opening asset " + fileName);
            return null;
        }
    }

    /**
     * Compares the decoded header text exactly, case included, with "username:password" formatted
     * on each call. Changes made through the setters therefore apply from the next request.
     */
    private boolean isAuthorized(String authString) {
        String acceptedUserAndPass = String.format(Locale.US, "%s:%s", username, password);
        return authString.equals(acceptedUserAndPass);
    }

    public void clearCameras() {
        cameras.clear();
    }

    /**
     * Forgets the pipe and clears relaying so a later /setupRelay may pick a camera again.
     * Responses already streaming keep the wrapper they were given.
     */
    public void stopStream() {
        try {
            relayStream = null;
            relaying = false;
        } catch (Exception e) {

        }
    }

    public int getRelayIndex() {
        return relayIndex;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * NanoWSD calls this for upgrades; the inner session reads and writes the outer server's
     * fields.
     */
    protected NanoWSD.WebSocket openWebSocket(NanoHTTPD.IHTTPSession session) {
        return new HttpServer.WebSocketSession(session);
    }

    /**
     * Send failures are swallowed, including the NullPointerException thrown when no socket has
     * connected yet.
     */
    void sendBytes(final byte[] b) {
        try {
            socket.send(b);
        } catch (Exception e) {}
    }

    void sendText(String text) {
        try {
            socket.send(text);
        } catch (Exception e) { }
    }

    /**
     * Runs for every non-WebSocket request. It decodes credentials and client identity, applies
     * the web-client gate, runs the first matching branch, then logs the branch's action text or,
     * for unmatched URIs, the raw URI.
     */
    public NanoHTTPD.Response serveRequest(NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response r = null;
        String method = session.getUri();
        String listText = "";
        String userString = "";
        String clientCode = "";
        String action = "Authorization Error", retText;
        int clientVersion;

        if (session.getHeaders().containsKey("authorization")) {
            String encodedUser = session.getHeaders().get("authorization");

            // Skips the six characters of the "Basic " scheme prefix before Base64-decoding the
            // rest into "user:pass". A header shorter than six characters throws here.
            byte[] data = Base64.decode(Objects.requireNonNull(encodedUser).substring(6), Base64.DEFAULT);
            userString = new String(data, StandardCharsets.UTF_8);
        }

        if (session.getParameters().containsKey("clientCode")) {
            clientCode = Objects.requireNonNull(session.getParameters().get("clientCode")).get(0);
        }

        // clientVersion is only parsed when clientCode was supplied; it switches clientType to
        // ANDROID and logs "Client:<n>".
        if (!(clientCode.equals("")) && session.getParameters().containsKey("clientVersion")) {
            clientVersion = Integer.parseInt(Objects.requireNonNull(session.getParameters().get("clientVersion")).get(0));
            clientType = "ANDROID";
            logger.deliver(String.format(Locale.US, "Client:%d", clientVersion));
        }

        // These app endpoints are forced to the "Hyakume" client code, so they pass the gate below
        // even when the web client is switched off.
        if (method.contains("_relay.png") ||
            method.contains("stopRelay") ||
            method.contains("setupRelay") ||
            method.contains("getBitmap") ||
            method.contains("getFileSize") ||
            method.contains("getMP4") ||
            method.contains("startRelay")) {

            clientCode = "Hyakume";
        }
        
        // With the web client disabled, only requests carrying the "Hyakume" code get past this
        // point; all others receive the disabled-page string.
        if (!isWebClientEnabled() && !clientCode.equals("Hyakume")) {
            r = NanoHTTPD.newFixedLengthResponse(context.getResources().getString(StringIds.webClientDisabled));
            logger.deliver("Web Client Disabled");
            return r;
        }

        //CAMERAS
        if (method.contains("/getCameras")) {
            if(isAuthorized(userString)) {
                r = NanoHTTPD.newFixedLengthResponse(buildCameraList());
                action = "Serving Camera List";
            }
            else {
                r = NanoHTTPD.newFixedLengthResponse("Authorization Error");
            }
        }
        //STOP
        else if (method.equals("/stopRelay")) {

            streaming = false;
            relaying = false;
            r = NanoHTTPD.newFixedLengthResponse("closing connection");
            action = "Stop the current stream";
        }
        else if (method.equals("/stopWebRelay")) {

            streaming = false;
            relaying = false;
            r = NanoHTTPD.newFixedLengthResponse("closing web connection");
            action = "Stop the current web stream";
        }
        else if( method.contains("/takeSnapShot")) {
            r = NanoHTTPD.newFixedLengthResponse("Taking Snapshot");
            action = "Take Snapshot";
        }
        //HEARTBEAT
        else if( method.contains("/checkHeartbeat")) {
            // "/checkHeartbeat/7" parses to 7 and, if authorised, is echoed back as "SERVER
            // ALIVE:7". The index is parsed before the credential check.
            String[] parsedUri = TextUtils.split(method.substring(1),"/");
            int msgIndex = Integer.parseInt(parsedUri[1]);
            if (isAuthorized(userString)) {
                action = String.format(Locale.US, "SERVER ALIVE:%d", msgIndex);
                r = NanoHTTPD.newFixedLengthResponse(String.format(Locale.US, "SERVER ALIVE:%d", msgIndex));
            } else {
                r = NanoHTTPD.newFixedLengthResponse("Authorization Error");
            }
        }
        //VIDEO
        else if( method.equals("/video")) {
            if (relayStream==null) {
                fileStore.logWarning("ERROR with PipedInputStream!");
            }
            // Streaming needs a chosen camera that has a multipart boundary; otherwise a null
            // response is returned and "ERROR" is logged.
            if(relayIndex < 0 || ((CameraStream)cameras.get( relayIndex)).getBoundary()==null) {
                r = null;
                action = "ERROR";
            }
            else {
                // Drops the first two characters of the stored boundary. For a stored "--frame"
                // the header gets "frame", because the Content-Type boundary parameter leaves out
                // the dashes that delimiter lines carry.
                String boundary = ((CameraStream) cameras.get(relayIndex)).getBoundary().substring(2);
                BufferedInputStream bif = new BufferedInputStream(relayStream);
                // Chunked because the stream has no known length; the body lasts until the pipe
                // stops producing data.
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, String.format(Locale.US, "multipart/x-mixed-replace;boundary=%s", boundary), bif);

                // The response is a live stream, so these headers stop clients and proxies from
                // caching a stale frame sequence.
                r.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
                r.addHeader("Access-Control-Allow-Origin", "*");
                r.addHeader("Connection", "keep-alive");
                action = "Image Found";
            }
        }
        else if( method.equals("/videoh264")) {
            if (relayStream==null) {
                fileStore.logWarning("ERROR with PipedInputStream!");
            }
            BufferedInputStream bif = new BufferedInputStream(relayStream);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "video/mp4", bif);
            action = "Serving H264 Video";
        }
        //RESET CONNECTION
        else if (method.equals("/resetConnection")) {
            streaming = false;
            relaying = false;
            r = NanoHTTPD.newFixedLengthResponse("closing connection");
            action = "Reset the current stream";
        }

        //SETUP RELAY
        else if( method.contains("/setupRelay")) {
            String clientAddress = session.getRemoteIpAddress();

            // A second setup while relaying leaves relayIndex unchanged and replies with the
            // current client's address, or "use_client_address" if none was recorded.
            if(relaying) {
                action = relayClientAddress;
                if (action == null) {
                    action = "use_client_address";
                }
                r = NanoHTTPD.newFixedLengthResponse(action);
            }
            else {
                int msgIndex = parseRelayIndex(method);
                if(isAuthorized(userString)) {
                    setRelayIndex(msgIndex);
                    relaying = true;
                    relayClientAddress = clientAddress;
                    r = NanoHTTPD.newFixedLengthResponse("Setup Complete");
                    action = "Setting up Video Stream";
                }
                else {
                    r = NanoHTTPD.newFixedLengthResponse("Authorization Error");
                }

            }

        }
        //START RELAY
        else if (method.contains("/startRelay")) {

            // streaming is set before the credential check, so it is true even when authorisation
            // fails.
            streaming = true;
            if(isAuthorized(userString)) {
                relayClientAddress = session.getRemoteIpAddress();
                BufferedInputStream bif = new BufferedInputStream(relayStream);
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "video/x-motion-jpeg", bif);
                action = "Starting Video Stream";
            }
            else {
                r = NanoHTTPD.newFixedLengthResponse("Authorization Error");
            }
        }
        //START WEB RELAY
        else if (method.equals("/startWebRelay")) {

            streaming = true;
            if(isAuthorized(userString)) {
                r = NanoHTTPD.newFixedLengthResponse(getRelayUrl());
                action = "Starting Video Stream";
            }
            else {
                r = NanoHTTPD.newFixedLengthResponse("Authorization Error");
            }
        }

        //SERVED FILES
        else if( method.contains("refresh_white.png")) {
            // Each icon request wraps the cached bytes in a new stream, so concurrent requests
            // read independently of one another.
            ByteArrayInputStream bif1 = new ByteArrayInputStream(refreshIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Refresh";
        }
        else if( method.contains("close_white.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(closeIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Close";
        }
        else if( method.contains("resize_smaller.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(smallerIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Smaller";
        }
        else if( method.contains("file_video.png")) {
            // "file_video.png" also contains "video.png", so this branch must stay above the
            // video.png branch or it would never be reached.
            ByteArrayInputStream bif1 = new ByteArrayInputStream(videoFileIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Viewing Video List";
        }
        else if( method.contains("file_image.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(imageFileIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Viewing Image List";
        }
        else if( method.contains("download.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(downloadIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "download";
        }
        else if( method.contains("resize_larger.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(largerIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Larger";
        }
        else if( method.contains("camera_iris_white.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(snapshotIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Snapshot";
        }
        else if( method.contains("video.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(videoIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Video Start";
        }
        else if( method.contains("video_off.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(videoOffIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Video Stop";
        }
        else if( method.contains("hyakume_icon2.png")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(appIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Serving Icon";
        }
        else if (method.contains("/setVideoFile")) {

            if(session.getParameters().containsKey("video")) {
                // keep only the file name so the path cannot leave the Video folder
                videoFileName = new File(Objects.requireNonNull(session.getParameters().get("video")).get(0)).getName();
            }
            r = NanoHTTPD.newFixedLengthResponse("set");
            action = "video file set";
        }
        //STORED FILES
        else if ((method.contains("/getBitmap") || method.contains("/getMP4") || method.contains("getVideoFragment")
                || method.contains("/getVideoFile") || method.contains("/getImageFile"))
                && !isAuthorized(userString)) {
            r = NanoHTTPD.newFixedLengthResponse("Authorization Error");
        }
        else if (method.contains("/getBitmap")) {

            // The last path segment is the file name: "/getBitmap/snap1.png" opens
            // "<storage>/Snapshot/snap1.png". A missing file throws and yields "not found!".
            String[] uriPeriod = TextUtils.split(method, "/");
            String imgFileName = uriPeriod[uriPeriod.length - 1];
            String filePath = String.format(Locale.US,"/Snapshot/%s",imgFileName);

            try {
                FileInputStream fis = new FileInputStream(fileStore.getStorageDir() + filePath);
                BufferedInputStream bif = new BufferedInputStream(fis);
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
                action = "serving image file";
            } catch (Exception e) {
                fileStore.logWarning("error!");
                r = NanoHTTPD.newFixedLengthResponse("not found!");
                action = "error!";
            }
        }
        else if (method.contains("/getMP4")) {

            String[] uriPeriod = TextUtils.split(method, "/");
            String vidFileName = uriPeriod[uriPeriod.length - 1];
            String filePath = String.format(Locale.US,"/Video/%s",vidFileName);

            try {
                FileInputStream fis = new FileInputStream(fileStore.getStorageDir() + filePath);
                BufferedInputStream bif = new BufferedInputStream(fis);
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "video/mp4", bif);
                action = "serving video file";
            } catch (Exception e) {
                fileStore.logWarning("error!");
                r = NanoHTTPD.newFixedLengthResponse("not found!");
                action = "error!";
            }
        }

        else if (method.contains("/getFileSize")) {

            // File.length() returns 0 for a file that does not exist, so an unknown name is
            // answered with "0" rather than an error.
            String[] uriPeriod = TextUtils.split(method, "/");
            String vidFileName = uriPeriod[uriPeriod.length - 1];
            String retFileSize;
            String filePath = fileStore.getStorageDir().toString().concat("/Video/").concat(vidFileName);
            File getFile = new File(filePath);
            retFileSize = String.valueOf(getFile.length());

            r = NanoHTTPD.newFixedLengthResponse(retFileSize);
            action = retFileSize;
        }

        else if (method.contains("/setImageFile")) {
            if(session.getParameters().containsKey("image")) {
                // keep only the file name so the path cannot leave the Snapshot folder
                imageFileName = new File(Objects.requireNonNull(session.getParameters().get("image")).get(0)).getName();
            }
            r = NanoHTTPD.newFixedLengthResponse("set");
            action = "video file set";

        }
        else if( method.contains("/getVideoFile")) {

            // Uses the name stored by /setVideoFile. Before that call, %s formats null as "null",
            // the open fails and "not found!" is returned.
            String filePath = String.format(Locale.US,"/Video/%s",videoFileName);

            try {
                FileInputStream fis = new FileInputStream(fileStore.getStorageDir() + filePath);
                BufferedInputStream bif = new BufferedInputStream(fis);
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "video/mp4", bif);
                action = "serving video file";
            } catch (Exception e) {
                r = NanoHTTPD.newFixedLengthResponse("not found!");
                action = "error!";
            }
        }
        else if( method.contains("getVideoFragment")) {

            // Unlike the other file paths, this one puts the appName folder under storage and
            // always opens the same fixed file name.
            String filePath = String.format(Locale.US,"/%s/Video/%s",appName, "input1_dashinit.mp4");

            try {
                FileInputStream fis = new FileInputStream(fileStore.getStorageDir() + filePath);
                BufferedInputStream bif = new BufferedInputStream(fis);
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "video/mp4", bif);
                action = "serving video file";
            } catch (Exception e) {
                r = NanoHTTPD.newFixedLengthResponse("not found!");
                action = "error!";
            }
        }
        //RELAY INFO
        else if (method.contains("/getRelayInfo")) {
            String relayInfo = "";
            String relayType = "image";
            // "/getRelayInfo/video" lists videos; any URI without "video" lists snapshots.
            if (method.contains("video")) {
                relayType = "video";
            }

            relayInfo = buildRelayInfo(relayType);
            r = NanoHTTPD.newFixedLengthResponse(relayInfo);
            action = "relay info";
        }
        else if (method.contains("/getImageFile")) {
            String filePath = String.format(Locale.US,"/Snapshot/%s",imageFileName);

            try {
                FileInputStream fis = new FileInputStream(fileStore.getStorageDir() + filePath);
                BufferedInputStream bif = new BufferedInputStream(fis);
                r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
                action = "serving image file";
            } catch (Exception e) {
                r = NanoHTTPD.newFixedLengthResponse("not found!");
                action = "error!";
            }
        }
        //ACTIVE RELAY IMAGES
        else if (method.contains("_relay.png")) {
            // "/x/FrontDoor_relay.png" gives "FrontDoor". An unknown name falls back to camera 0
            // instead of failing.
            String streamName = method.substring(method.lastIndexOf("/")+1);

            String targetName = streamName.replace("_relay.png","");
            int snapIndex = findCameraIndexByName(targetName);
            if (snapIndex<0) {
                snapIndex = 0;
            }
            Bitmap bitmap = ((CameraStream)cameras.get(snapIndex)).getSnapshot();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The snapshot is re-encoded as PNG for every request; PNG is lossless, so the quality
            // argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
            byte[] imgBytes= stream.toByteArray();
            ByteArrayInputStream bif1 = new ByteArrayInputStream(imgBytes);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/png", bif);
            action = "Image Found";

        }
        //HTML CLIENT
        else if (method.equals("/webclient") || method.equals("/webClient")) {
            int serverApi = Build.VERSION.SDK_INT;
            // The page template gets SERVER-API and APP-NAME replaced and then goes through
            // String.format with webRelayUrl. The template therefore needs exactly one %s, and any
            // literal percent sign in it must be doubled.
            String htmlText = context.getResources().getString(StringIds.webClientPage).replace("SERVER-API",String.valueOf(serverApi)).replace("APP-NAME",appName);
            String insertStr = context.getResources().getString(StringIds.webClientHeader);
            insertStr = insertStr.concat(String.format(Locale.US, htmlText, webRelayUrl));
            logger.deliver("Client:19");
            // Marking the client as BROWSER is what turns on the socket heartbeat payload and the
            // close log.
            clientType = "BROWSER";
            r = NanoHTTPD.newFixedLengthResponse(insertStr);
            action = "Getting Authentication";

        }
        else if (method.contains("/cameraIndex")) {
            // "/cameraIndex/Porch" returns Porch's list position as text, or "-1" if no camera
            // with that name is up.
            r = NanoHTTPD.newFixedLengthResponse(String.valueOf(findCameraIndex(TextUtils.split(method.substring(1), "/")[1])));
            action = "Camera Index";
        }
        else if (method.contains("/startRecord")) {
            action = "START RECORD";
            r = NanoHTTPD.newFixedLengthResponse("START RECORD");
        }
        else if (method.contains("/stopRecord")) {
            action = "STOP RECORD";
            r = NanoHTTPD.newFixedLengthResponse("STOP RECORD");
        }
        else if (method.contains("/getVideoList")) {
            ArrayList videoList = listVideos();
            if (videoList.size() == 0) {
                listText = "EMPTY";
            }
            else {
                // the first listed entry is not a file
                videoList.remove(0);
                // Each file becomes a clickable div that calls downloadVideo with the file name;
                // the image list below uses downloadImage the same way.
                for (FileEntry entry : (ArrayList<FileEntry>) videoList) {
                    listText = listText.concat(String.format(Locale.US,
                            "<div class=\"vid\" onClick=\"downloadVideo('%s');\">%s</div>",
                            entry.name, entry.name));
                }
            }
            r = NanoHTTPD.newFixedLengthResponse(listText);
            action = "GET VIDEO LIST";
        }
        else if (method.contains("/getImageList")) {
            ArrayList imageList = listSnapshots();
            if (imageList.size() == 0) {
                listText = "EMPTY";
            }
            else {
                // the first listed entry is not a file
                imageList.remove(0);
                for (FileEntry entry : (ArrayList<FileEntry>) imageList) {
                    listText = listText.concat(String.format(Locale.US,
                            "<div class=\"vid\" onClick=\"downloadImage('%s');\">%s</div>",
                            entry.name, entry.name));
                }
            }
            r = NanoHTTPD.newFixedLengthResponse(listText);
            action = "GET IMAGE LIST";
        }
        else if (method.contains("server.js")) {
            r = NanoHTTPD.newFixedLengthResponse(serverJs);
            action = "serving javascript";
        }
        else if (method.contains("server.css")) {
            r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/css", serverCss);
            action = "serving css";
        }
        else if (method.contains("favicon")) {
            ByteArrayInputStream bif1 = new ByteArrayInputStream(faviconIcon);
            BufferedInputStream bif = new BufferedInputStream(bif1);
            r = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/x-icon", bif);
            action = "Serving Icon";
        }

        //AUTH
        else if( method.equals("/auth3")) {

            retText = "";
            // The total counts every camera, including down ones, even though only up cameras with
            // a boundary produce entries.
            int numVideos = cameras.size();
            CameraStream cameraStream;

            if(isAuthorized(userString)) {
                for (int x = 0; x < cameras.size(); x++) {
                    cameraStream = (CameraStream) cameras.get(x);
                    if (cameraStream.isUp() && cameraStream.getBoundary() != null) {

                            // The authCameraFormat resource must accept these ten arguments in
                            // this exact order; the camera index is shown one-based, out of
                            // numVideos.
                            retText = retText.concat(String.format(Locale.US,
                                    context.getResources().getString(StringIds.authCameraFormat),
                                    cameraStream.getName(),
                                    "Images",
                                    (cameraStream.getName().replace(" ", "")),
                                    cameraStream.getLastUpdate(),
                                    cameraStream.getName(),
                                    cameraStream.getLastUpdate(),
                                    cameraStream.getWidth(),
                                    cameraStream.getHeight(),
                                    cameraStream.getIndex() + 1,
                                    numVideos));

                    }
                }
                // A successful login clears any streaming and relay state, so the client has to
                // set up a relay again.
                streaming = false;
                stopStream();

                r = NanoHTTPD.newFixedLengthResponse(retText);
                action = "Auth Completed";

            }
            else {
                r = NanoHTTPD.newFixedLengthResponse("LOGIN ERROR");
                action = "authorization failed";
            }


        }
        else {
            r = NanoHTTPD.newFixedLengthResponse("Invalid Request");
            action = "blank";
        }

        // Logs before returning. If the logger throws, a generic "problem serving content"
        // response is sent instead.
        try {
            if (action.equals("blank")) {
                logger.deliver("HTTP - " + method);
            }
            else {
                logger.deliver(action);
            }
            return r;
        } catch (Exception e) {
            try {
                return NanoHTTPD.newFixedLengthResponse("problem serving content");
            } catch (Exception e1) {
                return r;
            }
        }
    }
    public void setAppName(String x) {
        this.appName = x;
    }

    /**
     * Every camera whose name matches exactly gets the new size, not only the first match.
     */
    public void updateCamera(String name,int width,int height) {

        for(Object cam:cameras) {
            if(((CameraStream) cam).getName().equals(name)) {
                ((CameraStream) cam).setWidth(width);
                ((CameraStream) cam).setHeight(height);
            }
        }
    }

    public void setRelayIndex(int index) {
        this.relayIndex = index;
    }

    public void setHeaderSet(boolean y) {
        this.headerSet = y;
    }

    public void setPassword(String p) {
        this.password = p;
    }

    void setRelayStream(PipedInputStream inp) {
        this.relayStream = inp;
    }

    public void setClientCallback(RtspStreamer streamer) {
        this.clientCallback = streamer;
    }

    public void setRelayUrl(String y) {
        this.relayUrl = y;
    }

    public void setWebRelayUrl(String y) {
        this.webRelayUrl = y;
    }

    void setRelayActive(boolean mode) {

    }

    public void setUsername(String r) {
        this.username = r;
    }

    /**
     * Validates upgrade requests before the handshake: version 13 and a key are required, and
     * missing headers fail too, because equalsIgnoreCase(null) is false. All other requests go to
     * serveRequest.
     */
    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response r = null;
        Map<String, String> header = session.getHeaders();

        if (isWebsocketRequested(session)) {
            if (!"13".equalsIgnoreCase(header.get("sec-websocket-version"))) {
                r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "Invalid Websocket-Version "
                        + header.get("sec-websocket-version"));
            }
            else if (!header.containsKey("sec-websocket-key")) {
                r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "Missing Websocket-Key");
            }
            else {
                // socket is assigned before the handshake response is built, so onOpen can send
                // through it.
                socket = openWebSocket(session);
                r = socket.getHandshakeResponse();
                try {
                    // The accept header is derived from the client's key with SHA-1, as the
                    // WebSocket handshake requires; without that algorithm a 500 response is
                    // returned.
                    r.addHeader("sec-websocket-accept", NanoWSD.makeAcceptKey(header.get("sec-websocket-key")));
                } catch (NoSuchAlgorithmException e) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain",
                            "The SHA-1 Algorithm required for websockets is not available on the server.");
                }

                if (header.containsKey("sec-websocket-protocol")) {
                    // Only the first offered subprotocol is echoed: "chat,superchat" yields
                    // "chat".
                    r.addHeader("sec-websocket-protocol", Objects.requireNonNull(header.get("sec-websocket-protocol"))
                            .split(",")[0]);
                }
            }
        }
        else {
            r = serveRequest(session);
        }
        return r;
    }

    public void setWebClientEnabled(boolean y) {
        webClientEnabled = y;
    }

    /**
     * Stores the caller's list as-is; indices reported to clients refer to positions in this list.
     */
    public void setCameras(ArrayList cams) {
        this.cameras = cams;
    }

    class WebSocketSession extends NanoWSD.WebSocket {
        final NanoHTTPD.IHTTPSession request;

        WebSocketSession(NanoHTTPD.IHTTPSession request) {
            super(request);
            this.request = request;
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            // Clearing socketOpen ends the heartbeat loop once its current wait finishes.
            connected = false;
            socketOpen = false;
            if (clientType.equals("BROWSER")) {
                logger.deliver("SOCKET CLOSED");
            }
        }

        @Override
        protected void onException(IOException exception) {
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame message) {
            // Recognises three text commands. "Client Ready" calls into clientCallback, so
            // setClientCallback must have been called before a client sends it.
            String frameString=message.getTextPayload();

            if (frameString.equals("Header set")) {
                setHeaderSet(true);
            }
            if (frameString.startsWith("SocketMessage")) {
                logger.deliver(frameString);
            }
            if (frameString.equals("Client Ready")) {
                clientCallback.sendHeader();
            }
        }

        @Override
        protected void onOpen() {
            try {
                // Sends through the outer socket field, which serve() already set. If the send
                // throws, the flags stay false and no heartbeat thread starts.
                socket.send("Server Connected");
                connected = true;
                socketOpen = true;
                sendBytes(keepAlivePayload);
                new Thread(this::pumpHeartbeat).start();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        /**
         * Runs at a fixed rate: nextTime advances by the interval from the start, so a late send
         * does not push back later ones. Starting at 0, sends fall near 10000, 20000 and so on.
         * The inner loop sleeps again if woken early.
         */
        private void pumpHeartbeat() {
            long nextTime = System.currentTimeMillis();
            while (socketOpen) {
                nextTime += heartbeatIntervalMs;
                while (System.currentTimeMillis() < nextTime) {
                    try {
                        Thread.sleep(nextTime - System.currentTimeMillis());
                    } catch (Exception e) {}
                }
                try {
                    // The loop runs for every client until the socket closes, but only BROWSER
                    // clients are sent the payload.
                    if (clientType.equals("BROWSER")) {
                        sendBytes(keepAlivePayload);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
