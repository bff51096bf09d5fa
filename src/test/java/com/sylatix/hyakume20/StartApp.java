/*
 * Runs the app end to end inside a Robolectric JVM. Two local camera servers are started and a
 * camera row is written for each into the app's database. Splash is launched, and the intent it
 * starts is used to build MainActivity. The main looper is pumped while frames arrive, and the
 * drawn decor view is then written out as a PNG. The try-with-resources keeps both servers serving
 * until the screenshot is saved and closes them afterwards.
 */
package com.sylatix.hyakume20;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.MjpegCamera;
import stubs.RtspCamera;

/**
 * The README's start example: Robolectric is the host. It runs the camera stand-ins, stores one
 * camera for each, launches Splash, lets it open MainActivity and saves the main screen as
 * target/main-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        try (MjpegCamera mjpeg = new MjpegCamera().start(); RtspCamera rtsp = new RtspCamera().start()) {
            Context context = RuntimeEnvironment.getApplication();
            SQLiteDatabase db = context.openOrCreateDatabase("data1", Context.MODE_PRIVATE, null);
            CameraManager store = new CameraManager(context);
            // The port is read from the running server rather than fixed, because the no-argument
            // MjpegCamera constructor binds port 0, so the system picks a free port on each run.
            store.insertCamera(db, "Stand-in MJPEG", "127.0.0.1", mjpeg.port(), mjpeg.path(), "-", "-",
                    MainActivity.CAMERA_LIST, 0, 0, "MJPG");
            store.insertCamera(db, "Stand-in H.264", "127.0.0.1", rtsp.port(), "/live", "-", "-",
                    MainActivity.CAMERA_LIST, 1, 0, "H264");
            db.close();

            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            // Advances the main looper five seconds so that work Splash posts with a delay has run
            // before its started intent is read below.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // Robolectric has no H.264 decoder and gives a TextureView no surface: a pass-through decoder
            // and a surface stand in, so the H.264 camera's thumbnail comes as on a device (blank here)
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
            // Building MainActivity from the intent Splash actually started gives it the same
            // extras the app would pass on a device.
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
            ((MyGLTextureView) main.findViewById(R.id.mainStreamView)).setSurfaceTexture(new SurfaceTexture(0));
            // This waits about eight seconds in total. The real sleep lets network and decoder
            // threads make progress, and each idle delivers whatever they posted to the main
            // thread.
            for (int i = 0; i < 80; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            View root = main.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect. The relative path
                // resolves against the working directory, and opening the stream throws if that
                // directory has no target folder.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to " + png.getAbsolutePath());
        }
    }
}
