/*
 * Encodes frames from a camera view into an H.264 MP4 on a background thread. configure() sets the
 * even-rounded size, an optional first frame and the file name prefix, and the setters pick the
 * source. setRunning(true) must come before start(): with running false the loop is skipped and
 * only the first frame and end of stream are written. The Recording polls currentStamp() about
 * every 66 ms; on a change it grabs a bitmap, converts it to YUV 4:2:0 and feeds the encoder, and
 * drain() moves the encoder output into the muxer. A failure clears running and posts "Encoder
 * Error" through the activity's static callbacks.
 */
package com.sylatix.hyakume20;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.core.StringCallback;

/**
 * Records what a camera view shows into an H.264 mp4 in the storage's Video folder. Frames come
 * from the MJPEG view's last bitmap, or from the TextureView the H.264 stream is decoded into; a
 * frame is encoded whenever the source reports a new one.
 */
public class ScreenRecorder {

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Used both as the encoder's frame rate and as the poll rate: the loop sleeps 1000 / 15 = 66
     * ms between checks, so at most about 15 frames are taken per second.
     */
    private static final int FRAME_RATE = 15;
    /**
     * Wait in microseconds (10 ms) for each input or output buffer request to the codec.
     */
    private static final long TIMEOUT_US = 10000;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MyGLTextureView glView;
    private TextureView textureView;
    private RtspStreamer frameStream;
    private boolean useTextureView;
    /**
     * Written by the caller's thread and read by the recording thread on every loop pass, hence
     * volatile; false ends the loop.
     */
    private volatile boolean running = false;

    private int width;
    private int height;
    private Bitmap firstFrame;
    private String name;
    private String outputPath;
    /**
     * The recording that owns the loop; start() replaces it, and an older Recording then sees
     * current != this and finishes its own file.
     */
    private volatile Recording current;

    public ScreenRecorder(Activity activity) {
        this.activity = activity;
    }

    public void configure(int width, int height, Bitmap firstFrame, String name) {
        // The encoder takes 4:2:0 frames, so both sides must be even.
        this.width = width & ~1;
        // Example: 641 x 481 becomes 640 x 480.
        this.height = height & ~1;
        this.firstFrame = firstFrame;
        this.name = name;
    }

    public void setGlView(MyGLTextureView view) {
        glView = view;
    }

    public void setTextureView(TextureView view) {
        textureView = view;
    }

    public void setFrameStream(RtspStreamer stream) {
        frameStream = stream;
    }

