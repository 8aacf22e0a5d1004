package com.sap.mcm.android.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;

import org.slf4j.Logger;

public class UiUtility {

	private static final Logger logger = LogManager.getLogger(UiUtility.class);
	/**
	 * Created when the class loads, and the constructor caches the application context once, so
	 * ApplicationManager must already hold its context before the first use.
	 */
	public static final UiUtility INSTANCE = new UiUtility();
	private Context context;

	
	private UiUtility(){
		context = ApplicationManager.getInstance().getContext();
	}

	/**
	 * This method takes a list view & a corresponding position to refresh a corresponding row.
	 * This method would check if the row is in the visible range. If yes, only then it gets the view and
	 * post data to refresh the view. If the row is not in the visible range we do not need to update any views 
	 * so we simply return.
	 * @param listView
	 * @param position
	 */
	public void refreshListViewRow(ListView listView, int position) {		
		int visiblePosFirst = listView.getFirstVisiblePosition();
		int visiblePosLast = listView.getLastVisiblePosition();
		if (position < visiblePosFirst || position > visiblePosLast) {
		    return; // View is not visible
		}	 
		// ListView keeps child views only for visible rows, so the child index is relative to the
		// first visible row; for example, with the first visible row at 10, position 12 maps to
		// child 2.
		View view = listView.getChildAt(position - visiblePosFirst);
		// The return value is ignored, so this relies on the adapter rebinding the passed view in
		// place.
		listView.getAdapter().getView(position, view, listView); // Allow the ListView adapter to take care of it
	}
	
	/**
	 * This method takes a given size in dips & returns back equivalent size in pixels
	 * @param dips
	 * @return pixels
	 */
	public int dipToPixels(float dips) {
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    // Scales by densityDpi/160, and the cast truncates toward zero. At 480 dpi, 10 dips gives
	    // 30 pixels; at 240 dpi, 1.5 dips gives 2.25, which becomes 2.
	    float fpixels = dips * (displayMetrics.densityDpi / 160f);	    
	    int pixels = (int) fpixels;
	    return pixels;
	}
	
