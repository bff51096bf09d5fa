/*
 * Holds the settings and live state of one camera feed: fixed connection details (host, port,
 * credentials, stream type) and mutable state such as frame size, status text, flags and the
 * latest bitmaps. A stream source calls setFrame for each received image. setFrame records the
 * image's size, keeps it as lastBitmap, stores it as snapshot until setReady(true) is called, and
 * stamps lastUpdate with the local time. Other code reads the flags and getUrl to decide how to
 * connect and what to show. No method is synchronized, so threads sharing an instance must order
 * their own calls.
 */
package com.sylatix.hyakume20;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CameraStream {
    private String name;
    private String path;
    private final String host;
    private final String user;
    private final String password;
    private final String streamType;
    private String boundary;
    private int height;
    private int width;
    private int timeout;
    private int index;
    private String status;
    private String previousStatus;
    private String lastUpdate;
    private boolean motionDetected;
    private boolean up;
    private boolean relay;
    private boolean active;
    private boolean paused;
    private boolean ready;
    private boolean connected;
    private boolean enabled;
    private Bitmap snapshot;
    private Bitmap lastBitmap;
    private final String cameraList;
    private final int port;

    /**
     * Every stream starts OFFLINE in both status and previousStatus: not up, not connected, not
     * ready, but enabled, with zero size and timeout and an empty lastUpdate. boundary holds the
     * marker "ignore" until setBoundary replaces it.
     */
    public CameraStream(String name, String host, int port, String path, String user, String password,
                        String cameraList, int index, String streamType, boolean relay) {
        this.timeout = 0;
        this.paused = false;
        this.ready = false;
        this.active = false;

        this.name = name;
        this.host = host;
        this.port = port;
        this.path = path;
        width = 0;
        height = 0;
        status = "OFFLINE";
        previousStatus = "OFFLINE";
        snapshot = null;
        lastUpdate = "";
        this.user = user;
        this.password = password;
        up = false;
        enabled = true;
        this.cameraList = cameraList;
        this.index = index;
        this.relay = relay;
        boundary = "ignore";
        connected = false;
        this.streamType = streamType;
        motionDetected = false;
    }

    public void setSnapshot(Bitmap bitmap) {
        snapshot = bitmap;
    }

    // Current time as HH:mm:ss
    private String currentTime() {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
        // HH gives the 24-hour clock, e.g. 14:05:09, and the US locale keeps the digits ASCII.
        Locale locale = Locale.US;
        Calendar calendar = Calendar.getInstance(locale);
        SimpleDateFormat sdf = new SimpleDateFormat(
                "HH:mm:ss",
                locale
        );
        return sdf.format(calendar.getTime());
    }


    public boolean isReady() {
        return ready;
    }

    /**
     * A null bitmap keeps the previous size and lastBitmap but still updates status and time, and
     * before setReady(true) it also clears snapshot. status must not be null, since status.equals
     * would throw. up becomes true only for the exact, case-sensitive text "up".
     */
    public void setFrame(Bitmap bitmap,String status){
        if(bitmap != null) {
            // assign width and height from bitmap
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            lastBitmap = bitmap;
        }
        // Until the stream is marked ready, each frame replaces snapshot. Once ready, snapshot
        // changes only through setSnapshot.
        if(!isReady()) {
            snapshot = bitmap;
        }
        this.status = status;
        up = status.equals("up");
        lastUpdate = currentTime();
    }

    String getBoundary() {
        return boundary;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    String getLastUpdate() {
        return lastUpdate;
    }

    public void setActive(boolean flag) {
        active = flag;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setWidth(int w) {
        width = w;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Bitmap getSnapshot(){
        return snapshot;
    }

    public String getHost() {
        return host;
    }

    public int getHeight() { return height; }

    public int getWidth() { return width; }

    public String getCameraList(){
        return cameraList;
    }

    public int getIndex() { return index; }

    boolean isMotionDetected() {
        return motionDetected;
    }

    public void setMotionDetected(boolean motionDetected) {
        this.motionDetected = motionDetected;
    }

    public String getName() {
        return name;
    }

    public String getPassword() { return password; }

    public int getPort() {
        return port;
    }

    String getPreviousStatus (){
        return previousStatus;
    }

    void setPreviousStatus (String status){
        previousStatus = status;
    }

    boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean flag) {
        paused = flag;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPath() {
        return path;
    }

    public void setRelay(boolean flag) {
        relay = flag;
    }

    String getStatus() {
        return status;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Returns the same value as getLastUpdate: the time of the last setFrame, or an empty string
     * before any.
     */
    public String getTimestamp(){
        return lastUpdate;
    }

    public void setReady(boolean flag) {
        ready = flag;
    }

    public void setConnected(boolean flag) {
        connected = flag;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUser() {
        return user;
    }

    public String getUrl() {
        return String.format(Locale.US,"http://%s:%d%s", host, port, path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStreamType() {
        // A null streamType, which the constructor accepts, reads as "MJPEG".
        return streamType == null ? "MJPEG" : streamType;
    }

    public boolean isUp() {
        return up;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRelay() {
        return relay;
    }

}
