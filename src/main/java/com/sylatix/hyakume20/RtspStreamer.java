/*
 * Plays an H.264 RTSP camera stream into a MediaCodec decoder that renders to a Surface and, in
 * server mode, relays the stream to an HttpServer, either as raw Annex B NAL units or as JPEG
 * captures of the view written into a multipart pipe. start() builds the requests and, for every
 * mode but CLIENT, calls connect(true), which sends OPTIONS; readSdp, sendSetup and sendPlay then
 * each run on a new worker thread that starts the next, so the exchange always goes OPTIONS,
 * DESCRIBE, SETUP, PLAY. receiveRtp then stays on the PLAY thread, reassembling RTP packets into
 * NAL units for decodeFrame, until sendTeardown stops reception and closes the control socket. The
 * worker threads share the socket streams, readBuffer and the session fields, and start() reads
 * mode, outputActive and apiAtLeast22, so the setters must be called before it.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.core.MenuItem;
import app.core.IntegerIds;
import app.core.ResultCallback;

public class RtspStreamer {

    private CameraStream stream;
    private TextureView view;
    private Surface surface;

    // RTSP stuff
    private String optionsRequest;
    private String describeRequest;
    private String rtspUrl;

    /**
     * Base64-decoded from the SDP sprop-parameter-sets by readSdp; buildSpsPpsHeader puts a start
     * code before each to form the stream header.
     */
    private byte[] sps;
    private byte[] pps;

    /**
     * Stays -1 until an a=control line inside a video media section is parsed; sendSetup puts it
     * into the SETUP URL as controlTrack=videoTrack.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private String controlTrack;

    /**
     * Taken from the first number of client_port in the SETUP reply; receiveRtp binds its
     * DatagramSocket to this port.
     */
    private int serverPort;

    private MediaCodec decoder;

    private String host;
    private int port;
    /**
     * Session id parsed from the SETUP reply and repeated in PLAY and TEARDOWN.
     */
    private String session;
    /**
     * Local port offered in SETUP as a pair, so 5000 is sent as client_port=5000-5001.
     */
    private int rtpPort;
    
    private final boolean muted = false;

    private final ResultCallback listener;
    private final Handler mainHandler;
    private DatagramSocket rtpSocket;
    private Socket socket;
    private InputStream input;
    /**
     * Shared by every RTSP reply loop and also sizes the UDP packet buffer; DatagramSocket cuts
     * any longer datagram to 2048 bytes.
     */
    private final byte[] readBuffer = new byte[2048];
    private OutputStream output;
    private Thread worker;
    /**
     * Loop flag of receiveRtp; sendTeardown clears it, and so does the loop itself when it finds
     * the RTP socket closed.
     */
    private boolean receiving;
    private final boolean enabledFlag = false;
    /**
     * While true, idrRequester keeps rescheduling itself; receiveRtp sets it only outside snapshot
     * mode, and stopReceiving and sendTeardown clear it.
     */
    private boolean running;
    private boolean paused;
    /**
     * Set once sendHeader has delivered the SPS/PPS header; decodeFrame forwards raw NAL units to
     * the server only after that, so a client always gets the header first.
     */
    private boolean headerSent;
    private boolean outputActive = false;
    /**
     * Together with outputActive this picks the relay format in decodeFrame: true sends raw NAL
     * units, false sends JPEG captures of the view.
     */
    private boolean apiAtLeast22 = false;
    /**
     * Set when configureDecoder fails; while it is set no NAL unit reaches the decoder and readSdp
     * does not send SETUP.
     */
    private boolean decodeError = false;

    private String mode = "NONE";

    /**
     * Static, like scale, so setJpegQuality and setScale change the value for every instance.
     */
    private static int jpegQuality;
    private static float scale;

    private final Runnable idrRequester;
    private int sequenceNumber;
    private int frameCount;
    private int framesPerSequence;
    private final CameraManager settings;
    /**
     * Timeout passed to the MediaCodec dequeue calls, which take microseconds; it is static and
     * set by each constructor, so the last instance built decides it.
     */
    private static int dequeueTimeout;
    private byte[] mp4Header;
    private byte[] moofHeader;
    /**
     * Write end of the pipe whose read end openPipe gives to the server; captureSnapshot writes
     * each JPEG part into it.
     */
    private PipedOutputStream frameOut;
    private ByteArrayOutputStream jpegBuffer;
    private static ByteArrayOutputStream headerBytes;
    /**
     * Collects one NAL unit, start code first, across FU-A fragments; a new buffer replaces it
     * after each complete unit.
     */
    private ByteArrayOutputStream nalBuffer = new ByteArrayOutputStream();
    private boolean snapshotMode = false;
    private boolean startFrameSet = false;
    /**
     * Set when receiveRtp starts; presentation times are nanoseconds measured from it.
     */
    private long startNanos;
    private long presentationTime;
    private byte[] lastJpeg;
    private int spareCounter = 0;

    private boolean streamStarted = false;

    private final byte[] startCode = new byte[] { 0, 0, 0, 1 };
    private HttpServer server;

    /**
     * Reports "listener start" at once, loads the dequeue timeout and builds the repeating
     * idrRequester; no network or decoder work starts before start().
     */
    public RtspStreamer(Context context, ResultCallback listener, TextureView view) {

        this.listener = listener;
        listener.deliver(new MenuItem("listener start", -1));
        settings = new CameraManager(context);
        this.view = view;
        dequeueTimeout = settings.getIntRes(IntegerIds.dequeue_timeout);
        // Bound to the main looper, so every rescheduled idrRequester run happens on the UI thread
        // and starts its connect worker from there.
        mainHandler = new Handler(Looper.getMainLooper());

        // Keep-alive: while running, it sends OPTIONS again over the open connection through
        // connect(false) and then schedules itself again; the first run comes from receiveRtp.
        idrRequester = new Runnable() {

            @Override
            public void run() {
            try {
                if (running) {
                    connect(false);
                }
            }
            finally {
                // The reschedule sits in finally so the cycle goes on even if connect throws;
                // clearing running is the only way to stop it.
                if (running) {
                    mainHandler.postDelayed(idrRequester, settings.getIntRes(IntegerIds.idr_interval));
                }
            }
        }
        };


    } // end of constructor

    /**
     * Splits on single spaces and parses each token as a hex byte, so "0A 1F" gives {0x0A, 0x1F};
     * a doubled space gives an empty token and Integer.parseInt throws.
     */
    private byte[] hexToBytes(String hex) {
        String[] bytes = TextUtils.split(hex, " ");
        byte[] h = new byte[bytes.length];
        for (int i=0; i < bytes.length; i++) {
            h[i] = parseHexByte(bytes[i]);
        }
        return h;
    }

    /**
     * Returns a fixed byte block parsed from a hex string; configureDecoder stores it in
     * moofHeader in SERVER mode outside snapshot mode.
     */
    private byte[] getMoofHeader() {
        String moof = "00 00 01 C0 6D 6F 6F 66 00 00 00 10 6D 66 68 64 00 00 00 00 00 00 00 01 00 00 01 A8 " +
        "74 72 61 66 00 00 00 10 74 66 68 64 00 02 00 00 00 00 00 01 00 00 00 10 74 66 64 74 00 00 00 00 " +
        "00 00 00 00 00 00 01 80 74 72 75 6E 00 00 03 05 00 00 00 2D 00 00 01 C8 00 00 00 00 00 00 1C E1 " +
        "00 00 28 3C 00 00 16 AE 00 00 03 EA 00 00 13 C4 00 00 25 99 00 00 00 01 00 00 0B 7E 00 00 2C ED " +
        "00 00 0C 88 00 00 1A CE 00 00 15 EA 00 00 16 E3 00 00 10 1E 00 00 27 A1 00 00 13 23 00 00 15 49 " +
        "00 00 12 FD 00 00 13 3E 00 00 13 05 00 00 1B 49 00 00 16 27 00 00 00 01 00 00 0E CD 00 00 19 B7 " +
        "00 00 12 D1 00 00 15 9D 00 00 14 2B 00 00 13 15 00 00 12 8C 00 00 1E 11 00 00 11 DF 00 00 19 F8 " +
        "00 00 12 B6 00 00 15 5B 00 00 11 D7 00 00 12 74 00 00 13 0D 00 00 00 01 00 00 11 88 00 00 28 32 " +
        "00 00 08 59 00 00 27 D8 00 00 18 13 00 00 13 9E 00 00 0A 39 00 00 16 45 00 00 12 FE 00 00 14 19 " +
        "00 00 11 34 00 00 16 AF 00 00 10 C3 00 00 16 DD 00 00 14 B3 00 00 15 E6 00 00 0A 8A 00 00 18 BC " +
        "00 00 0F BB 00 00 00 01 00 00 09 1D 00 00 31 E0 00 00 19 58 00 00 14 77 00 00 09 A3 00 00 00 01 " +
        "00 00 0C D9 00 00 1E AB 00 00 11 FE 00 00 13 30 00 00 0C 56 00 00 24 8F 00 00 0F 1D 00 00 16 DB " +
        "00 00 05 67 00 00 16 1A 00 00 28 C3 00 00 13 47 00 00 0E 05 00 00 12 E2 00 00 06 97 00 00 16 32 " +
        "00 00 04 78 00 00 17 F5 00 00 0E ED 00 00 13 0B 00 00 02 1E 00 00 16 BF 00 00 1B 2B 00 00 17 F1 00 00 01";

        return hexToBytes(moof);
    }

    /**
     * Releases any earlier decoder, then creates an AVC decoder that renders to surface; the
     * decoded size is reported later through INFO_OUTPUT_FORMAT_CHANGED in decodeFrame. Any
     * failure sets decodeError, which keeps readSdp from sending SETUP.
     */
    private void configureDecoder() {
        try {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            decoder.configure(format, surface, null, 0);
            decoder.start();
            decodeError = false;
            // CLIENT mode does no RTSP work, so a configured decoder is the whole start and
            // readiness is reported here.
            if (mode.equals("CLIENT")) listener.deliver(new MenuItem("Client Ready", -1));
            if (mode.equals("SERVER") && !snapshotMode) {
                mp4Header = getMp4Header();
                moofHeader = getMoofHeader();
            }
        }
        catch (Exception ex) {
            settings.logWarning("Error Configuring MediaCodec");
            decodeError = true;
        }
    }

    /**
     * Returns another fixed byte block parsed from a hex string, kept in mp4Header under the same
     * condition as moofHeader.
     */
    private byte[] getMp4Header() {
        String mp4 =
        "00 00 00 1C 66 74 79 70 6D 70 34 32 00 00 00 01 69 73 6F 6D 6D 70 34 32 64 61 73 68 00 00 00 44 66 72 65 65 49 73 6F 4D 65 64 69 61 20 46 69 6C 65 20 50 72 6F 64 75 63 65 64 20 77 69 74 68 20 47 50 41 43 20 30 2E 37 2E 30 2D 72 65 76 30 2D 67 62 64 35 63 39 61 66 2D 6D 61 73 74 65 72 00 00 00 02 9F 6D 6F 6F 76 00 00 00 6C 6D 76 68 64 00 00 00 00 D8 B2 CD EF D8 B2 CD EF 00 00 02 58 00 00 00 00 00 01 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 40 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 02 00 00 00 48 6D 76 65 78 00 00 00 10 6D 65 68 64 00 00 00 00 00 00 00 00 00 00 00 20 74 72 65 78 00 00 00 00 00 00 00 01 00 00 00 01 00 00 00 01 00 00 00 00 00 01 00 00 00 00 00 10 74 72 65 70 00 00 00 00 00 00 00 01 00 00 01 E3 74 72 61 6B 00 00 00 5C 74 6B 68 64 00 00 00 07 D8 AC 52 21 D8 B2 CD EF 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 40 00 00 00 01 E0 00 00 01 40 00 00 00 00 01 7F 6D 64 69 61 00 00 00 20 6D 64 68 64 00 00 00 00 D8 AC 52 21 D8 AC 52 21 00 01 5F 90 00 00 00 00 55 C4 00 00 00 00 00 2C 68 64 6C 72 00 00 00 00 00 00 00 00 76 69 64 65 00 00 00 00 00 00 00 00 00 00 00 00 56 69 64 65 6F 48 61 6E 64 6C 65 00 00 00 01 2B 6D 69 6E 66 00 00 00 14 76 6D 68 64 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 24 64 69 6E 66 00 00 00 1C 64 72 65 66 00 00 00 00 00 00 00 01 00 00 00 0C 75 72 6C 20 00 00 00 01 00 00 00 EB 73 74 62 6C 00 00 00 9F 73 74 73 64 00 00 00 00 00 00 00 01 00 00 00 8F 61 76 63 31 00 00 00 00 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01 E0 01 40 00 48 00 00 00 48 00 00 00 00 00 00 00 01 00 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 00 18 FF FF 00 00 00 29 61 76 63 43 01 64 00 0D FF E1 00 0E 67 42 00 29 8D 8D 40 F0 53 40 3C 22 11 4E 01 00 04 68 CA 43 C8 FD F8 F8 00 00 00 00 10 70 61 73 70 00 01 00 00 00 01 00 00 00 00 00 10 73 74 74 73 00 00 00 00 00 00 00 00 00 00 00 10 73 74 73 63 00 00 00 00 00 00 00 00 00 00 00 14 73 74 73 7A 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 10 73 74 63 6F 00 00 00 00 00 00 00 00";
        
        return hexToBytes(mp4);
    }

    /**
     * Runs on the PLAY worker thread and blocks there for the whole stream; closing rtpSocket
     * elsewhere makes receive throw, and the empty catch then ends the method.
     */
    private void receiveRtp() {
        startNanos = System.nanoTime();
        if (server != null) server.setRelayActive(true);
        // openPipe and buildSpsPpsHeader must come before sendHeader, because sendHeader sends the
        // headerBytes that buildSpsPpsHeader fills.
        openPipe();
        buildSpsPpsHeader();
        // a relay client that said "Client Ready" before this stream started gets its header now
        sendHeader();
        // Reset so packets are dropped until the first IDR slice arrives, which keeps the decoder
        // from getting frames it cannot decode.
        streamStarted = false;
        try 
            {
            rtpSocket = new DatagramSocket(serverPort);
            byte[] packetBuffer = new byte[readBuffer.length];
            DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
            receiving = true;
            // Snapshot sessions end after one frame, so they start no keep-alive cycle.
            if (!snapshotMode) {
                running = true; 
                idrRequester.run();
            }
            while (receiving) {
                if (!rtpSocket.isClosed()) {
                rtpSocket.receive(packet);
                // Copies only the received length, because the packet buffer is reused for the
                // next receive.
                byte[] packetBytes = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), packetBytes, 0, packet.getLength());
                depacketizeFuA(packetBytes);
                }
                else {
                    receiving = false;
                }
            }
            // Reached only when the loop ends without an exception.
            rtpSocket.close();
            decoder.stop();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Assumes a fixed 12-byte RTP header; byte 12 is the NAL header of a single-unit packet or the
     * FU indicator of an FU-A fragment, and byte 13 is the FU header.
     */
    private void depacketizeFuA(byte[] packetBytes) {

            // 12 byte RTP header plus FU indicator and FU header
            if (packetBytes == null || packetBytes.length < 14) {
                return;
            }

            byte[] payload = Arrays.copyOfRange(packetBytes, 12, packetBytes.length);
            // Skips the FU indicator and FU header, so it holds fragment data only when packetType
            // is 28.
            byte[] nalbytes = Arrays.copyOfRange(packetBytes, 14, packetBytes.length);

            byte firstByte = payload[0];
            byte secondByte = payload[1];
            // The low five bits of the FU header give the type of the fragmented NAL unit; 0x80 is
            // its start bit and 0x40 its end bit.
            int fuType = secondByte & 0x1F;
            int startBit = secondByte & 0x80;
            int endBit = secondByte & 0x40;
            int packetType = firstByte & 0x1F;

            // only single NAL unit packets (types 1 to 23) and FU-A packets are handled
            if (packetType > 23 && packetType != 28) {
                return;
            }

            // Rebuilds the header of the fragmented unit from the indicator's F and NRI bits and
            // the FU type: indicator 0x7C with FU header 0x85 gives 0x60 + 0x05 = 0x65, an IDR
            // slice header.
            byte nalHeader = (byte) ((firstByte & 0xE0) + (secondByte & 0x1F));

            // The stream begins at the first IDR, whether it arrives whole or fragmented; on API
            // 22 and above the server is also sent "START:True".
            if ((packetType == 28 ? fuType : packetType) == 5 && !streamStarted) {
                if (apiAtLeast22) server.sendText("START:True");
                streamStarted = true;
            }

            if (!streamStarted) return;
        
            try {
                // single NAL unit packet: the whole NAL unit, its header byte included
                if (packetType != 28) {
                    // The payload already begins with its NAL header, so only the start code is
                    // added before it.
                    nalBuffer.write(startCode);
                    nalBuffer.write(payload);
                    if (!decodeError) decodeFrame(nalBuffer.toByteArray());
                    nalBuffer = new ByteArrayOutputStream();
                }
                // first FUA packet
                else if (startBit > 0 && endBit == 0) {
                    nalBuffer.write(startCode);
                    nalBuffer.write(nalHeader);
                    nalBuffer.write(nalbytes);
                } 
                // not first, not last packet
                else if (startBit == 0 && endBit == 0) {
                    nalBuffer.write(nalbytes);
                }
                // last FUA packet
                else {
                    nalBuffer.write(nalbytes); // add the last buffer piece
                    byte[] nal = nalBuffer.toByteArray();
                    if (!decodeError) decodeFrame(nal);
                    nalBuffer = new ByteArrayOutputStream();
                }
            }
            catch (Exception ex) {
                // Errors are reported only in snapshot mode; otherwise the packet is dropped.
                if (snapshotMode && listener != null) listener.deliver(new MenuItem("SNAPSHOT_ERROR", -1));
            }
    }

    /**
     * The & 0xFF keeps the low byte, so "FF" becomes the signed byte -1.
     */
    private byte parseHexByte(String h) {
        int num = Integer.parseInt(h, 16);
        return (byte)(num & 0xFF);
    }

    /**
     * In snapshot mode this is posted one second after the first rendered frame, to report the
     * stream name under "IDR".
     */
    private void requestIdr() {
        
        listener.deliver(new MenuItem("IDR", stream.getName(), null));
        
    }

    /**
     * Clears the last capture and gives the server the read end of a new pipe, writing the
     * multipart Content-Type line first so the reader sees it before any part. Writes block once
     * the pipe buffer is full, until the server reads. On failure frameOut is null.
     */
    private void openPipe() {
        lastJpeg = null;
        jpegBuffer = null;

        frameOut = new PipedOutputStream();
        try {
            server.setRelayStream(new PipedInputStream(frameOut));
            frameOut.write("Content-Type: multipart/x-mixed-replace; boundary=h264_boundary\r\n".getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
            frameOut = null;
        }
    }

    /**
     * On a worker thread: sends DESCRIBE, reads the whole reply, takes SPS, PPS and the track ids
     * from the SDP, configures the decoder and then sends SETUP.
     */
    private void readSdp() {

        worker = new Thread() {
            @Override
            public void run() {
                String outputString = describeRequest;
                try
                {
                    output.write(outputString.getBytes(), 0, outputString.length());
                    int count = 0;
                    int read = 0;
                    String inputString = "";
                    // Reads until the blank line plus Content-Length more characters have arrived:
                    // a header ending at index 120 with Content-Length 300 needs at least 424
                    // characters. If the server closes the connection, read returns -1, the String
                    // constructor throws and the catch ends the setup.
                    while (read == 0) {
                        count = input.read(readBuffer, 0, readBuffer.length);
                        String chunk = new String(readBuffer, 0, count);
                        inputString = inputString.concat(chunk);
                        // the whole answer: its header and the SDP of its Content-Length
                        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(inputString);
                        int end = inputString.indexOf("\r\n\r\n");
                        if (end >= 0 && inputString.length() >= end + 4 + (length.find() ? Integer.parseInt(length.group(1)) : 0)) read = 1;
                    }

                    boolean video = false;
                    boolean audio = false;

                    // SDP lines are delimited with \r\n
                    for (String m : TextUtils.split(inputString, "\r\n")) {
                        if (m.startsWith("m=")) {
                            audio = m.contains("audio");
                            video = m.contains("video");
                        }

                        // Takes the text after "sets=", cuts it at ';' and splits it on commas:
                        // the first item is the SPS and the second the PPS, both Base64.
                        if (m.startsWith("a=fmtp") && video && m.contains("sprop-parameter")) {
                            // Get sps and pps
                            String sprop = m.substring(m.indexOf("sprop-parameter"));
                            sprop = sprop.substring(sprop.indexOf("sets=") + 5);
                            if (sprop.contains(";")) sprop = sprop.substring(0, sprop.indexOf(";"));
                            String[] c = TextUtils.split(sprop.replace(";", "").replace(" ", ""), ",");
                            sps = Base64.decode(c[0], Base64.DEFAULT);
                            pps = Base64.decode(c[1], Base64.DEFAULT);
                        }
                        // A control value such as "trackID=1" gives controlTrack "trackID" and
                        // videoTrack 1; a value without '=' throws, and the catch ends readSdp
                        // before SETUP.
                        if (m.contains("a=control")) {
                            m = m.substring(m.indexOf("a=control")).replace("a=control:", "");
                            if (video) {
                                controlTrack = TextUtils.split(m, "=")[0];
                                videoTrack = Integer.parseInt((TextUtils.split(m, "=")[1]));
                            }
                            else if (audio) {
                                audioTrack = Integer.parseInt((TextUtils.split(m, "=")[1]));
                            }
                        }
                    }

                    // The decoder is configured before SETUP so that it is ready when packets
                    // start to flow.
                    configureDecoder();
                    if (!decodeError) sendSetup();
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }
        };
        worker.start();
    }

    /**
     * Runs on the decode thread: grabs the scaled view as a JPEG, keeps it for getSnapshot and
     * writes it as one multipart part; if frameOut is null the write throws and the empty catch
     * drops the part.
     */
    private void captureSnapshot() {
        jpegBuffer = new ByteArrayOutputStream();
        // A 640x480 view with scale 0.5 gives a 320x240 bitmap.
        Bitmap bitmap = view.getBitmap((int)(view.getWidth() * scale), (int)(view.getHeight() * scale));
        if (bitmap == null) return; 
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpegBuffer);
        lastJpeg = jpegBuffer.toByteArray();
        try {
            frameOut.write(("--h264_boundary\r\n" + "Content-Type: image/jpeg\n" + "Content-Length: " + 
            lastJpeg.length + "\r\n" + "\r\n").getBytes());
            frameOut.write(lastJpeg);
        }
        catch (Exception ex) { }
    }

    /**
     * With newSession true it opens the control socket, sends OPTIONS and chains to readSdp; with
     * false it only sends OPTIONS again on the open socket as a keep-alive.
     */
    private void connect(boolean newSession) {
        worker = new Thread() {
            @Override
            public void run() {
                String outputString = optionsRequest;
                int count = 0;
                int read = 0;
            try
            {
                if (newSession) {
                socket = new Socket(host, port);
                input = socket.getInputStream();
                output = socket.getOutputStream();
                }
                output.write(outputString.getBytes(), 0, outputString.length());
                String inputString = "";
                while (read == 0) {
                    count = input.read(readBuffer, 0, readBuffer.length);
                    String chunk = new String(readBuffer, 0, count);
                    inputString = inputString.concat(chunk);
                    // Any reply that contains "RTSP" ends the read; its content is not parsed.
                    if (inputString.contains("RTSP")) read = 1;
                }
                if (newSession) readSdp();
            }
            catch (Exception ex) 
            {
                try {
                    socket.close();
                    if (!snapshotMode) listener.deliver(new MenuItem("PLAYERROR", -1));
                }
                catch (Exception ex2) { }

                // The "_SNAPSHOT_TEST" stream name marks a connection test, so failure is reported
                // as _TESTBAD instead of Connect Error.
                if (stream.getName().equals("_SNAPSHOT_TEST")) {
                    listener.deliver(new MenuItem("_TESTBAD", -1));
                }
                else listener.deliver(new MenuItem("Connect Error", -1));
                // A failed new session also runs sendTeardown, so reception state and the running
                // flag are reset as well.
                if (newSession) sendTeardown();
            }
            }
        };
        worker.start();
    }

    /**
     * Sends PLAY with the parsed session; the first non-empty chunk counts as the reply, and
     * receiveRtp then runs on this same thread for the life of the stream.
     */
    private void sendPlay() {
        worker = new Thread() {
            @Override
            public void run() {
                String outputString = String.format(Locale.US, "PLAY %s RTSP/1.0\r\nCSeq: 4\r\nSession: %s\r\n\r\n", rtspUrl, session);
                int count = 0;
                int read = 0;
            try
            {
                output.write(outputString.getBytes(), 0, outputString.length());
                String inputString = "";
                while (read == 0) {
                    count = input.read(readBuffer, 0, readBuffer.length);
                    String chunk = new String(readBuffer, 0, count);
                    inputString = inputString.concat(chunk);
                    if (chunk.length() > 0) read = 1;
                }
                // PLAYING is reported before any RTP packet has arrived.
                listener.deliver(new MenuItem("PLAYING", -1));
                receiveRtp();
            }
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }
            }
        };
        worker.start();
    }

    /**
     * Asks for unicast RTP over UDP to rtpPort and rtpPort+1 for the video track, reads until a
     * Session header appears, parses the port and session, then starts PLAY.
     */
    private void sendSetup() {
        worker = new Thread() {
            @Override
            public void run() {
                String ports = String.format(Locale.US, "%d-%d", rtpPort, rtpPort + 1);
                String outputString = String.format(Locale.US, "SETUP %s/%s=%d RTSP/1.0\r\n", rtspUrl, controlTrack, videoTrack);
                    outputString = outputString.concat("CSeq: 3\r\nTransport: RTP/AVP/UDP;unicast;client_port=");
                    outputString = outputString.concat(ports);
                    outputString = outputString.concat("\r\n\r\n");

                int count = 0;
                int read = 0;
            try
            {
                output.write(outputString.getBytes(), 0, outputString.length());
                String inputString = "";
                while (read == 0) {
                    count = input.read(readBuffer, 0, readBuffer.length);
                    String chunk = new String(readBuffer, 0, count);
                    inputString = inputString.concat(chunk);
                    if (inputString.contains("Session: ")) read = 1;
                }

                for (String m : TextUtils.split(inputString, "\r\n")) {
                    
                    // The port is the first number after client_port in the reply, so
                    // "client_port=5000-5001" gives 5000.
                    if (m.contains("client_port")) {
                        m = m.substring(m.indexOf("client_port"));
                        m = m.replace("client_port=", "");
                        serverPort = Integer.parseInt(TextUtils.split(m, "-")[0]);
                    }
                }

                // Uses the last Session header, cut at ';' and at the line end with spaces
                // removed: "Session: 12345678;timeout=60" gives "12345678".
                inputString = inputString.substring(inputString.lastIndexOf("Session"));
                String sessionString = TextUtils.split(inputString, ":")[1];
                sessionString = TextUtils.split(sessionString, ";")[0];
                if (sessionString.contains("\r\n")) sessionString = TextUtils.split(sessionString, "\r\n")[0];
                session = sessionString.replace(" ", "");
                sendPlay();
            }
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }
            }
        };
        worker.start();
    }

   /**
    * Stops reception first so that receiveRtp's loop ends, then sends TEARDOWN and closes the
    * control socket on a worker thread.
    */
   public void sendTeardown() {

        worker = new Thread() {
            @Override
            public void run() {
                receiving = false;

                stopReceiving();

                if (!snapshotMode) running = false;

                String outputString =
                    String.format(Locale.US, "TEARDOWN %s RTSP/1.0\r\nCSeq: 6\r\nSession: %s\r\n\r\n", rtspUrl, session);

                int count = 0;
                int readCount = 0;
                int read = 0;
                String inputString = "";
            try
            {
                output.write(outputString.getBytes(), 0, outputString.length());
                // Reads at most three chunks: two chunks without "RTSP" are skipped, and the
                // third, any chunk with "RTSP", or end of stream ends the loop.
                while (read == 0) {
                    count = input.read(readBuffer, 0, readBuffer.length);
                    if (count > 0) {
                        readCount++;
                        String chunk = new String(readBuffer, 0, count);
                        inputString = inputString.concat(chunk);
                        // keep reading until an RTSP reply arrives or more than two chunks were read
                        if (readCount <= 2 && !chunk.contains("RTSP")) continue;
                    }
                    read = 1;
                }

                socket.close();
            }
            catch (Exception ex)
            {
                try {
                    socket.close();
                }
                catch (Exception ex2) { }
            }
            } 
        }; 

        worker.start();
    }

    /**
     * Closing rtpSocket unblocks receiveRtp's receive; exceptions from stopping or releasing the
     * decoder are ignored so that the running flag is still cleared.
     */
    private void stopReceiving() {
        if (rtpSocket != null && !rtpSocket.isClosed()) {
            rtpSocket.close();
        }
        if (decoder != null) {
            try {
                decoder.stop();
                decoder.release();
            } catch (Exception ex) { }
        }
        if (!snapshotMode) running = false;
    }

    /**
     * Builds 00 00 00 01 SPS 00 00 00 01 PPS into headerBytes and also starts a new nalBuffer,
     * dropping any partial unit; if sps or pps is null the write throws and headerBytes keeps its
     * previous value.
     */
    private void buildSpsPpsHeader() {
        // Add start code to front of NAL
        nalBuffer = new ByteArrayOutputStream();
        try {
        nalBuffer.write(startCode);
        nalBuffer.write(sps);
        nalBuffer.write(startCode);
        nalBuffer.write(pps);
        headerBytes = new ByteArrayOutputStream();
        nalBuffer.writeTo(headerBytes);
        }
        catch (Exception ex) { }
    }

    /**
     * Paints the texture opaque black with a short-lived EGL context of its own, so the view no
     * longer shows the last decoded frame; nothing is done for a null texture.
     */
    public void clearTexture(SurfaceTexture texture) {

        if (texture == null)
            return;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        egl.eglInitialize(display, null);

        int[] attributes = new int[] {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, attributes, configs, configs.length, numConfigs);
        // Takes the first config that matches the RGBA8888 ES2 attributes.
        EGLConfig config = configs[0];
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        });
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, texture, new int[] {
                EGL10.EGL_NONE
        });

        egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        egl.eglSwapBuffers(display, eglSurface);
        egl.eglDestroySurface(display, eglSurface);
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    /**
     * Decodes the latest JPEG that captureSnapshot made; it returns null before any capture and
     * after openPipe has cleared it.
     */
    public Bitmap getSnapshot() {
        if (lastJpeg != null) {
            return BitmapFactory.decodeStream(new ByteArrayInputStream(lastJpeg));
        }
        return null;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Nanoseconds between the start of receiveRtp and the last decodeFrame call.
     */
    long getPresentationTime() {
        return presentationTime;
    }

    public boolean isSnapshotMode() {
        return snapshotMode;
    }

    /**
     * Queues one NAL unit and then polls once for output, so each call releases at most one
     * decoded frame; a format change and a frame lead to different paths.
     */
    void decodeFrame(byte[] nal) {

        int length = nal.length;
        int inputBufferIndex;
        try {
            // If no input buffer frees up within the timeout, the unit is not queued and is lost,
            // but output is still polled.
            inputBufferIndex = decoder.dequeueInputBuffer(dequeueTimeout);
        }
        catch (Exception ex) {
            return;
        }
        // Frames are drawn to the surface except when raw NAL units are relayed: with outputActive
        // true and apiAtLeast22 false, render is true, so the view holds the frame that
        // captureSnapshot grabs.
        boolean render = !outputActive || !apiAtLeast22 || snapshotMode;
        presentationTime = System.nanoTime() - startNanos;
        if (inputBufferIndex >= 0)
        {   
            ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferIndex);
            if (inputBuffer != null) inputBuffer.put(nal);
            decoder.queueInputBuffer(inputBufferIndex, 0, length, presentationTime, 0);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputBufferIndex = decoder.dequeueOutputBuffer(info,dequeueTimeout);
        // The format change carries the decoded size; snapshot mode sets the view to half of it,
        // so 1280x720 gives a 640x360 layout, and reports DIMS, while the test stream only reports
        // TESTGOOD.
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            MediaFormat format = decoder.getOutputFormat();
            int width = format.getInteger("width");
            int height = format.getInteger("height");
            if (snapshotMode)
            {
                // test
                if (stream.getName().equals("_SNAPSHOT_TEST")) {
                    listener.deliver(new MenuItem("TESTGOOD", -1));
                }
                else {
                view.getLayoutParams().width = width / 2;
                view.getLayoutParams().height = height / 2;
                listener.deliver(new MenuItem("DIMS", format.getInteger("width"), format.getInteger("height")));
                }
            }
        }
        else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {

            try {
            decoder.releaseOutputBuffer(outputBufferIndex, render/*render surface*/);
            } catch (Exception ex) {
                return;
            }
            
            // In snapshot mode the first rendered frame ends the session, and the stream name is
            // reported one second later on the main thread.
            if (snapshotMode && streamStarted) {
                sendTeardown();
                Handler handler = new Handler(Looper.getMainLooper());       
                handler.postDelayed(() -> requestIdr(), 1000);
            }

            // Raw relay sends the unit that was just queued, and only after the header, so a
            // client never gets slices before SPS and PPS.
            if (outputActive && apiAtLeast22 && !snapshotMode && headerSent)
            {
                    try {
                        server.sendBytes(nal);
                    } catch (Exception ex) {
                    }
            }
            // JPEG pictures of the rendered surface for a client below API 22; an app client waits for its header
            else if (outputActive && !apiAtLeast22 && !snapshotMode) {
                // With framesPerSequence 3, the count runs 1 to 4 and the 4th frame resets it and
                // raises sequenceNumber, so one sequence spans framesPerSequence + 1 frames and
                // the log marks where each begins.
                if (frameCount == 0) {
                    settings.logWarning(String.format(Locale.US, "Sending sequence %d", sequenceNumber));
                }
                frameCount++;
                if (frameCount > framesPerSequence) {
                    frameCount = 0;
                    sequenceNumber++;
                }
                captureSnapshot();
            }
        }
    } // end of decode

    /**
     * Sends the SPS/PPS header only for raw relay to a connected server; a failure is only logged
     * and leaves headerSent false, so no NAL units follow.
     */
    void sendHeader() {

        if (outputActive && apiAtLeast22 && server != null && server.isConnected()) {
            try {
                server.sendBytes(headerBytes.toByteArray());
                headerSent = true;
            }
            catch (Exception ex) {
                settings.logWarning("ERROR Sending header");
            }
        }
    }

    public void start(CameraStream streamIn, TextureView viewIn, Surface surfaceIn, int port) {

        stream = streamIn;
        host = stream.getHost();
        this.port = stream.getPort();
        rtpPort = port;
        String path = stream.getPath();
        rtspUrl = String.format(Locale.US, "rtsp://%s:%d%s", host, this.port, path);
        view = viewIn;
        surface = surfaceIn;

        // Every request carries a fixed CSeq from 1 to 6, and the keep-alive OPTIONS reuses CSeq
        // 1.
        optionsRequest = String.format(Locale.US, "OPTIONS rtsp://%s:%d RTSP/1.0\r\nCSeq: 1\r\n\r\n", host, this.port);
        describeRequest = String.format(Locale.US, "DESCRIBE %s RTSP/1.0\r\nCSeq: 2\r\n\r\n", rtspUrl);

        framesPerSequence = settings.getIntRes(IntegerIds.frames_per_sequence);
        frameCount = 0;
        sequenceNumber = 0;

        // Every mode except CLIENT opens a new RTSP session; CLIENT clears the start-frame flag
        // and only prepares the decoder.
        if (mode.equals("SERVER") && outputActive) {
            connect(true);
        } 
        else if (mode.equals("SERVER") && !apiAtLeast22) { 
            connect(true);
        }
        else if (mode.equals("CLIENT")) {
            setStartFrame(false);
            configureDecoder();
        }
        else connect(true);
    }

    public void setMode(String modeIn) {
        mode = modeIn;
    }

    /**
     * Turns a percentage into a fraction: 75 gives 0.75.
     */
    public void setScale(int scaleIn) {
        scale = ((float)scaleIn/100);
    }

    public void setPaused(boolean b) {
        paused = b;
    }

    public void setServer(HttpServer serverIn) {
        server = serverIn;
    }

    public void setJpegQuality(int quality) {
        jpegQuality = quality;
    }

    /**
     * LOLLIPOP_MR1 is API 22, so level 21 leaves the flag false and selects JPEG relay.
     */
    public void setApiLevel(int level) {
        apiAtLeast22 = level >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public void setOutputActive(boolean state) {
        outputActive = state;
    }

    /**
     * Decides whether the keep-alive runs, whether the first frame ends the session and whether
     * the fixed header blocks are loaded, so it must be set before start().
     */
    public void setSnapshotMode(boolean enable) {
        snapshotMode = enable;
    }

    /**
     * start() clears this flag in CLIENT mode; setting it only logs a warning.
     */
    void setStartFrame(boolean b) {
        startFrameSet = b;
        if (b) settings.logWarning("Start Frame Set!");
    }

} // end of class
