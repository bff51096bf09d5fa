/*
 * Shows a reference screen in which category labels lead to panels of entries, and each entry
 * expands or collapses one or more detail views with a height animation. onViewCreated looks up
 * every label, panel and title view through the host activity. It sends category clicks to
 * onCategoryClicked and entry clicks to onItemClicked, then signals the tracker callback. Opening
 * a category hides all panels and labels, fades in the chosen panel and stores the label and panel
 * in contentView and panelView, which toolbar navigation and resetMenu use to return to the label
 * list. Entry clicks map the entry's tag to detail views and toggle each one by its own
 * "collapsed"/"expanded" tag. The host must call setTracker, and setFonts if wanted, before the
 * view is created; it can read active and the current title.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sylatix.hyakume20.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Class: NavMenuFragment
//
// >>>>> reference menu with category panels and collapsible entries
//
//////////////////////////////////////////////////////////////////////////////////////////////////

public class NavMenuFragment extends Fragment
{
	// member
	private CameraManager helper;
	/**
	 * Receives "fragment:slide:fade" as the last step of onViewCreated and is used there without a
	 * null check, so setTracker must run before the view is created.
	 */
	private StringCallback tracker;
	/**
	 * Set only through setFonts. They are applied while views are bound in onViewCreated and again
	 * at click time in addMenuView and on expand, so calling setFonts later affects only the
	 * click-time changes.
	 */
	private Typeface regularFont, selectedFont;
	/**
	 * These are the eight views hidden when a category opens and faded back in on return. All of
	 * them except backButton are also the category labels bound in onViewCreated.
	 */
	private TextView overviewLabel, referenceLabel, infoLabel, networkLabel;
	private TextView backupLabel, helpLabel, logLabel, backButton;
	private TextView titleView;
	/**
	 * The seven category panels. switchPanel sets all of them to GONE before fading in the chosen
	 * one.
	 */
	private LinearLayout cameraPanel, listsPanel, settingsPanel, toolsPanel;
	private LinearLayout mediaPanel, relayPanel, clientPanel;
	/**
	 * Both are null until the first category is opened; then they hold the clicked label and its
	 * panel. switchPanel sets them together, so a non-null contentView means panelView is set as
	 * well.
	 */
	private View panelView, contentView;
	/**
	 * active becomes true when the back label is pressed and otherwise changes only through
	 * setActive. customFont becomes true in setFonts and gates every typeface change except the
	 * one on logLabel.
	 */
	private boolean active = false, customFont = false;

	// add menu view
	private void addMenuView(final ArrayList menuArray, Integer resId)
	{
		// The view is looked up through the host activity, so the id must resolve there, because
		// each listed view is later read through getTag(). With custom fonts the view must also be
		// a TextView to survive the cast below.
		menuArray.add(requireActivity().findViewById(resId));
		if (customFont) ((TextView)requireActivity().findViewById(resId)).setTypeface(selectedFont); 
	}

	// collapse view
	private void collapse(final View view)
	{
		// The height is captured once, at the click, so every frame shrinks from that value rather
		// than from a re-measured one.
		final int height = view.getMeasuredHeight();
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// On the final frame the view becomes GONE instead of staying at zero height.
				// Earlier frames scale the height down: for example, height 200 at
				// interpolatedTime 0.25 gives 200 - 50 = 150.
				if (interpolatedTime == 1) view.setVisibility(View.GONE);
				else
				{
					view.getLayoutParams().height = height - (int)(height * interpolatedTime);
					// Changing layoutParams.height alone does not resize the view; requestLayout
					// makes it lay out again with the new height on each frame.
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				// Reports that the animation changes the view's bounds, which it does by editing
				// the layout params each frame.
				return true;
			}
		};
		// The tag flips before the animation runs, so onItemClicked sees the new state at once,
		// and a second click during the animation reverses it.
		view.setTag("collapsed");
		// The duration is the height in pixels divided by density, which is one millisecond per
		// dp. For example, 300 px at density 2.0 gives 150 ms, and a zero height gives a
		// zero-length animation.
		a.setDuration((int)(height / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(a);
	}

	// expand view
	private void expand(final View view)
	{
		// Measures first to get the height the view will grow to, before it is made visible.
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int height = view.getMeasuredHeight();
		// The height is forced to 0 before the view becomes VISIBLE, so it starts from nothing
		// rather than showing at full size on the first frame.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// The view grows linearly: for example, 200 px at interpolatedTime 0.5 gives 100
				// px. The last frame switches to WRAP_CONTENT, so the view afterwards sizes to its
				// content instead of staying at the measured height.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(height * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
		// The view is marked expanded before animating, as in collapse, so the next click on its
		// entry collapses it.
		view.setTag("expanded");
		a.setDuration((int)(height / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(a);
	}

	// go back
	private void goBack(View v)
	{
		// active is set before onBackPressed, so it is already true while the back press is
		// handled and can be read through getActive.
		active = true;
		requireActivity().onBackPressed();
	}

	// on Toolbar navigate
	private void onToolbarNavigate(View v)
	{
		// Compares the shown title with the literal "Reference". Any other title is treated as an
		// open category and brings back the label list; otherwise the press goes back.
		if (!titleView.getText().toString().equals("Reference")) 
		{
			titleView.setText(getResources().getString(StringIds.referenceTitle));
			// Skipped while no category has been opened, because contentView and panelView are
			// still null then. In that case the labels are not faded in either.
			if (contentView != null)
			{
				contentView.setVisibility(View.VISIBLE);
				panelView.setVisibility(View.GONE);
				resetItemVisibility();
			}
		}
		else requireActivity().onBackPressed();
	}
  
	// reset item visibility
	private void resetItemVisibility()
	{
		// Fades in all eight label views through helper.fadeIn, including the one stored as
		// contentView.
		for (View view : Arrays.asList(overviewLabel, referenceLabel, infoLabel, networkLabel, backupLabel, helpLabel, logLabel, backButton))
			helper.fadeIn(view);
	}

	// bind category button click
	private void bindCategoryClick(Integer buttonId) 
	{
		// Each id must resolve in the activity's views, or setOnClickListener is called on null.
		// Clicks are then routed by the label's tag in onCategoryClicked.
		requireActivity().findViewById(buttonId).setOnClickListener(view ->
		{
			onCategoryClicked(view);
		});
		if (customFont) ((TextView)requireActivity().findViewById(buttonId)).setTypeface(selectedFont); 
	}
	
	// bind item button click
	private void bindItemClick(Integer buttonId)
	{
		// Same binding as for categories, but clicks go to onItemClicked and are resolved there by
		// the entry's tag.
		requireActivity().findViewById(buttonId).setOnClickListener(view ->
		{
			onItemClicked(view);
		});
		if (customFont) ((TextView)requireActivity().findViewById(buttonId)).setTypeface(selectedFont); 
	}
	
	// switch panel
	private void switchPanel(View selectedItem, View panelView)
	{
		// Sets all seven panels and all eight label views to GONE. The clicked label is one of
		// these views as well as selectedItem.
		for (View view : Arrays.asList(cameraPanel, listsPanel, settingsPanel, toolsPanel, mediaPanel, relayPanel, clientPanel,
			selectedItem, overviewLabel, referenceLabel, infoLabel, networkLabel, backupLabel, helpLabel, logLabel, backButton)) view.setVisibility(View.GONE);    
		// Only after everything else is GONE is the chosen panel faded in, through
		// helper.fadeInDelayed with 500 and 0.
		helper.fadeInDelayed(panelView, 500, 0);
		// Stored so that toolbar navigation and resetMenu can show the label again and hide this
		// panel.
		this.contentView = selectedItem;
		this.panelView = panelView;
	}
  
	// on item clicked
	private void onItemClicked(View view)
	{
		// Collects the detail views that belong to the clicked entry. Most tags map to one view,
		// "camera_overview" to three and "settings_enable_relay" to four.
		ArrayList menuArray = new ArrayList();
		TextView button = (TextView)view;
		// The entry's tag chooses the case, so it must be non-null. A tag that matches no case
		// leaves the list empty.
		String category = view.getTag().toString();
		switch (category)
		{
			// camera list overview
			case "camera_list_overview": addMenuView(menuArray, R.id.cameraListOverviewTitleLayout); break;
			// add camera list
			case "add_camera_list": addMenuView(menuArray, R.id.addCameraListLayout); break;
			// edit camera list
			case "edit_camera_list": addMenuView(menuArray, R.id.editCameraListLayout); break;
			// navigate camera lists
			case "navigate_camera_lists": addMenuView(menuArray, R.id.navigateCameraListsLayout); break;
			// delete camera list
			case "delete_camera_list": addMenuView(menuArray, R.id.deleteCameraListLayout); break;
			// clear camera list
			case "clear_camera_list": addMenuView(menuArray, R.id.clearCameraListLayout); break;
			// default camera list
			case "default_camera_list": addMenuView(menuArray, R.id.defaultCameraListLayout); break;
			
			// camera overview
			case "camera_overview": addMenuView(menuArray, R.id.cameraOverviewTitleLayout); 
				addMenuView(menuArray, R.id.cameraOverviewPreview); addMenuView(menuArray, R.id.cameraOverviewDetails); break;
			// view camera
			case "view_camera": addMenuView(menuArray, R.id.viewCameraLayout); break;
			// add camera
			case "add_camera": addMenuView(menuArray, R.id.addCameraLayout); break;
			// edit camera
			case "edit_camera": addMenuView(menuArray, R.id.editCameraLayout); break;
			// delete camera
			case "delete_camera": addMenuView(menuArray, R.id.deleteCameraLayout); break;
			// clone camera
			case "clone_camera": addMenuView(menuArray, R.id.cloneCameraLayout); break;
			// move camera
			case "move_camera": addMenuView(menuArray, R.id.moveCameraLayout); break;
			
			// record video
			case "record_video": addMenuView(menuArray, R.id.recordVideoLayout); break;
			// save snapshot
			case "save_snapshot": addMenuView(menuArray, R.id.saveSnapshotLayout); break;
			// view relay camera
			case "view_relay_camera": addMenuView(menuArray, R.id.viewRelayCameraLayout); break;
			
			// relay warning
			case "relay_warning": addMenuView(menuArray, R.id.relayWarningLayout); break;
			// enable relay
			case "settings_enable_relay": addMenuView(menuArray, R.id.shareCameraTitleLayout); 
				addMenuView(menuArray, R.id.enableRelayLayout);
				addMenuView(menuArray, R.id.relaySlashStringLayout);
				addMenuView(menuArray, R.id.relayServerLayout);                    
				break;
				
			// overview relay
			case "settings_relay_overview": addMenuView(menuArray, R.id.relayOverviewLayout); break;
			
			// discover devices
			case "discover_devices": addMenuView(menuArray, R.id.discoverDevicesLayout); break;
			
			// default settings
			case "settings_default_network": addMenuView(menuArray, R.id.defaultNetworkLayout); break;                          
			case "settings_default_path": addMenuView(menuArray, R.id.defaultPathLayout); break;                      
			case "settings_default_mjpeg_port": addMenuView(menuArray, R.id.defaultMJpegPortLayout); break;                      
			case "settings_default_rtsp_port": addMenuView(menuArray, R.id.defaultRtspPortLayout); break;                      
			case "settings_default_rtp_port": addMenuView(menuArray, R.id.defaultRtpPortLayout); break;                      
			case "settings_jpeg_quality": addMenuView(menuArray, R.id.jpegQualityLayout); break;          
			case "settings_thumbnail_refresh": addMenuView(menuArray, R.id.thumbnailRefreshLayout); break;
			case "settings_network_timeout": addMenuView(menuArray, R.id.networkTimeoutLayout); break;
			case "settings_enable_snapshot": addMenuView(menuArray, R.id.enableSnapshotLayout); break;
			case "settings_enable_video_recording": addMenuView(menuArray, R.id.enableVideoRecordingLayout); break;
			case "settings_enable_logging": addMenuView(menuArray, R.id.enableLoggingLayout); break;
			case "settings_enable_motion_detection": addMenuView(menuArray, R.id.enableMotionDetectionLayout); break;
			case "settings_enable_polling_snapshots": addMenuView(menuArray, R.id.enablePollingSnapshotsLayout); break;
			case "settings_enable_overlay": addMenuView(menuArray, R.id.enableOverlayLayout); break;
      
			// toggle settings
			case "settings_enable_h264": addMenuView(menuArray, R.id.enableH264Layout); break;	
			case "settings_enable_cycling": addMenuView(menuArray, R.id.enableCyclingLayout); break;
			case "settings_enable_client": addMenuView(menuArray, R.id.enableClientLayout); break;            
			case "settings_enable_ssl": addMenuView(menuArray, R.id.enableSSLLayout); break;
			case "settings_enable_view_timeout": addMenuView(menuArray, R.id.enableViewTimeoutLayout); break;
			case "settings_enable_web_client": addMenuView(menuArray, R.id.enableWebClientLayout); break;
			case "settings_h264_percentage": addMenuView(menuArray, R.id.h264PercentageLayout); break;

			// server settings
			case "settings_server_app_start": addMenuView(menuArray, R.id.serverAppStartLayout); break;
			case "settings_server_auth": addMenuView(menuArray, R.id.serverAuthLayout); break;            
			case "settings_server_port": addMenuView(menuArray, R.id.serverPortLayout); break;

			// web client overview
			case "web_client_overview": addMenuView(menuArray, R.id.webClientOverviewLayout); break;
		  
			// web client buttons
			case "web_client_refresh_list": addMenuView(menuArray, R.id.refreshCameraList); break;            
			case "web_client_snapshot_streams": addMenuView(menuArray, R.id.snapshotStreams); break;            
			case "web_client_record_streams": addMenuView(menuArray, R.id.recordStreams); break;            
			case "web_client_view_streams": addMenuView(menuArray, R.id.viewStreams); break;            
			case "web_client_reset_connection": addMenuView(menuArray, R.id.resetConnection); break;            

			// tools
			case "tools_clear_data": addMenuView(menuArray, R.id.clearDataLayout); break;            
			case "tools_backup_data": addMenuView(menuArray, R.id.backupDataLayout); break;            
			case "tools_import_data": addMenuView(menuArray, R.id.importDataLayout); break;            
			case "tools_export_data": addMenuView(menuArray, R.id.exportDataLayout); break;            
			case "tools_browse_videos": addMenuView(menuArray, R.id.browseVideosLayout); break;            
			case "tools_browse_snapshots": addMenuView(menuArray, R.id.browseSnapshotsLayout); break;            
			case "tools_show_log": addMenuView(menuArray, R.id.showLogLayout); break;            
			case "tools_clear_log": addMenuView(menuArray, R.id.clearLogLayout); break;               
			case "tools_export_log": addMenuView(menuArray, R.id.exportLogLayout); break;               
		}
		// An unknown tag ends here: no view is toggled and the entry's look stays unchanged.
		if (menuArray.size() == 0) return;
		for (Object itemView : menuArray)
		{
			// Each detail view toggles on its own tag: "collapsed" expands it, and any other tag
			// collapses it. Every detail view therefore needs an initial tag.
			if (((View)itemView).getTag().toString().equals("collapsed"))
			{
				expand((View)itemView);
				// The entry gets selectedFont when it expands, and collapsing below leaves that
				// face in place.
				if (customFont) button.setTypeface(selectedFont);
				// With several views, the entry's color and icon end up matching the last view in
				// the list; for "camera_overview" that is the details view.
				button.setTextColor(ContextCompat.getColor(requireContext(), R.color.menuItemExpanded));
				button.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.expandedIcon), null, null, null);
			}
			else
			{
				collapse((View)itemView);
				button.setTextColor(ContextCompat.getColor(requireContext(), R.color.menuItemCollapsed));
				button.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.collapsedIcon), null, null, null);
			}
		}
	}
  
	// on category clicked
	private void onCategoryClicked(View view)
	{
		// Stays null unless the tag is one of the seven panel names below. Each panel is looked up
		// again by id rather than taken from the fields.
		LinearLayout selectedPanel = null;
		TextView button = (TextView)view;
		String category = view.getTag().toString();
		switch (category)
		{
			case "cameras": selectedPanel = requireActivity().findViewById(R.id.cameraPanel); break;            
			case "lists": selectedPanel = requireActivity().findViewById(R.id.listPanel); break;            
			case "settings": selectedPanel = requireActivity().findViewById(R.id.settingsPanel); break;            
			case "tools": selectedPanel = requireActivity().findViewById(R.id.toolsPanel); break;            
			case "media": selectedPanel = requireActivity().findViewById(R.id.mediaPanel); break;            
			case "relay": selectedPanel = requireActivity().findViewById(R.id.relayPanel); break;            
			case "client": selectedPanel = requireActivity().findViewById(R.id.clientPanel); break;            
		}
		// A label whose tag names no panel returns here, before the title or any visibility
		// changes.
		if (selectedPanel == null) return;
		// The toolbar title becomes the clicked label's text, which onToolbarNavigate later
		// compares with "Reference".
		titleView.setText(String.format(Locale.US, "%s", button.getText().toString()));
		switchPanel(view, selectedPanel);
	}
        
	// reset menu
	public void resetMenu()
	{
		// Unlike toolbar navigation, this always resets the title and fades the labels in, even
		// when no category has been opened.
		titleView.setText(getResources().getString(StringIds.referenceTitle));
		if (contentView != null)
		{
			contentView.setVisibility(View.VISIBLE);
			panelView.setVisibility(View.GONE);                    
		}
		resetItemVisibility();
	}

	// get active state
	public boolean getActive() { return active; }

	// get title
	public String getTitle() { return titleView.getText().toString(); }

	// on viewcreated
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// initialize
		super.onViewCreated(view, savedInstanceState);
		// This and the later lookups go through the host activity rather than through the view
		// passed in.
		Toolbar toolbar = requireActivity().findViewById(R.id.navMenuToolbar);

		// configure view
		ScrollView menuScrollView = requireActivity().findViewById(R.id.menuScrollView);
		toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.toolbarBackground));
		// On large screens the header, the toolbar and the scroll view's top margin all use 72 dp,
		// converted by helper.dpToPx.
		if (helper.isLargeScreen()) 
		{
			// The cast requires the scroll view's layout params to be margin params.
			LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) menuScrollView.getLayoutParams();
			params.topMargin = helper.dpToPx(72);
			menuScrollView.setLayoutParams(params);            
			LinearLayout menuHeaderLayout = requireActivity().findViewById(R.id.mainTitleLayout);
			menuHeaderLayout.getLayoutParams().height = helper.dpToPx(72);            
			toolbar.getLayoutParams().height = helper.dpToPx(72);
			// setMinimumHeight takes pixels, so 144 here is not passed through dpToPx like the 72
			// dp values.
			toolbar.setMinimumHeight(144);
		}
		// The initial title comes from the referenceTitle resource, the same one restored on every
		// return to the label list.
		String title = getResources().getString(StringIds.referenceTitle);
		toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.toolbarTitle));
		toolbar.setNavigationIcon(R.drawable.navigationIcon);
		
		// initialize panels
		cameraPanel = requireActivity().findViewById(R.id.cameraPanel);
		listsPanel = requireActivity().findViewById(R.id.listPanel);
		settingsPanel = requireActivity().findViewById(R.id.settingsPanel);
		toolsPanel = requireActivity().findViewById(R.id.toolsPanel);
		mediaPanel = requireActivity().findViewById(R.id.mediaPanel);
		relayPanel = requireActivity().findViewById(R.id.relayPanel);
		clientPanel = requireActivity().findViewById(R.id.clientPanel);
		
		// initialize labels
		overviewLabel = requireActivity().findViewById(R.id.cameraPanelLabel);
		// The field names differ from the ids they hold: referenceLabel holds helpLabel, and
		// helpLabel holds miscPanelLabel.
		referenceLabel = requireActivity().findViewById(R.id.helpLabel);
		infoLabel = requireActivity().findViewById(R.id.infoPanelLabel);
		networkLabel = requireActivity().findViewById(R.id.networkLabel);
		backupLabel = requireActivity().findViewById(R.id.backupLabel);
		helpLabel = requireActivity().findViewById(R.id.miscPanelLabel);
		logLabel = requireActivity().findViewById(R.id.logLabel);
		// logLabel gets regularFont even without custom fonts. With custom fonts, the category
		// binding below replaces it with selectedFont, because logLabel's id is also in
		// categoryIds.
		backButton = requireActivity().findViewById(R.id.backLabel); logLabel.setTypeface(regularFont);
		if (customFont) backButton.setTypeface(selectedFont);
		// The back label leads to goBack, which sets active before pressing back.
		backButton.setOnClickListener(view2 -> 
		{
			goBack(view2);
		});
		titleView = requireActivity().findViewById(R.id.titleLabel);
		titleView.setText(title);
		if (customFont) titleView.setTypeface(regularFont);
		// The toolbar's navigation icon either closes an open category or goes back; see
		// onToolbarNavigate.
		toolbar.setNavigationOnClickListener(view2 ->
		{
			onToolbarNavigate(view2);
		});
        
		// bind category clicks
		Integer[] categoryIds = new Integer[] {R.id.cameraPanelLabel, R.id.helpLabel, R.id.infoPanelLabel, R.id.networkLabel, R.id.miscPanelLabel, R.id.logLabel, R.id.backupLabel};
		for (Integer i : categoryIds) bindCategoryClick(i);
        
		// bind item clicks
		Integer[] buttonIds = new Integer[] {
			R.id.cameraOverviewItem, R.id.cameraOverviewPreviewItem, R.id.cameraOverviewDetailsItem,
			R.id.viewCameraItem, R.id.addCameraItem, R.id.editCameraItem, R.id.deleteCameraItem,
			R.id.cloneCameraItem, R.id.moveCameraItem, R.id.discoverDevicesItem, R.id.cameraListOverviewItem,
			R.id.cameraListOverviewDetailsItem, R.id.cameraListOverviewGoToItem, R.id.addCameraListItem,
			R.id.navigateCameraListsItem, R.id.editCameraListItem, R.id.deleteCameraListItem,
			R.id.clearCameraListItem, R.id.defaultCameraListItem, R.id.saveSnapshotItem,
			R.id.recordVideoItem, R.id.viewRelayCameraItem,
			R.id.enableSnapshotItem, R.id.enableH264Item, R.id.enableLoggingItem,
			R.id.enableMotionDetectionItem, R.id.defaultNetworkItem, R.id.defaultMJpegPortItem,
			R.id.defaultPathItem, R.id.jpegQualityItem, R.id.thumbnailRefreshItem,
			R.id.networkTimeoutItem, R.id.enableViewTimeoutItem, R.id.enableSSLItem,
			R.id.enableRelayItem, R.id.relayWarningItem, R.id.shareCameraTitleItem, R.id.relayServerItem,
			R.id.relaySlashStringItem, R.id.relayOverviewItem, R.id.enableWebClientItem,
			R.id.enableVideoRecordingItem, R.id.enablePollingSnapshotsItem, R.id.enableOverlayItem,
			R.id.enableCyclingItem, R.id.h264PercentageItem, R.id.defaultRtspPortItem,
			R.id.defaultRtpPortItem, R.id.enableClientItem, R.id.serverAuthItem, R.id.serverPortItem,
			R.id.serverAppStartItem, R.id.webClientOverviewItem, R.id.refreshCameraListItem, R.id.snapshotStreamsItem,
			R.id.recordStreamsItem, R.id.viewStreamsItem, R.id.resetConnectionItem, R.id.clearDataItem,
			R.id.importDataItem
		};
		// Binding also applies selectedFont to each entry when custom fonts are on. An entry whose
		// tag matches no case in onItemClicked does nothing when clicked.
		for (Integer i : buttonIds) bindItemClick(i);
		
		// animate fragment 
		tracker.deliver("fragment:slide:fade"); 
	}

	// set active state
	public void setActive(boolean state) { this.active = state; }

	// set Tracker
	public void setTracker(StringCallback tracker) { this.tracker = tracker; }

	// set Fonts
	public void setFonts(Typeface regularFont, Typeface selectedFont)
	{
		// Only stores the faces. They take effect in views bound afterwards and at click time, so
		// call this before the view is created for them to apply everywhere.
		this.customFont = true;
		this.regularFont = regularFont;
		this.selectedFont = selectedFont;
	}

	// on attach
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// helper is created here because attaching comes before view creation, and onViewCreated
		// uses helper at once for isLargeScreen and dpToPx.
		helper = new CameraManager(context);
	}

	// on create
	@Nullable
	@Override
	public View onCreateView
	(
		LayoutInflater inflater,
		@Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState
	)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragmentNavMenu, container, false);
	}

	@Override
	public void onDestroy() { super.onDestroy(); }
}
