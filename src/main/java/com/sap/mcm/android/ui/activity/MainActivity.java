/*
 * Hosts the main screen: one content frame holding a repository or document fragment, plus a
 * repository menu. On phones the menu sits in a sliding drawer; on tablets it is a fixed left
 * pane, detected by finding the left pane fragment in the inflated layout. Share and view intents,
 * arriving in onCreate or onNewIntent, open save-attachment or URL dialogs, and repository menu
 * selections swap the content fragment through setCurrentFragment. The back key and options items
 * are passed to the current content fragment, re-read from the fragment manager first, and the
 * activity's own menu is used only when the frame is empty. A background sync service is stopped
 * while the activity is in the foreground and started when it pauses.
 */
package com.sap.mcm.android.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.ImageBrandingManager;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.UpdateBrandingImageEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.activity.RepositoryMenuFragment.RepositoryMenuType;
import com.sap.mcm.android.ui.activity.beacons.BeaconDocumentRegionsFragment;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.SaveAttachmentsDestinationFolderDialog;
import com.sap.mcm.android.ui.dialog.URLHandlerDialog;
import com.sap.mcm.android.util.UiUtility;

import org.slf4j.Logger;

public class MainActivity extends ActivityBase implements EventSubscriber {

	private static final Logger logger = LogManager.getLogger(MainActivity.class);

	/**
	 * Key under which onSaveInstanceState records whether the drawer was open; createSlidingMenu
	 * reads it back to reopen the drawer after recreation.
	 */
	private static final String KEY_IS_MENU_SHOWING = "isMenuShowing";

	/**
	 * Updated by setCurrentFragment and by the lookups in the options, back and new-intent paths,
	 * so between those points it can differ from what the fragment manager holds in the content
	 * frame.
	 */
	private Fragment currentFragment;
	private Fragment menuFragment;
	private Menu optionsMenu;
	/**
	 * Stays null on tablets, because only createSlidingMenu assigns it; every drawer call in this
	 * class is guarded by a null check for that reason.
	 */
	private SlidingMenu slidingMenu;
    private Activity currentActivity;
	private Intent backgroundSyncService;

	public Fragment getMenuFragment() {
		return menuFragment;
	}

	/**
	 * Returns false on tablets, where no drawer exists.
	 */
	public boolean isMenuShowing() {
		return slidingMenu != null && slidingMenu.isMenuShowing();
	}

