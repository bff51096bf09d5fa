/*
 * Drives camera pictures on a view through two loops: a thumbnail cycle on the main thread and a
 * live stream on a worker thread. The cycle, thumbTask, is started by setCameras and reposts
 * itself every snapshotIntervalMs. Each run handles the camera at currentIndex: it fetches MJPG
 * pictures through SnapshotFetcher, reports H264 cameras as SNAPSHOT items and polls relay
 * heartbeats now and then, then advances the index. attachStream hands a reader to StreamThread,
 * which decodes bitmaps into lastBitmap or, with relay set, copies JPEG frames into a pipe the
 * HTTP server reads. Outcomes reach the host as MenuItem values through resultCallback.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.SSLContext;

import app.core.JpegStreamReader;
import app.core.MenuItem;
import app.core.ResultCallback;
import app.core.StringCallback;

public class MyGLTextureView extends BaseTextureView {

    /**
     * Part header written before each relayed frame: the %s takes the boundary and the %d the
     * frame's byte count, so a boundary of "--mjpeg_boundary" yields a line beginning
     * "----mjpeg_boundary".
     */
    private static final String MULTIPART_HEADER = "--%s\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n";

    private Activity activity;
    private final CameraManager logger;
    /**
     * Raw list of CameraStream, cast on each read; thumbTask indexes it by currentIndex, and
     * setCameras replaces it only with a non-empty list.
     */
    private ArrayList cameras;
    private boolean thumbsEnabled = true;
    int thumbWidth = 0;
    int thumbHeight = 0;
    private Context context;
    /**
     * thumbsStarted and thumbsEnabled together gate requestFrame, startSnapshotThread and
     * SnapshotThread; stopThumbs clears both and startThumbs sets both.
     */
    private boolean thumbsStarted = false;

    private JpegStreamReader jpegReader = null;
    private StreamThread streamThread;
    private HttpServer httpServer;
    private SSLContext sslContext;
    private StringCallback stringCallback;
    private ResultCallback resultCallback;
    private SharedPreferences prefs;
    boolean verbose;
    private long startTime;

    /**
     * Volatile because stopStream clears it from the caller's thread while StreamThread reads it
     * in its loop condition.
     */
    private volatile boolean running = false;
    /**
     * True only while stopStream tears down a running stream; attachStream skips startThread while
     * it is set.
     */
    private boolean restarting = false;
    /**
     * Boundary sent in the last multipart Content-Type header; writeFrame puts it before each
     * frame.
     */
    private String boundary;
    private boolean serverQuery;
    private Handler handler;
    private Bitmap lastBitmap = null;
    private boolean frameRequested = false;
    CameraStream currentCamera;

    private Bitmap testBitmap;
    private boolean testMode;
    private boolean demoMode;
    int interval = 10000;
    /**
     * Delay between thumbnail runs in milliseconds; setSnapshotInterval takes seconds, so 10
     * seconds gives the default 10000.
     */
    private int snapshotIntervalMs = 10000;
    /**
     * Index of the next camera to visit; thumbTask wraps it to 0 after the last camera and also
     * resets it when it is out of range.
     */
    private int currentIndex;
    private int timeout = 0;
    private EGL10 eglContext;
    private GL10 glContext;
    private byte[] lastFrameBytes;
    private boolean cameraActive = false;
    private boolean relay = false;
    /**
     * Visit counters parallel to cameras, grown with zeros on demand; a count runs from 1 to 10
     * and then sticks at 11 until a heartbeat resets it.
     */
    private final List visitCounts = new ArrayList<>();
    private boolean relayMode = false;
    /**
     * Write end of the pipe whose read end goes to the HTTP server; replaced by each
     * writeMultipartHeader and closed by stopStream.
     */
    private PipedOutputStream pipeOut;
    private boolean skipMode = false;
    private long timeStamp;
    private boolean snapDelay = false;
    private boolean cycleMode = false;


    /**
     * One step of the thumbnail cycle, run on the main looper; the finally block posts the next
     * run.
     */
    private final Runnable thumbTask = new Runnable() {
        @Override
        public void run() {
            // With thumbnails off the run only reports MDR and returns without reposting, so the
            // cycle stops here.
            if (!thumbsEnabled) {
                resultCallback.deliver(new MenuItem("MDR", currentIndex));
                return;
            }
            int fSize = cameras.size();
            // An empty list returns without reposting; the cycle resumes only through a later call
            // such as refresh or scheduleThumbs.
            if (fSize == 0)
                return;

            // While snapDelay is set a run does nothing, not even repost; scheduleThumbs clears
            // it.
            if (!snapDelay) {
                CameraStream c;
                try {
                    c = (CameraStream) cameras.get(currentIndex);
                } catch (Exception e) {
                    // An index left past the end, for example 5 after the list shrank to 3
                    // cameras, is caught here and restarted at the first camera.
                    currentIndex = 0;
                    c = (CameraStream) cameras.get(currentIndex);
                }

                try {
                    // The list grows with zeros up to currentIndex, so a camera seen for the first
                    // time starts at 0 before the increment below.
                    if (visitCounts.size() <= currentIndex) {
                        if(verbose) logger.logWarning("adding camera index " + currentIndex);
                        while (visitCounts.size() <= currentIndex) visitCounts.add(0);
                        visitCounts.set(currentIndex, 0);
                    }
                    // Counting example: visits one to ten set 1 to 10; the eleventh finds 10,
                    // which is not below 10, and sets 11, the only value the heartbeat check
                    // accepts.
                    if (((int) visitCounts.get(currentIndex)) < 10) {
                        visitCounts.set(currentIndex, ((int) visitCounts.get(currentIndex)) + 1);
                    } else
                        visitCounts.set(currentIndex, 11);
                } catch(Exception e) {
                }
                try {
                    // Returning here still runs the finally block, so in skip mode the index
                    // advances and the next run is posted without contacting the camera.
                    if (skipMode) return;
                    if (c.isRelay()) {
                        // Only relay cameras whose counter passed 10 get a heartbeat, and
                        // the counter restarts from 0 afterwards. That is roughly one check every
                        // 11 visits.
                        if (!relay && ((int)visitCounts.get(currentIndex)) > 10){
                            // If relayMode is set or the camera is not ready, the count stays at
                            // 11 and the heartbeat is tried again on the next visit.
                            if (!relayMode && c.isReady()) {
                                checkHeartbeat(c, currentIndex);
                                visitCounts.set(currentIndex, 0);
                            }
                        }
                    } else {
                        if (thumbsEnabled) {
                            resultCallback.deliver(new MenuItem("CHECKSNAP", currentIndex));
                            // A camera with no stream type is treated as MJPG; a type containing
                            // neither MJPG nor H264 gets only the CHECKSNAP report.
                            String streamType = c.getStreamType() == null ? "MJPG" : c.getStreamType();
                            if (verbose) logger.logWarning(String.format(Locale.US, "Grabbing %s Camera %d: %s", streamType, currentIndex, c.getName()));
                            if (streamType.contains("MJPG")) {
                                // MJPG cameras always get this boundary. H264 cameras keep any
                                // boundary already set.
                                c.setBoundary("--mjpeg_boundary");
                                requestFrame(c);
                            } else if (streamType.contains("H264")) {
                                if (c.getBoundary() == null) {
                                    if (verbose) logger.logWarning(c.getName() +": Setting h264 stream boundary");
                                    c.setBoundary("--h264_boundary");
                                }
                                // H264 cameras are not fetched here; their index goes to the host
                                // as a SNAPSHOT item instead.
                                resultCallback.deliver(new MenuItem("SNAPSHOT", currentIndex));

                            }
                        } else {
                            resultCallback.deliver(new MenuItem("MDR", currentIndex));
                        }
                    }

                } catch(Exception e) {
                } finally {
                    // Advance with wrap-around: with three cameras, index 2 goes back to 0. This
                    // also runs after the skip-mode return or an exception above.
                    if (currentIndex < fSize - 1)
                        currentIndex++;
                    else
                        currentIndex = 0;
                    // Reposting from the finally block keeps the cycle going whatever happened to
                    // this camera; if thumbnails were switched off meanwhile, the cycle ends with
                    // one MDR report.
                    if (thumbsEnabled)
                        handler.postDelayed(thumbTask, snapshotIntervalMs);
                    else
                        resultCallback.deliver(new MenuItem("MDR", currentIndex));
                }
            }
        }
    };

    public MyGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // logger is built from the view's context; its preferences arrive later through
        // setSharedPreferences.
        logger = new CameraManager(context);
    }

    /**
     * Starts a fresh relay pipe for camera c: the server gets the read end, the boundary is kept
     * for writeFrame, and c's Content-Type line becomes the first bytes written. If any step
     * throws, pipeOut stays null.
     */
    private void writeMultipartHeader(CameraStream c) {
        String header = String.format(Locale.US, "Content-Type: multipart/x-mixed-replace; boundary=%s\r\n", c.getBoundary());
        pipeOut = null;
        boundary = c.getBoundary();
        if(verbose) logger.logWarning(header);
        try {
            pipeOut = new PipedOutputStream();
            httpServer.setRelayStream(new PipedInputStream(pipeOut));
            pipeOut.write(header.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            pipeOut = null;
        }
    }


    /**
     * Starts the stream worker only when none is running and a reader is attached; startTime is
     * the nanosecond baseline for timeStamp.
     */
    private void startThread() {
        if (running) return;
        if (jpegReader != null) {
            running = true;

            // stopStream sets streamThread to null after joining, so a stream started after a stop
            // gets a new thread.
            if (streamThread == null)
                streamThread = new StreamThread(context);
            startTime = System.nanoTime();
            streamThread.start();
        }
    }

    private void startThumbs() {
        thumbsStarted = true;
        thumbsEnabled = true;
        // Thumb runs happen on the main thread. The first run is immediate rather than posted.
        // A reload starts the cycle again: the run still queued on the old handler goes.
        if (handler != null) handler.removeCallbacks(thumbTask);
        handler = new Handler(Looper.getMainLooper());
        if(verbose) logger.logWarning("-----Thumbs Start (2)");
        thumbTask.run();
    }

    void requestFrame(CameraStream c) {
        // Java groups this as (!thumbsStarted | !thumbsEnabled) && !testMode: a stopped or
        // disabled cycle blocks the request unless test mode is on.
        if (!thumbsStarted | !thumbsEnabled && !testMode) return;
        try {
            // The camera gets the configured timeout and is paused before the fetcher is created;
            // an exception while creating it is only logged.
            c.setTimeout(timeout);
            c.setPaused(true);
            new SnapshotFetcher(activity, this, c, null, false);
        } catch (Exception e) {
            logger.logWarning("thread problem!");
        }
    }

    /**
     * Polls host:port/checkHeartbeat/<index> on the relay server with the camera's user and
     * password; for example host h, port 8080 and index 2 give "h:8080/checkHeartbeat/2". The
     * _SNAPSHOT_TEST camera uses 1000 instead of its index, and that value also chooses which
     * callback sees the answer.
     */
    public void checkHeartbeat(CameraStream camera, int index) {
        setServerQuery(true);
        if (verbose) logger.logWarning("Checking heartbeat: " + camera.getName());
        String creds = String.format(Locale.US, "%s:%s", camera.getUser(), camera.getPassword());
        int query = index;
        if (camera.getName().equals("_SNAPSHOT_TEST")) query = 1000;
        String url = String.format(Locale.US,"%s:%d/checkHeartbeat/%d",
                camera.getHost(),
                camera.getPort(),
                query);
        // The relay server speaks TLS as the Relay_SSL setting says, as for the live views.
        // The thumbnail cycle reports a live server only: a failure is the form's test result alone.
        StringCallback callback = query == 1000 ? stringCallback : answer -> {
            if (answer.startsWith("SERVER ALIVE")) stringCallback.deliver(answer);
        };
        new HeartbeatTask(activity, url, 2000, creds, callback, sslContext, prefs.getBoolean("Relay_SSL", false));
    }

    public boolean isRunning() {
        return running;
    }

    public void restartFromFirst() {
        currentIndex = 0;
        refresh();
    }

    /**
     * Cancels the queued run and runs the task now on the calling thread; if startThumbs never
     * ran, handler is null and the resulting exception is swallowed, so nothing happens.
     */
    public void refresh() {
        try {
            handler.removeCallbacks(thumbTask);
            thumbTask.run();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Unlike refresh, the next run waits a full interval and always starts at the first camera;
     * clearing snapDelay keeps that run from being skipped. handler must already exist.
     */
    public void scheduleThumbs() {
        handler.removeCallbacks(thumbTask);
        snapDelay = false;
        currentIndex = 0;
        handler.postDelayed(thumbTask, snapshotIntervalMs);
    }

    public void startSnapshotThread(JpegStreamReader reader, CameraStream camera) {
        // Precedence gives (thumbsStarted & thumbsEnabled) || testMode, so test mode decodes even
        // while the cycle is stopped.
        if (thumbsStarted & thumbsEnabled || testMode) new SnapshotThread(reader, camera).start();
    }

    public void fetchSnapshot(Activity activity, CameraStream camera, SSLContext context) {
        new SnapshotFetcher(activity, this, camera, context, camera.isConnected());
    }

    /**
     * The camera's index is what gets reported in MDR.
     */
    public void handleFailure(CameraStream camera, int width, int height) {
        // SnapshotThread calls this on the UI thread with 0 by 0; the size goes to the server
        // before the frame is marked down.
        httpServer.updateCamera(camera.getName(), width, height);
        camera.setFrame(null, "down");
        if (camera.getName().equals("_SNAPSHOT_TEST")) {
            testMode = false;
            resultCallback.deliver(new MenuItem("_TESTBAD", -1));
        } else {
            resultCallback.deliver(new MenuItem("MDR", camera.getIndex()));
        }
    }

    public void setThumbSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
    }

    /**
     *
     * @param stream input stream for the camera video stream
     */
    public void attachStream(JpegStreamReader stream, CameraStream c) {
        // In relay mode the pipe and header are set up before the reader is stored and the thread
        // started, so the first frame follows the header. During teardown the reader is stored but
        // no thread starts, and stopStream then clears it to null.
        if (relay) {
            httpServer.setRelayActive(true);
            writeMultipartHeader(c);
            jpegReader = stream;
            if (!restarting)
                startThread();
            if (verbose) logger.logWarning("Setting Stream Active");
        } else {
            jpegReader = stream;
            if (!restarting)
                startThread();
        }
    }

    /**
     * Decodes the last frame written to the relay pipe; lastFrameBytes is set only by writeFrame,
     * so this reflects relay mode only.
     */
    public Bitmap getBitmapFromByteArray() {
        return BitmapFactory.decodeStream(new ByteArrayInputStream(lastFrameBytes));
    }

    public Bitmap getBmp() {
        return lastBitmap;
    }

    public boolean getCameraActive() {
        return cameraActive;
    }

    public boolean getCycleMode() {
        return cycleMode;
    }

    public EGL10 getEglContext() {
        return eglContext;
    }

    public GL10 getGLContext() {
        return glContext;
    }

    public boolean getRelay() {
        return relay;
    }

    public boolean getRelayMode() {
        return relayMode;
    }

    public boolean getServerQuery() {
        return serverQuery;
    }

    public boolean getSnapDelay() {
        return snapDelay;
    }

    public int getSnapshotInterval() {
        // Integer division: 10000 ms gives 10, and 2500 ms would give 2.
        return snapshotIntervalMs / 1000;
    }

    public Bitmap getTestBitmap() {
        return testBitmap;
    }
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * An empty list is ignored and leaves the old list and cycle alone; a non-empty one restarts
     * the cycle at once from the current index.
     */
    public void setCameras(ArrayList cameras) {
        if (cameras.size() > 0) {
            this.cameras = cameras;
            thumbsEnabled = true;
            startThumbs();
        }
    }

    /**
     * restarting is set first, so an attachStream arriving during teardown does not start a
     * thread. The reader and the relay pipe are closed before the join, so a thread blocked
     * reading the camera or writing a full pipe wakes; the join is retried after interrupts until
     * the thread has really ended.
     */
    public void stopStream() {
        if (running)
            restarting = true;
        running = false;
        if (jpegReader != null) {
            try {
                jpegReader.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        if (pipeOut != null) {
            try {
                pipeOut.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        if (streamThread != null) {

            boolean retry = true;
            while(retry) {
                try {
                    streamThread.join();
                    retry = false;
                } catch (InterruptedException e){}
            }
            streamThread = null;
        }
        // The reader and restarting are cleared last, so the next attachStream can start a new
        // thread.
        jpegReader = null;
        restarting = false;
        if (relay) {
            httpServer.setRelayActive(false);
        }
    }


    /**
     * Clears both gates and the queued run; SnapshotThread runs still in flight then report MDR
     * and stop, except in test mode.
     */
    public void stopThumbs() {
        thumbsStarted = false;
        thumbsEnabled = false;
        if (handler != null) {
            handler.removeCallbacks(thumbTask);
            if(verbose) logger.logWarning("Stopping Thumb Thread");
        }
    }

    public boolean isThumbsEnabled() {
        return thumbsEnabled;
    }

    /**
     * The header format is one such as MULTIPART_HEADER; the boundary comes from the field.
     * lastFrameBytes changes only if both writes succeed.
     */
    public void writeFrame(String headerFormat, byte[] streamFrame) {
        try {
            // Example: boundary "--h264_boundary" and a 4000-byte frame write "----h264_boundary",
            // Content-Type: image/jpeg, Content-Length: 4000 and a blank line, then the JPEG
            // bytes. Any exception, including one from a null pipeOut, is dropped silently.
            pipeOut.write(String.format(Locale.US, headerFormat, this.boundary, streamFrame.length).getBytes());
            pipeOut.write(streamFrame);
            lastFrameBytes = streamFrame;
        } catch (Exception e) {
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    public void setBmp(Bitmap bmp) {
        this.lastBitmap = bmp;
    }
    public void setCameraActive(boolean active) {
        cameraActive = active;
    }
    public void setCycleMode(boolean cycleMode) {
        this.cycleMode = cycleMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }
    public void setEGLContext(EGL10 eglContext) {
        this.eglContext = eglContext;
    }
    public void setGLContext(GL10 glContext) {
        this.glContext = glContext;
    }

    public void setHttpd(HttpServer httpServer) {
        this.httpServer = httpServer;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }
    public void setOnTaskCompleted(StringCallback callback) {
        stringCallback = callback;
    }

    public void setRelay(boolean relay) {
        this.relay = relay;
    }
    public void setRelayMode(boolean relayMode) {
        this.relayMode = relayMode;
    }

    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }
    public void setServerQuery(boolean serverQuery) {
        this.serverQuery = serverQuery;
    }
    public void setSharedPreferences(SharedPreferences sharedPreferences){
        // The same preferences feed logger and the Relay_SSL and Enable_Motion lookups, so they
        // must be set before heartbeats or snapshots run.
        this.prefs = sharedPreferences;
        logger.setPrefs(prefs);
    }
    public void setSkipMode(boolean skipMode) {
        this.skipMode = skipMode;
    }
    public void setSnapIndex(int currentIndex) {
        // Sets the next camera and runs the task at once through refresh.
        this.currentIndex = currentIndex;
        refresh();
    }
    public void setSnapshotInterval(int seconds) {
        // Stored in milliseconds: 15 seconds becomes 15000.
        snapshotIntervalMs = seconds * 1000;
    }
    public void setTestBitmap(Bitmap bitmap) {
        testBitmap = bitmap;
    }

    public void setTestMode(boolean b) {
        testMode = b;
    }
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public class StreamThread extends Thread {
        StreamThread(Context context) {
        }

        /**
         * Loops until running is cleared by stopStream, by a handed-over frame or by more than 20
         * read errors.
         */
        public void run() {
            // failures is never reset on success, so errors count over the thread's whole life:
            // the 21st IOException or IllegalArgumentException stops the loop. Other runtime
            // exceptions are not caught and end the thread at once.
            int failures = 0;
            while (running) {

                try {
                    // A requested frame hands the current bitmap to currentCamera, marked up or
                    // down by whether a bitmap exists, and ends the stream.
                    if (frameRequested) {
                        frameRequested = false;
                        String photo = lastBitmap != null ? "up" : "down";
                        currentCamera.setFrame(lastBitmap, photo);
                        running = false;
                    } else if (!relay) {
                        // In demo mode nothing is decoded, so lastBitmap keeps whatever setBmp
                        // last stored.
                        if (!demoMode) {
                            lastBitmap = jpegReader.decodeBitmap(false);
                        }
                        // timeStamp is nanoseconds since startThread, updated on each pass.
                        timeStamp = System.nanoTime() - startTime;
                    } else {
                        if (relay && jpegReader != null) {
                            byte[] streamFrame = jpegReader.readImageBytes();
                            timeStamp = System.nanoTime() - startTime;
                            if (streamFrame != null) {
                                writeFrame(MULTIPART_HEADER, streamFrame);
                            } else {
                                logger.logWarning("Bytes null!");
                            }
                        }
                    }
                    // Without relay, a null bitmap ends the loop by break and leaves running set,
                    // so startThread starts nothing until stopStream clears it.
                    if (lastBitmap == null && !relay) break;
                } catch (IOException | IllegalArgumentException e) {
                    failures++;
                    if (failures > 20) {
                        running = false;
                        logger.logWarning("Stream Error!");
                    }
                }
            }
        }
    }


    /**
     * Decodes one picture from a one-shot reader: the _SNAPSHOT_TEST camera fills testBitmap and
     * sends a _TESTGOOD or _TESTBAD report, while other cameras get their frame, an optional
     * motion check, an MDR report and a size update on the server.
     */
    public class SnapshotThread extends Thread {

        Bitmap bitmap;
        final CameraStream camera;
        final JpegStreamReader reader;

        SnapshotThread(JpegStreamReader reader, CameraStream camera) {
            this.camera = camera;
            this.reader = reader;
        }


        public void run() {
            // Same grouping as in requestFrame: with the cycle stopped, MDR for currentIndex is
            // sent, and only test mode goes on to decode.
            if (!thumbsStarted | !thumbsEnabled) {
                resultCallback.deliver(new MenuItem("MDR", currentIndex));
                if (!testMode) return;
            }
            try {
                // A null decode is handled in the else branch below; a thrown exception goes to
                // handleFailure instead.
                if ((bitmap = reader.decodeBitmap(false)) != null) {
                    if (camera.getName().equals("_SNAPSHOT_TEST")) {
                        testBitmap = bitmap;
                        resultCallback.deliver(new MenuItem("_TESTGOOD", -1));
                        testMode = false;
                    } else {
                        int cIndex = camera.getIndex();
                        // Motion is compared only when the preference is on and an earlier
                        // snapshot exists. If the comparison throws, the motion flag keeps its old
                        // value.
                        boolean enableMotion = prefs.getBoolean("Enable_Motion", false);
                        if (camera.getSnapshot() != null && enableMotion) {
                            try {
                                boolean motionDetected = logger.detectMotion(bitmap, camera.getSnapshot(), camera.getName());
                                camera.setMotionDetected(motionDetected);
                            } catch (Exception e) {
                            }
                        }
                        // The motion check runs before setFrame; the host then gets MDR with the
                        // camera's own index, and the server gets the picture's size.
                        camera.setFrame(bitmap, "up");
                        resultCallback.deliver(new MenuItem("MDR", cIndex));
                        httpServer.updateCamera(camera.getName(), bitmap.getWidth(), bitmap.getHeight());
                    }
                } else {
                    logger.logWarning("OOPS!! Ran into a problem!");
                    // A size of 0 by 0 marks a decode that returned nothing.
                    httpServer.updateCamera(camera.getName(), 0, 0);
                    if (camera.getName().equals("_SNAPSHOT_TEST")) {
                        resultCallback.deliver(new MenuItem("_TESTBAD", -1));
                    } else {
                        int cIndex = camera.getIndex();
                        resultCallback.deliver(new MenuItem("MDR", cIndex));
                    }
                }
            } catch (Exception e) {
                // the camera failed while sending its picture
                activity.runOnUiThread(() -> handleFailure(camera, 0, 0));
            } finally {
                // one picture is taken: the camera's connection is not kept open
                try {
                    reader.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
