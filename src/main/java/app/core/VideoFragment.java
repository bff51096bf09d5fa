/*
 * Full-screen player for one saved video file, with a title, a media controller and a back button.
 * The host sets the path and the callback, and optionally a title, before the view is created.
 * onAttach builds the screen helper that onViewCreated and resizeVideo read. onViewCreated wires
 * the views and loads the video. Once the player is prepared, the view is sized to the screen and
 * playback starts a second later. The callback hears "fragment:slide:nofade" after setup and
 * "mp4:" plus the path when the back button is pressed.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sylatix.hyakume20.CameraManager;

public class VideoFragment extends Fragment {

    private StringCallback callback;

    private String videoPath;
    private String title;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * True only after setTitle; otherwise loadVideo uses the file name.
     */
    private boolean hasTitle =false;

    private VideoView videoView;
    private ImageView backButton;
    private CameraManager screenHelper;
    private int videoWidth;
    private int videoHeight;

    public void setVideoPath(String s){

        videoPath = s;
    }

    public void setTitle(String s){

        title = s;
        hasTitle = true;
    }

    public void setCallback(StringCallback callback) {

        this.callback = callback;
    }

    private void onSelect(View v){

        // Reports the video as "mp4:" plus its path, then goes back like the system back key.
        callback.deliver("mp4:" + videoPath);
        requireActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenHelper.setActivity(requireActivity());
        int [] screenDims = screenHelper.getScreenSize(requireActivity());
        float aspect = ((float)videoWidth / (float)videoHeight);
        videoHeight = screenDims[1];
        videoWidth = (int) (aspect * videoHeight);

        Toolbar toolbar = requireActivity().findViewById(ViewerIds.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(requireActivity(),ColorIds.toolbarText));
        toolbar.setTitle("Saved Video");
        // The toolbar gets its title and colour but stays invisible while the video is shown.
        toolbar.setVisibility(View.INVISIBLE);

        videoView = requireActivity().findViewById(ViewerIds.videoView);
        titleView = requireActivity().findViewById(ViewerIds.videoTitle);
        subtitleView = requireActivity().findViewById(ViewerIds.videoSubtitle);

        backButton = requireActivity().findViewById(ViewerIds.backButton);
        backButton.setOnClickListener(this::onSelect);

        final MediaController mediaController = new MediaController(getContext());
        // The controller is anchored to the video view so that its play and seek bar appears over
        // it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        loadVideo();

        // Sizing and playback wait for this callback, which fires once the player has loaded the
        // file.
        videoView.setOnPreparedListener(this::onPrepared);

        callback.deliver("fragment:slide:nofade");
    }

    private void loadVideo(){

        videoView.setVideoPath(videoPath);

        int index = videoPath.lastIndexOf("/");

        // Without a set title, the name after the last '/' is used, so "/movies/clip.mp4" shows
        // "clip.mp4". Both title views get the same text.
        if(!hasTitle)title = videoPath.substring(index + 1);

        titleView.setText(title);
        subtitleView.setText(title);
    }

    private void onPrepared(MediaPlayer player){

        resizeVideo();
        final Handler mHandler = new Handler(Looper.getMainLooper());
        // Playback starts 1000 ms later on the main thread, and the back button appears only then.
        mHandler.postDelayed(this::startPlayback, 1000);
    }

    private void resizeVideo(){

        screenHelper.setActivity(requireActivity());
        int [] screenDims = screenHelper.getScreenSize(requireActivity());
        float screenWidth = screenDims[0];
        videoHeight = screenDims[1];
        // Height times screenWidth/height is just the screen width. A 2340x1080 screen gives a
        // view 1080 high and 2340 wide, so the video view fills the screen whatever the video's
        // own ratio.
        videoWidth = (int) (videoHeight * (screenWidth / videoHeight));

        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = videoWidth;
        params.height = videoHeight;

        // Only one of the two title views is made visible: the subtitle when the view is wider
        // than tall, the title otherwise.
        if(videoWidth > videoHeight){

            subtitleView.setVisibility(View.VISIBLE);
        }
        else {

            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void startPlayback(){

        videoView.start();
        backButton.setVisibility(View.VISIBLE);
    }

    public void stopPlayback(){

        // stopPlayback is called only while the video is playing, but the view is hidden either
        // way.
        if(videoView.isPlaying())videoView.stopPlayback();
        videoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ViewerLayoutIds.fragmentVideo,container, false);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Created here so it exists before onViewCreated and resizeVideo use it.
        screenHelper = new CameraManager(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}//end class
