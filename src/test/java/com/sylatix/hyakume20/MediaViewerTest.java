/*
 * Robolectric tests of how saved snapshots and videos are opened. A file written into the app's
 * storage folder is picked from the chooser that a main-screen button shows, and it opens in an
 * in-screen fragment. That fragment's back button then hands the path on to the full-screen viewer
 * or player. Each test builds its own MainActivity through pick, which idles the main looper so
 * the chooser and the fragment transaction have run before any view is read. Delays in the viewers
 * are driven by advancing the looper clock, not by sleeping.
 */
package com.sylatix.hyakume20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import app.core.ImageFragment;
import app.core.VideoFragment;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {

    /** Saves a file into the storage folder, opens the main screen and picks the file from the entry's list. */
    private MainActivity pick(String folder, String name, int entry) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test does not create the subfolder, so it must already exist once the activity is
        // set up, or FileOutputStream throws.
        File file = new File(new File(new CameraManager(main).getStorageDir(), folder), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .png name gets a real 300×200 PNG so the viewers can decode it and its size can be
            // checked; any other name gets 2048 zero bytes, enough for the video chooser to list
            // it.
            if (name.endsWith(".png")) Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[2048]);
        }
        main.findViewById(entry).performClick();
        // Runs the click's posted work so the chooser dialog exists before it is fetched.
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The chooser's first entry must be this file, so the folder is expected to hold nothing
        // else.
        assertEquals(name, items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        // Lets the fragment transaction started by the selection finish before the caller reads
        // its views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private int screenHeight(MainActivity main) {
        return main.getResources().getDisplayMetrics().heightPixels;
    }

    @Test
    public void savedSnapshotOpensInFragmentThenLargeViewer() throws Exception {
        MainActivity main = pick("Snapshot", "shot.png", R.id.snapshotsButton);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ImageFragment);
        ImageView image = main.findViewById(R.id.imageView);
        // The decoded bitmap keeps the 300-pixel width written by pick, so the fragment loaded the
        // saved file itself.
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("shot.png", ((TextView) main.findViewById(R.id.imageName)).getText().toString());
        // the picture keeps its 3:2 shape at screen height
        assertEquals(screenHeight(main) * 3 / 2, image.getLayoutParams().width);

        main.findViewById(R.id.backButton).performClick();
        ShadowLooper.idleMainLooper();
        // Back removes the fragment before starting the large viewer, so the container is empty
        // afterwards.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyImageViewerLarge.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("IMAGEPATH").endsWith("/Snapshot/shot.png"));

        // Robolectric only records the start, so the recorded Intent is replayed into a fresh
        // viewer activity.
        MyImageViewerLarge large = Robolectric.buildActivity(MyImageViewerLarge.class, next).setup().get();
        ImageView largeImage = large.findViewById(R.id.largeImage);
        assertEquals(200, ((BitmapDrawable) largeImage.getDrawable()).getBitmap().getHeight());
        // The same rule holds in the large viewer: on a 470-pixel-high screen a 300×200 picture
        // gets 470 × 3 / 2 = 705 pixels of width.
        assertEquals(screenHeight(main) * 3 / 2, largeImage.getLayoutParams().width);
        assertEquals("shot.png", ((TextView) large.findViewById(R.id.imageName)).getText().toString());

        // a remote picture, handed over as a bitmap, keeps its shape too
        ImageFragment remote = new ImageFragment();
        // The remote: prefix is dropped from the shown name, and because the bitmap is set
        // directly, no file is read.
        remote.setPath("remote:Yard_1.png");
        remote.setBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        remote.setCallback(message -> { });
        // commitNow runs the transaction at once, so the fragment's views can be read on the next
        // line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, remote).commitNow();
        assertEquals("Yard_1.png", ((TextView) main.findViewById(R.id.imageName)).getText().toString());
        assertEquals(screenHeight(main) * 3 / 2, ((ImageView) main.findViewById(R.id.imageView)).getLayoutParams().width);
    }

    @Test
    public void savedVideoPlaysInFragmentThenLargePlayer() throws Exception {
        MainActivity main = pick("Video", "clip.mp4", R.id.videosButton);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof VideoFragment);
        VideoView video = main.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        // The shadow only records the path handed to the VideoView; nothing is decoded.
        assertTrue(player.getVideoPath().endsWith("/Video/clip.mp4"));
        assertEquals("clip.mp4", ((TextView) main.findViewById(R.id.videoTitle)).getText().toString());
        // playback and the button start one second after the player is ready
        player.getOnPreparedListener().onPrepared(null);
        // Advancing the looper clock a full second, not just idling, is what lets the delayed
        // start run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(main.findViewById(R.id.backButton).isShown());

        main.findViewById(R.id.backButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyVideoPlayerLarge.class.getName(), next.getComponent().getClassName());
        MyVideoPlayerLarge large = Robolectric.buildActivity(MyVideoPlayerLarge.class, next).setup().get();
        assertTrue(shadowOf((VideoView) large.findViewById(R.id.videoView)).getVideoPath().endsWith("/Video/clip.mp4"));
        assertEquals("clip.mp4", ((TextView) large.findViewById(R.id.portraitTitle)).getText().toString());
        assertNull(large.getSupportActionBar());
        // back before the delayed start: the stopped player is not started
        shadowOf((VideoView) large.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(new MediaPlayer());
        // onPrepared gets a real MediaPlayer here, and back runs before the clock moves; the
        // second of idling below then runs the delayed task after the stop.
        large.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(large.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesBackArrowAndTitlesBelow() throws Exception {
        MainActivity main = pick("Snapshot", "shot.png", R.id.snapshotsButton);
        // In landscape the image fragment's back button is GONE, not merely hidden.
        assertEquals(View.GONE, main.findViewById(R.id.backButton).getVisibility());
        // A second MainActivity is built for the video; only the new one is checked.
        main = pick("Video", "clip.mp4", R.id.videosButton);
        shadowOf((VideoView) main.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
        assertTrue(main.findViewById(R.id.videoSubtitle).isShown());
        assertFalse(main.findViewById(R.id.videoTitle).isShown());
    }

    @Test
    public void emptyFolderWarnsAndViewersCloseOnBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.videosButton).performClick();
        ShadowLooper.idleMainLooper();
        // With no saved videos no chooser appears; a toast says so instead.
        assertNull(ShadowDialog.getLatestDialog());
        // The toast uses a custom view whose second child holds the text.
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
        assertEquals(main.getString(R.string.mainNoFiles), toast.getText().toString());

        // a file gone since it was listed: its name, no picture
        MyImageViewerLarge image = Robolectric.buildActivity(MyImageViewerLarge.class,
                new Intent().putExtra("IMAGEPATH", "/gone/old.png")).setup().get();
        // For a path that no longer exists the viewer still shows the last path segment and sets
        // no drawable.
        assertEquals("old.png", ((TextView) image.findViewById(R.id.imageName)).getText().toString());
        assertNull(((ImageView) image.findViewById(R.id.largeImage)).getDrawable());
        image.onBackPressed();
        // Back does not finish the image viewer at once; it finishes only after 500 ms of looper
        // time, with a cancelled result.
        assertFalse(image.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(image.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(image).getResultCode());
        MyVideoPlayerLarge video = Robolectric.buildActivity(MyVideoPlayerLarge.class,
                new Intent().putExtra("VIDEOPATH", "/gone/old.mp4")).setup().get();
        video.onBackPressed();
        // The video player, by contrast, finishes straight away on back even though its file is
        // missing.
        assertTrue(video.isFinishing());
    }
}
