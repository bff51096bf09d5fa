/*
 * Full-screen viewer for one picture, which is either a file on disk or a bitmap handed in with a
 * path starting "remote". The host must call setPath and setCallback, and setBitmap for remote
 * pictures, before the view is created, because onViewCreated reads them. onAttach builds the
 * screen helper. onViewCreated fits the picture to the screen height and keeps its aspect ratio,
 * then layoutImage sizes the ImageView and fills it. The callback hears "fragment:slide:nofade"
 * once layout is done, and "png:" plus the path when the back arrow is pressed.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylatix.hyakume20.CameraManager;

import java.io.File;

public class ImageFragment extends Fragment{

    private final boolean enabled;

    private int width,height;
    private String path;
    private StringCallback callback;
    private ImageView imageView;
    private TextView nameView;
    private Bitmap bitmap;
    private CameraManager screenHelper;

    public ImageFragment() {
        enabled = false;
    }

    public void setBitmap(Bitmap bmp){

        bitmap = bmp;
    }

    public void setPath(String path) {

        this.path = path;
    }

    public void setCallback(StringCallback callback) {

        this.callback = callback;
    }

    private void onBackClicked(View v){

        // Reports the shown picture as "png:" plus its path, then pops back the same way the
        // system back key does.
        callback.deliver("png:" + path);
        requireActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenHelper.setActivity(requireActivity());
        int [] screenDims = screenHelper.getScreenSize(requireActivity());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the file's width and height are read into bounds and
        // no pixels are decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // a remote picture is no file: its size is the bitmap's from setBitmap
        if (path.startsWith("remote") && bitmap != null) {
            bounds.outWidth = bitmap.getWidth();
            bounds.outHeight = bitmap.getHeight();
        }
        width = bounds.outWidth;
        height = bounds.outHeight;
        float aspect = ((float)width / (float)height);
        boolean landscape = screenDims[0] > screenDims[1];
        // The height is fitted to the screen and the width follows the ratio. A 4000x3000 picture
        // on a 1080x2340 screen gives aspect 1.333, height 2340 and width 3120.
        height = screenDims[1];
        width = (int) (aspect * height);

        imageView = requireActivity().findViewById(ViewerIds.imageView);
        nameView = requireActivity().findViewById(ViewerIds.imageName);
        View overlay = requireActivity().findViewById(ViewerIds.imageOverlay);
        ImageView backArrow = requireActivity().findViewById(ViewerIds.backButton);
        screenHelper = new CameraManager(getContext());
        overlay.setOnClickListener(null);// consume events
        layoutImage();
        backArrow.setOnClickListener(this::onBackClicked);
        // Landscape is judged from the screen, not the picture, and in landscape the back arrow is
        // hidden.
        if(landscape) backArrow.setVisibility(View.GONE);
        callback.deliver("fragment:slide:nofade");
    }

    private void layoutImage(){

        screenHelper.setActivity(requireActivity());
        int [] dims = screenHelper.getScreenSize(requireActivity());
        // The size is recomputed from the fields onViewCreated already set. Since height is
        // already the screen height, the ratio is kept and the numbers come out the same, give or
        // take one pixel of integer truncation.
        float aspect = ((float)width / (float)height);
        height = dims[1];
        width = (int) (aspect * height);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;
        params.height = height;

        if(path.startsWith("remote")){

            imageView.setImageBitmap(bitmap);
            // Remote names drop the "remote:" prefix, so "remote:cam1.png" shows "cam1.png".
            nameView.setText(path.replace("remote:",""));
        }
        else {

            // The shown name is the text after the last '/', so "/sdcard/pics/a.png" gives
            // "a.png". A path with no '/' gives index -1, and then the whole path is shown.
            int index = path.lastIndexOf("/");
            String shortName = path.substring(index +1);
            nameView.setText(shortName);

            File file = new File(path);
            // A missing file leaves the ImageView empty, but the name is still shown.
            if(file.exists()){

                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(ViewerLayoutIds.fragmentImage,container,false);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The helper is created here so it exists before onViewCreated uses it.
        screenHelper = new CameraManager(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}//end class
