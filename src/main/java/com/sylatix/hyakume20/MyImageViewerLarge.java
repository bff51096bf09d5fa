/*
 * Shows one still image at full screen height with its aspect ratio kept, and captions it with a
 * name. onCreate resolves the path from the launching intent and reads only the image bounds to
 * get its size. The literal path "remote" maps to a fixed snapshot file under the helper's storage
 * directory. updateImageLayout then sizes the ImageView, sets the caption and decodes the full
 * bitmap. Leaving with back always returns RESULT_CANCELED with data "LARGE".
 */
package com.sylatix.hyakume20;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.core.ViewerIds;
import app.core.ViewerLayoutIds;

public class MyImageViewerLarge extends AppCompatActivity {

    private CameraManager helper;
    private ImageView imageView;
    private TextView nameView;
    private int imageWidth;
    private int imageHeight;
    private String imagePath;
    private String remoteName;
    private boolean isRemote = false;

    /**
     * Needs imageWidth and imageHeight already set and nonzero. It rescales them in place to the
     * screen height, so a second run keeps the ratio: 1777x1000 on a 1000-pixel-tall screen stays
     * 1777x1000.
     */
    private void updateImageLayout() {
        helper.setActivity(this);
        int[] screenSize = helper.getScreenSize(this);

        float aspect = (float) imageWidth / (float) imageHeight;

        imageHeight = screenSize[1];
        imageWidth = (int) (imageHeight * aspect);

        imageView.getLayoutParams().width = imageWidth;
        imageView.getLayoutParams().height = imageHeight;

// Show the remote name, or the filename from the imagePath
        if (isRemote)
            nameView.setText(remoteName
                    .replace("remote:", ""));
        else {
            // With no slash, lastIndexOf returns -1 and the whole path becomes the caption;
            // "/a/b/cat.png" gives "cat.png".
            int index = imagePath.lastIndexOf("/");
            String str = imagePath.substring(index + 1);
            nameView.setText(str);
        }

// Load the image if the file exists
        File imgFile = new File(imagePath);
        // A missing file leaves the view sized but empty.
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
        }
    }

// Hide the system bar
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();

        // API 30 and up hides only the status bars through the insets controller; older versions
        // use the legacy fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            getWindow().setDecorFitsSystemWindows(false);
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());

        } else {

            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
    }

    /**
     * Super is not called, so the result is set first and finish runs 500 ms later on the main
     * thread.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.setData(Uri.parse("LARGE"));
        setResult(RESULT_CANCELED, data);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

//initialize helper
        helper = new CameraManager(this);

        imagePath = intent.getStringExtra("IMAGEPATH");
        remoteName = intent.getStringExtra("REMOTE_NAME");

//special case: for remotes, use the temp snapshot file
        if (imagePath.equals("remote")) {
            imagePath = helper.getStorageDir().toString().concat("/Snapshot/").concat("tmpImage.png");
        }
//hide the system overlays
        setContentView(ViewerLayoutIds.imageViewerLarge);
        hideSystemUi();

// Fill the screen. Keep aspect ratio.
        helper.setActivity(this);
        int[] screenSize = helper.getScreenSize(this);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels load. For
        // example, 1920x1080 on a 1000-pixel-tall screen gives aspect 1.777 and a size of
        // 1777x1000.
        BitmapFactory.decodeFile(imagePath, bounds);
        imageWidth = bounds.outWidth;
        imageHeight = bounds.outHeight;
        float aspect = (float) imageWidth / (float) imageHeight;

        imageHeight = screenSize[1];
        imageWidth = (int) (imageHeight * aspect);

        imageView = findViewById(ViewerIds.largeImage);
        nameView = findViewById(ViewerIds.imageName);

// A name passed in means the image came from a remote
        if (remoteName != null)
            isRemote = true;


// size the view, set the name and load the image
        updateImageLayout();

        findViewById(ViewerIds.hiddenView).setVisibility(View.GONE);
    }
}