	public void showMenu() {
		if (slidingMenu != null) {
			slidingMenu.showMenu();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		UiUtility.INSTANCE.markViewAsSecure(getWindow());

		setContentView(R.layout.frame_main_activity);
		// brand me
		BrandingManager.getInstance().brandActivity(this);

		// handle save attachment
		Intent intent = getIntent();
		// The null action check guards the equals calls below; a launch intent with no action
		// skips all dialog handling.
		if (intent != null && intent.getAction()!=null) {
			// Single and multiple shares go through the same handler, which gets the intent both
			// in its constructor and in the call.
			if (intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
			{
				SaveAttachmentHandler handler = new SaveAttachmentHandler(this, intent);
				handler.handleSaveAction(this, R.string.save_email_attachments_dialog_title, false, intent);
			}
			if ( intent.getAction().equals(Intent.ACTION_VIEW)){
				Uri data = intent.getData();
				URLHandlerDialog urlHandlerDialog = new URLHandlerDialog(data);
				urlHandlerDialog.show(getFragmentManager(), URLHandlerDialog.class.getName());
			}
		}

		// Must run after setContentView, because it looks up the left pane fragment in the
		// inflated layout; before inflation it would report a phone.
		boolean isTablet = isTablet();

		if (getActionBar() != null) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.view_action_bar);
			BrandingManager.getInstance().brandView(actionBar.getCustomView());

			ImageView openMenuImage = (ImageView) actionBar.getCustomView().findViewById(R.id.image_open_menu);
			if (openMenuImage != null) {
				// On tablets showMenu does nothing, since there is no drawer to open.
				openMenuImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (!isMenuShowing()) {
							showMenu();
						}
					}
				});
			}
		}

		if (!isTablet) {
			createSlidingMenu(savedInstanceState);
		} else {
			// On tablets the menu fragment is the one declared in the layout, and the main layout
			// gets the branded or standard background.
			menuFragment = getFragmentManager().findFragmentById(R.id.left_pane_fragment);
			 View view = findViewById(R.id.mainLayout);
			if (view != null) {
				setBackgroundImage(view);
			}
		}

		// Picks up a content fragment the framework restored after recreation; null on a first
		// start.
		currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
		
		// Starting and stopping the background Sync service onResume and onPause resp.
		backgroundSyncService = new Intent(this, BackgroundSyncService.class);

		 // onEvent acts only on the branding image event, so document download status events are
		 // received but ignored by this class.
		 EventManager.getDefault().subscribe(this, EventType.DocumentDownloadStatus, EventType.UIUpdateBrandingImage);
         MimeTypeMappingManager mimeTypeMappingManager = MimeTypeMappingManager.getInstance();
         mimeTypeMappingManager.processJsonFile();
	}
	/**
	 * Uses the branded "background" drawable when ImageBrandingManager returns one, and skips
	 * setBackground if that drawable equals the view's current background. Otherwise it falls back
	 * to the standard resource from UiUtility.
	 */
	private void setBackgroundImage(View view) {
         Drawable imageDrawable = null;
         if (view != null) {
             if (getApplicationContext() != null){
            	
                 imageDrawable = ImageBrandingManager.getInstance().getBackgroundImage("background");
             }
             if (imageDrawable != null) {
                 logger.info("Branding image is applied for application background");
                 if ( !imageDrawable.equals(view.getBackground()) ) {
                 view.setBackground(imageDrawable);
                 }
             } else {
                 logger.info("Standard image is applied for application background");
                 view.setBackgroundResource(UiUtility.INSTANCE.getBackgroundImage());
             }
         }
     }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so populateOptionsMenuForMainActivity can refill the same menu later.
		optionsMenu = menu;

		currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
		// The activity's own menu is inflated only when no content fragment is shown; returning
		// true displays the menu in both cases.
		if (currentFragment == null) {
			optionsMenu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_activity, optionsMenu);
		}
		return true;
	}

	// Replaces the options menu with the main activity menu and removes
	// the current content fragment.
	public void populateOptionsMenuForMainActivity() {
		// If onCreateOptionsMenu has not run yet, nothing happens here: no fragment is removed and
		// the action bar label is left unchanged.
		if (optionsMenu != null) {
			optionsMenu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_activity, optionsMenu);
			currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
			if (currentFragment != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(currentFragment);
				ft.commit();
			}
			((TextView) getActionBar().getCustomView().findViewById(R.id.text_repository_action_bar_name))
					.setText(R.string.no_repositories_found);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Any dialog shown under the Alert class name tag is dismissed before the new intent is
		// handled, so the new dialog does not appear on top of it.
		Fragment fragment = getFragmentManager().findFragmentByTag(Alert.class.getName());
		if (fragment instanceof SaveAttachmentsDestinationFolderDialog){
			fragment = (SaveAttachmentsDestinationFolderDialog) fragment;
		}
		if (fragment != null && fragment instanceof DialogInterface){
			((DialogInterface) fragment).dismiss();
		}
		if (intent != null) {
		    // getInt yields 0 when the key is absent, so the refresh runs only when the extra
		    // under the required-passcode key is exactly 1.
		    if (intent.getExtras() != null && intent.getExtras().getInt(ApplicationManager.getRequiredPasscode()) == 1){
                // Refresh the UI
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment instanceof RepositoryFragment){
                    RepositoryFragment repFragment = (RepositoryFragment) currentFragment;
                    UiUtility.INSTANCE.onRefresh(repFragment.getCurrentFolder(),repFragment.getCurrentFolder().getRepository(), this);
                }
            }
		    // The same share and view handling as onCreate, applied to intents delivered to the
		    // already running activity.
		    if ( intent.getAction() != null ) {
		        if ( intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
		            SaveAttachmentHandler handler = new SaveAttachmentHandler(this, intent);
		            handler.handleSaveAction(this, R.string.save_email_attachments_dialog_title, false, intent);
		        }
		        if (intent.getAction().equals(Intent.ACTION_VIEW)){
		            if(currentFragment != null){
    		            // onNewIntent does not trigger onResume of the fragment
    		            currentFragment.onResume();
		            }
		            Uri data = intent.getData();
		            URLHandlerDialog urlHandlerDialog = new URLHandlerDialog(data);
		            urlHandlerDialog.show(getFragmentManager(), URLHandlerDialog.class.getName());
		        }
		        if(intent.getAction().equals("dynamic_reset")) {
		            DynamicReset.getInstance().showRepository(this);
		            // The passcode screen that the new account's settings asked for ended with the
		            // activities above this singleTask activity, so it is asked for again.
		            if (SettingsManager.getInstance().getBool("passcode.required") && !SettingsManager.getInstance().isPasscodeSet()) {
		                ApplicationManager.getInstance().requirePasscodeEntryNow();
		            }
		        }
		    }
		}
		super.onNewIntent(intent);
	}

	/**
	 * Builds a left drawer that opens by dragging from the screen edge margin only. A scroll scale
	 * of 0 keeps the menu behind it still while it opens, and it is attached at window level.
	 */
	private void createSlidingMenu(Bundle savedInstanceState) {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindScrollScale(0);
		updateSlidingMenuOffset();
		slidingMenu.setFadeDegree(0.75f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.frame_repository_menu);

		menuFragment = getFragmentManager().findFragmentById(R.id.menu_frame);
		// A menu fragment restored after recreation is reused; a new one is added only when none
		// exists, so two menus are never stacked in the frame.
		if (menuFragment == null) {
			menuFragment = new RepositoryMenuFragment();
			replaceFragment(R.id.menu_frame, menuFragment);
		}

		// showMenu(false) reopens the drawer without animation, so a rotation does not replay the
		// slide.
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_MENU_SHOWING)) {
			slidingMenu.showMenu(false);
		}
	}

	/**
	 * The device class is taken from the chosen layout rather than from screen metrics: any layout
	 * that contains the left pane fragment counts as a tablet.
	 */
	public boolean isTablet() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.left_pane_fragment);
		return fragment != null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (slidingMenu != null) {
			// Only phones record drawer state; with no key saved, getBoolean in createSlidingMenu
			// reads false.
			outState.putBoolean(KEY_IS_MENU_SHOWING, slidingMenu.isMenuShowing());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (slidingMenu != null) {
			updateSlidingMenuOffset();
		}
		View view;
		if (isTablet()) {
			view = findViewById(R.id.mainLayout);
			View leftParent = findViewById(R.id.left_pane_fragment);
			View contentFrame = findViewById(R.id.content_frame);
			// The split between the left pane and the content frame uses weights 8 and 2 in
			// landscape, and 7 and 3 in portrait.
			if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
				leftParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 8));
				contentFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 2));
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				leftParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 7));
				contentFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 3));
			}
        } else {
            // On phones the branded background goes on the background image view instead of the
            // main layout.
            view = (ImageView) findViewById(R.id.image_background);
        }
		if (view != null) {
			setBackgroundImage(view);
		}
	}

	// forward onActivityResult to current fragment.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results, including the REQUEST_SETTINGS result from showSettingsActivity, are passed
		// only to the stored content fragment.
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;

		currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
		// With no content fragment the activity handles refresh and settings itself and reports
		// any item as handled, even one that matches neither case.
		if (currentFragment == null) {
			switch (item.getItemId()) {
			case R.id.menu_refresh:
				logger.info("[USER INTERACTION] User clicked options menu item 'Refresh'.");
                // The branding event carries null and is published before the repository refresh;
                // on tablets onEvent then re-applies the background.
                UpdateBrandingImageEvent updateBrandingImageEvent = new UpdateBrandingImageEvent(null);
                updateBrandingImageEvent.publish();
				
				RepositoryManager.getInstance().refreshRepositories();
				break;
			case R.id.menu_settings:
				logger.info("[USER INTERACTION] User clicked options menu item 'Settings'.");
				showSettingsActivity();
				break;
			}
			eventHandled = true;
		} else {
			// forward options item selected to current fragment.
			eventHandled = currentFragment.onOptionsItemSelected(item);
		}
		return eventHandled;
	}

	private void showSettingsActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, ActivityCodes.REQUEST_SETTINGS);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only with the drawer closed does it reach the content
		// fragment.
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
			PerformanceManager.getInstance().stopInteractionStep("Generic");
			// Repository and document fragments get the first chance to consume back, for example
			// to step up a folder; when they return false, or for any other fragment type, the app
			// is moved to the background.
			if (currentFragment instanceof RepositoryFragment) {
				boolean eventHandled = ((RepositoryFragment) currentFragment).onBackPressed();
				if (!eventHandled) {
					confirmAndExit();
				}
			} else if (currentFragment instanceof BaseDocumentsFragment) {
				boolean eventHandled = ((BaseDocumentsFragment) currentFragment).onBackPressed();
				if (!eventHandled) {
					confirmAndExit();
				}
			} else {
				confirmAndExit();
			}
		}
	}

	/**
	 * Moves the task to the background rather than finishing the activity. When "confirm.on.exit"
	 * is set, only the Yes button does so and also locks the app; No leaves everything as it is.
	 */
	private void confirmAndExit() {
		boolean confirmExit = SettingsManager.getInstance().getBool("confirm.on.exit");

		// if admin/user has decided to ask user for exit confirmation
		if (confirmExit) {
			Alert.show(this, R.string.exit_app_confirmation, R.string.exit_app_confirmation_msg,
					Alert.AlertButtons.ALERT_YES_NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {// yes
								logger.info("[UI] user click conform in exit app confirmation dialog");
								moveTaskToBack(true);
								ApplicationManager.getInstance().lockApponExit();
								
							}
						}
					});
		} else { // user doesn't wants exit confirmation
			moveTaskToBack(true);
		}

	}

	public void onRepositoryMenuItemSelect(RepositoryMenuType newSelectedItem, RepositoryMenuType previousSelectedItem) {
		// Selecting the item that is already shown skips the fragment swap, but the drawer is
		// still closed below.
		if (newSelectedItem != previousSelectedItem) {
			
			logger.debug("Selected repository menu item {}", newSelectedItem);

			if (newSelectedItem == RepositoryMenuType.REPOSITORY_MENU_MY_DOCUMENTS) {
				if (previousSelectedItem == null){ // On Restore remove the last folder in the stack
				    ApplicationManager.getInstance().removeLastStackFolderNavigated(McmRepositoryType.MyDocuments);
				}
				setCurrentFragment(RepositoryFragment.createInstance(McmRepositoryFactory
						.getRepositories().getByType(McmRepositoryType.MyDocuments)));
			} else if (newSelectedItem == RepositoryMenuType.REPOSITORY_MENU_PUBLIC_DOCUMENTS) {
                // As with My Documents, a null previous item means a restore. Synced and pushed
                // documents have no folder stack step.
                if (previousSelectedItem == null){
                    ApplicationManager.getInstance().removeLastStackFolderNavigated(McmRepositoryType.PublicDocuments);
                }
				setCurrentFragment(RepositoryFragment.createInstance(McmRepositoryFactory
						.getRepositories().getByType(McmRepositoryType.PublicDocuments)));
			} else if (newSelectedItem == RepositoryMenuType.REPOSITORY_MENU_SYNCED_DOCUMENTS) {
				setCurrentFragment(new SyncedDocumentsFragment());
			} else if (newSelectedItem == RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS) {
				if (previousSelectedItem == null){
                    ApplicationManager.getInstance().removeLastStackFolderNavigated(McmRepositoryType.CorporateDocuments);
                }
                setCurrentFragment(new CorporateDocumentsFragment());
			} else if (newSelectedItem == RepositoryMenuType.REPOSITORY_MENU_PUSHED_DOCUMENTS) {
				setCurrentFragment(new PushedDocumentsFragment());
			}else if (newSelectedItem == RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS && !(getCurrentFragment() instanceof BeaconDocumentRegionsFragment) )  {
				setCurrentFragment(BeaconDocumentRegionsFragment.createInstance());
			}
		}

		// The drawer closes after every selection, including a reselection of the current item.
		if (slidingMenu != null) {
			slidingMenu.showContent();
		}
	}

	public void setCurrentFragment(Fragment fragment) {
		replaceFragment(R.id.content_frame, fragment);
		// The field is set directly because commit only schedules the transaction, so
		// findFragmentById may not return this fragment yet.
		currentFragment = fragment;
	}

	private void replaceFragment(int resourceId, Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(resourceId, fragment);
		ft.commit();
	}

	@SuppressWarnings("deprecation")
	private void updateSlidingMenuOffset() {
		// 64 dp is used as the action bar height. In portrait the content keeps a 64 dp strip
		// while the drawer is open. In landscape the offset is width minus (height minus bar): for
		// 1920x1080 with a 192 px bar, that is 1920 - (1080 - 192) = 1032 px. The drawer is then
		// 888 px wide, the same as in portrait.
		int actionBarHeightPx = UiUtility.INSTANCE.dipToPixels(64);

		if (UiUtility.INSTANCE.isPortrait()) {
			slidingMenu.setBehindOffset(actionBarHeightPx);
		} else {
			Point screenSize = UiUtility.INSTANCE.getScreenSize();
			int sizePx = screenSize.x - (screenSize.y - actionBarHeightPx);
			slidingMenu.setBehindOffset(sizePx);
		}
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service is stopped while the activity is visible and started again in onPause. The
		// null guard covers calls before onCreate assigns the intent.
		if(backgroundSyncService != null)
		stopService(backgroundSyncService);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(backgroundSyncService != null)
		startService(backgroundSyncService);
	}
	
	@Override
	public void onEvent(Event event) {
        // Only tablets re-apply the background here; on phones the branded image is refreshed only
        // on configuration changes.
        if ( event.getEventType() == EventType.UIUpdateBrandingImage ) {
            if (isTablet()) {
               View layout = findViewById(R.id.mainLayout);
               setBackgroundImage(layout);
            }
        }
    }


	/**
	 * Cancels the dialog on any button press.
	 */
	class AlertOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.cancel();
		}
	}
}