    public void setUseTextureView(boolean use) {
        useTextureView = use;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void start() {
        File dir = new File(new CameraManager(activity).getStorageDir(), "Video");
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // configure() must run first, because name, width and height are read here and by the
        // Recording.
        outputPath = new File(dir, String.format(Locale.US, "%s_%s.mp4", name, stamp)).getAbsolutePath();
        current = new Recording(dir, outputPath);
        // Each recording gets its own thread; a previous one stops on its next loop check, because
        // current no longer points to it.
        new Thread(current, "ScreenRecorder").start();
    }

    /** The source's time of its latest frame: it changes when a new frame has arrived. */
    private long currentStamp() {
        // With no stream to ask, System.nanoTime() differs on every call, so every poll counts as
        // a new frame.
        if (useTextureView) return frameStream != null ? frameStream.getPresentationTime() : System.nanoTime();
        return glView.getTimeStamp();
    }

    private Bitmap grabFrame() throws Exception {
        Bitmap frame;
        if (useTextureView) {
            // A TextureView hands out its content on the UI thread.
            FutureTask<Bitmap> grab = new FutureTask<>(() -> textureView.getBitmap(width, height));
            activity.runOnUiThread(grab);
            // Blocks the recording thread for up to one second; a timeout throws, and run()'s
            // catch ends the recording. getBitmap(width, height) already returns the encoder size.
            frame = grab.get(1, TimeUnit.SECONDS);
        } else {
            // a relaying view keeps its frames as JPEG bytes
            frame = glView.getRelay() ? glView.getBitmapFromByteArray() : glView.getBmp();
        }
        return frame;
    }

    /**
     * The camera activities act on "Encoder Error" through their static status callback; it is
     * their only way in, so it is looked up on the activity's class.
     */
    private void reportError() {
        // getDeclaredFields covers only fields declared on the activity's own class, not on its
        // superclasses. Each static StringCallback that is set gets the message, posted to the
        // main thread.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == StringCallback.class && Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    StringCallback callback = (StringCallback) field.get(null);
                    if (callback != null) mainHandler.post(() -> callback.deliver("Encoder Error"));
                } catch (IllegalAccessException e) {
                    // no callback to reach
                }
            }
        }
    }

    /** One recording: its own encoder and muxer, ended by setRunning(false) or a newer start(). */
    private class Recording implements Runnable {
        private final File dir;
        private final String path;
        private MediaCodec encoder;
        private MediaMuxer muxer;
        private boolean semiPlanar = false;
        private int track = -1;
        private boolean muxerStarted = false;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Recording(File dir, String path) {
            this.dir = dir;
            this.path = path;
        }

        @Override
        public void run() {
            try {
                MediaCodecInfo.CodecCapabilities capabilities = null;
                for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    // The encoder == null test keeps the first AVC encoder in list order; later
                    // matches are skipped.
                    if (encoder == null && codecInfo.isEncoder() && Arrays.asList(codecInfo.getSupportedTypes()).contains(MIME)) {
                        encoder = MediaCodec.createByCodecName(codecInfo.getName());
                        capabilities = codecInfo.getCapabilitiesForType(MIME);
                    }
                }
                if (encoder == null) throw new IOException("No " + MIME + " encoder");
                // Kept only if no listed format is semi-planar or planar; semiPlanar then stays
                // false and toYuv writes the planar layout.
                int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
                for (int format : capabilities.colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && !semiPlanar) {
                        colorFormat = format;
                        semiPlanar = format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    }
                }
                MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                // Four bits per pixel each second: 640 x 480 gives 1,228,800 bps.
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                // One key frame every second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                // The Video folder must exist before MediaMuxer opens the file.
                dir.mkdirs();
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                long startNanos = System.nanoTime();
                long lastStamp = currentStamp();
                // The first frame gets time 0; later frames are stamped with the microseconds
                // since startNanos, taken from the system clock and not from the source.
                if (firstFrame != null) encode(toYuv(firstFrame), 0, 0);
                while (running && current == this) {
                    long stamp = currentStamp();
                    // A frame is grabbed only when the source's stamp moves; a null bitmap skips
                    // the frame but still counts its stamp as seen.
                    if (stamp != lastStamp) {
                        lastStamp = stamp;
                        Bitmap frame = grabFrame();
                        if (frame != null) encode(toYuv(frame), (System.nanoTime() - startNanos) / 1000, 0);
                    }
                    Thread.sleep(1000 / FRAME_RATE);
                }
                // An empty input buffer flagged end-of-stream lets drain() wait for the encoder's
                // last output. muxer.stop() is only called once the muxer has started on the first
                // format change.
                encode(null, (System.nanoTime() - startNanos) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                if (muxerStarted) muxer.stop();
            } catch (Exception e) {
                // Only the current recording clears running, so a failing older recording does not
                // stop a newer one.
                if (current == this) running = false;
                reportError();
            } finally {
                // Release happens on every exit path; on the error path the muxer is released
                // without stop().
                if (encoder != null) encoder.release();
                if (muxer != null) muxer.release();
            }
        }

        private byte[] toYuv(Bitmap bitmap) {
            // A source of another size is scaled to the encoder size, so the width x height
            // indexing below fits the bitmap.
            if (bitmap.getWidth() != width || bitmap.getHeight() != height)
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            int frameSize = width * height;
            // A Y plane of width*height bytes plus two chroma planes of a quarter each: 640 x 480
            // gives 307200 + 153600 = 460800 bytes.
            byte[] yuv = new byte[frameSize * 3 / 2];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int c = argb[j * width + i];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    // Integer BT.601 limited-range luma: white (255, 255, 255) gives ((220*255 +
                    // 128) >> 8) + 16 = 219 + 16 = 235, and black gives 16.
                    yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    // Chroma comes from the top-left pixel of each 2 x 2 block, without averaging.
                    // k is that block's index: at 640 wide, pixel (4, 2) gives k = 1*320 + 2 =
                    // 322.
                    if ((j & 1) == 0 && (i & 1) == 0) {
                        byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        int k = (j / 2) * (width / 2) + i / 2;
                        // Semi-planar interleaves U and V after Y, so for k = 322 U goes to
                        // frameSize+644 and V to frameSize+645. Planar puts all U values first,
                        // then all V values a quarter frame later.
                        if (semiPlanar) {
                            yuv[frameSize + 2 * k] = u;
                            yuv[frameSize + 2 * k + 1] = v;
                        } else {
                            yuv[frameSize + k] = u;
                            yuv[frameSize + frameSize / 4 + k] = v;
                        }
                    }
                }
            }
            return yuv;
        }

        private void encode(byte[] yuv, long presentationUs, int flags) {
            // If no input buffer frees within 10 ms, this frame is not queued, but output is still
            // drained.
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = encoder.getInputBuffer(index);
                input.clear();
                if (yuv != null) input.put(yuv);
                // A null yuv is the end-of-stream marker, queued with size 0.
                encoder.queueInputBuffer(index, 0, yuv != null ? yuv.length : 0, presentationUs, flags);
            }
            drain(flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** Moves the encoder's output into the muxer; at the end of stream, until the last buffer. */
        private void drain(boolean endOfStream) {
            int waits = 0;
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Outside end of stream, the first empty poll returns so the capture loop is
                    // not held. At end of stream, up to 100 empty polls of 10 ms (about one
                    // second) are allowed.
                    if (!endOfStream || ++waits > 100) return;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can start only once the track format is known, and the encoder
                    // reports that format before its first real output.
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    // The codec config data is already in the output format given to addTrack, so
                    // it is not written as a sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    if (info.size > 0 && muxerStarted) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // The buffer flagged end-of-stream ends the drain.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
            }
        }
    }
}