	/**
	 * 
	 * @return true if landscape else returns false (Returns false if orientation is anything other than landscape)
	 */
	public boolean isLandscape(){
		return getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * 
	 * @return true if portrait else returns false (Returns false if orientation is anything other than portrait)
	 */
	public boolean isPortrait(){
		return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * 
	 * @return returns the orientation of the device as specified in the config. 
	 */
	public int getOrientation(){
		return getContext().getResources().getConfiguration().orientation;
	}
	
	/**
	 * 
	 * @return Gets the screen size of the device
	 */
	public Point getScreenSize() {
		// Reads the window service from the ApplicationManager context on every call, not from the
		// cached one.
		WindowManager wm = (WindowManager) ApplicationManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		return point;
	}
	
	/** 
	 * Get the link of the upto public folder until the given public folder in the hierarchy.
	 * @param item 
	 * 
	 * The Url will be copied to the clipboard
	 */
	public void copyLinkToPublicFolder(McmFolder item) {
		// A null folder is ignored without a toast. A folder with no sharing link gets an error
		// toast instead of a clipboard write.
		if (item != null) {
			String Url = item.getSharingUrl();
			if (Url == null) {
				Toast.makeText(
						getContext(),
						R.string.error_folder_link_not_available,
						Toast.LENGTH_SHORT).show();
			} else {
				ClipboardManager clipboard = (ClipboardManager) getContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData
						.newPlainText(item.getName(),
								item.getSharingUrl());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(
						getContext(),
						R.string.folder_link_copied_to_clipboard,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/** 
	 * Get intent for the link of the upto public folder until the given public folder in the hierarchy.
	 * @param item 
	 * @return the share intent, or null if no link is available
	 */
	public Intent getIntentForShareLinkToPublicFolder(McmFolder item) {
		// Stays null both for a null folder (no toast) and for a folder without a sharing link
		// (toast shown), so callers must check for null before starting it.
		Intent sendIntent = null;
		if (item != null) {
			String Url = item.getSharingUrl();
			if (Url == null) {
				Toast.makeText(
						getContext(),
						R.string.error_folder_link_not_available,
						Toast.LENGTH_SHORT).show();
			} else {
			    sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, item.getSharingUrl());
			    sendIntent.setType("text/plain");
			}
		}
		return sendIntent;
	}
	
	/**
	 * 
	 * @return Returns the id of the background drawable depending upon the orientation of the device
	 */
	public int getBackgroundImage() {
		return isLandscape() ? R.drawable.bg_repository_menu_landscape
				: R.drawable.bg_repository_menu_portrait;
	}
	
	private Context getContext() {
		return this.context;
	}
	
	/**
	 * This method starts an animation to handle image click effect
	 */
	public void addImageClickAnimation(View actionDrawerRLayout) {
		logger.info("Adding image click animation");
		addAnimation(actionDrawerRLayout, R.anim.image_click, 300);
	}
	
	/**
	 * This method starts an animation to handle pop up in effect
	 */
	public void addPopUpInAnimation(View actionDrawerRLayout) {
		logger.info("Adding push up in animation");
		addAnimation(actionDrawerRLayout, R.anim.push_up_in, 300);
	}
	
	/**
	 * This method starts the given animation on the view
	 * 
	 * @param actionDrawerRLayout
	 * @param animationId
	 * @param animationDuration
	 */
	private void addAnimation(View actionDrawerRLayout, int animationId, int animationDuration) {
		// When no context is cached, nothing animates. The duration passed in replaces any
		// duration given in the animation resource.
		if (getContext() != null) {
			Animation animation = AnimationUtils.loadAnimation(context, animationId);
			animation.setDuration(animationDuration);
			actionDrawerRLayout.startAnimation(animation);
		}
	}
	/**
	 * Sets the flag to prevent screenshot if user passcode setting is set
	 * 
	 * @param window
	 */
	public void markViewAsSecure(Window window){
		// This only ever adds FLAG_SECURE. If the passcode setting is false, a flag set earlier on
		// this window stays set.
		boolean isPasscodeSet = SettingsManager.getInstance().isPasscodeSet();
		if(isPasscodeSet){
			//If a setting passcode is set, set the flag to prevent screenshot
			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	/**
	 * Method to handle refresh
	 * @param currentActivity 
	 */
	public void onRefresh(McmFolder currentFolder,
			McmRepository currentRepository, Activity currentActivity) {
		
		// If the device is offline and the credentials are invalid at the same time, the
		// credentials message is shown rather than the offline one. The folder and repository must
		// be non-null only on the online path.
		if(ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()){
			RepositoryManager.getInstance().refreshRepositories();
			currentFolder.refreshChildren(true, false);
			if (currentRepository
					.getRepositoryType() == McmRepositoryType.PublicDocuments
					|| currentRepository.getRepositoryType() == McmRepositoryType.MyDocuments
					|| currentRepository.getRepositoryType() == McmRepositoryType.CorporateDocuments) {
				//Re-queue pending tasks only for document repositories
				RepositoryManager.getInstance().requeuePendingTasks(currentFolder, true);
			}
		}else{
			//Show a toast message if network is not present or credentials are not valid.
			if(!ApplicationManager.getInstance().isCredentialsValid()){
				Toast.makeText(currentActivity, R.string.error_cannot_refresh_when_credentials_invalid, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(currentActivity, R.string.error_cannot_refresh_when_offline, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void hideSoftKeyboard(Activity currentActivity) {
		// Nothing happens if the activity lacks window focus or no view holds focus. The window
		// token must come from the focused view.
		if(currentActivity.hasWindowFocus()) {
			InputMethodManager inputManager = (InputMethodManager)currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// check if no view has focus:
			if(inputManager!=null){
				View currentFocusedView = currentActivity.getCurrentFocus();
				if(currentFocusedView == null) return;

				inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
			}
		}
	}
}
