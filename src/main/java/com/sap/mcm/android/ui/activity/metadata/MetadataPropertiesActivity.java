/*
 * Shows the metadata of the objects passed in the intent on two tabs: general properties in a flat
 * list and, for a single object, custom properties grouped by namespace in an expandable list.
 * onCreate reads the selected objects, builds the tabs, then loads properties through
 * MetadataPropertiesLoader and feeds both adapters. Folder and document change events for the
 * shown object rebuild the loader and refresh both lists. The edit, save and cancel menu items
 * switch the shared EditPropertiesController in and out of edit mode. That mode decides which menu
 * items are visible and whether back or home navigation is blocked while changes are unsaved; save
 * results return through afterSave.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.event.DocumentChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.FolderChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperties;
import com.sap.mcm.android.model.McmObjectProperty;
import com.sap.mcm.android.sync.impl.VersionHandler;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.util.UiUtility;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class MetadataPropertiesActivity extends Activity implements
		TabHost.OnTabChangeListener, ExpandableListView.OnGroupExpandListener, EventSubscriber,
		IMetadataPropertySaveListener {

	private Menu optionsMenu;
	private ListView generalPropertiesListView;
	private ExpandableListView customPropertiesListView;

	private TabHost mTabHost;
	/**
	 * Index of the custom group the user last expanded. onGroupExpand keeps it current and
	 * afterSave re-expands it; it starts at 0, matching the group expanded on load.
	 */
	private int lastExpandedGroupPosition = 0;

	private MetadataPropertiesLoader metadataPropertiesLoader;
	private GeneralPropertiesTopSectionItem generalPropertiesTopSectionItem;
	private MetadataPropertyListAdapter generalPropertyListAdapter;
	private CustomPropertyListAdapter customPropertyListAdapter;

	/**
	 * Namespace-to-properties map taken from the loader. It stays null when more than one object
	 * is selected, and the tab listener checks for that before showing the empty message.
	 */
	private Map<String, List<McmObjectProperty>> customProperties;
	/**
	 * Objects whose properties are shown, taken from the intent. Element 0 is read throughout, so
	 * most methods need at least one entry; updateUIForMcmObject replaces the single entry with
	 * the updated instance.
	 */
	private List<McmObject> selectedObjects;
	private static final Logger logger = LogManager.getLogger(MetadataPropertiesActivity.class);

	private static final String KEY_SELECTED_OBJECTS = "selectedObjects";
	public static final String GENERAL_PROPERTIES_TAB = "general";
	public static final String CUSTOM_PROPERTIES_TAB = "custom";

	private static final EventType[] SUBSCRIBED_EVENTS = { EventType.FolderChanged, EventType.DocumentChanged };

	private MetadataPropertiesActivity context = this;
	/**
	 * Shared with both adapters, so an edit-mode change made here alters how their rows render. It
	 * also holds the edited values that save and cancel act on.
	 */
	private EditPropertiesController editPropertiesController = new EditPropertiesController(this);
	/**
	 * Created once in onCreate so repeated back presses reuse one toast instead of stacking new
	 * ones.
	 */
	private Toast toastToAskUserToSaveOrCancel;

	@Override
	protected void onStart() {
		super.onStart();

		ApplicationManager appMgr = ApplicationManager.getInstance();
		appMgr.onActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ApplicationManager appMgr = ApplicationManager.getInstance();
		appMgr.onActivityResumed(this);
		// Here rather than in onStart: onPause unsubscribes, and a pause need not be followed by
		// onStop and onStart.
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unsubscribing while paused stops change events from rebuilding lists that are not on
		// screen; onResume subscribes again.
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);

		// Times the whole screen setup; the matching stop comes after branding at the end of
		// onCreate.
		PerformanceManager.getInstance().startInteractionStep("Fetching View Metadata Properties");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.properties_tabhost);

		// mark view as secure
		UiUtility.INSTANCE.markViewAsSecure(getWindow());

		// Expects a bundle extra holding a List under the same key. If the entry is absent or not
		// a List, selectedObjects is left unassigned.
		Bundle extras = getIntent().getBundleExtra("selectedObjects");
		Serializable objectsFromExtra = extras.getSerializable("selectedObjects");
		if (objectsFromExtra != null && objectsFromExtra instanceof List) {
			this.selectedObjects = (List<McmObject>) objectsFromExtra;
		}

		mTabHost = (TabHost) findViewById(R.id.propertyTabhost);
		// Tabs must exist before loading, because both list views sit inside the tab content and
		// are looked up through mTabHost.
		setupTabs();
		loadPropertiesAndUpdateAdapters();

		BrandingManager.getInstance().brandActivity(this);
		PerformanceManager.getInstance().stopInteractionStep("Fetching View Metadata Properties");

		toastToAskUserToSaveOrCancel = Toast.makeText(context, R.string.save_or_cancel_to_navigate_back,
				Toast.LENGTH_LONG);
	}

	private void loadPropertiesAndUpdateAdapters() {

		// The loader and the top section item are built here, and the general list and action bar
		// title below both read them.
		initializeMetadataPropertiesLoader();

		/** General Properties Tab Here */

		List<Object> generalProperties = metadataPropertiesLoader.getGeneralPropertiesWithTopSection(selectedObjects,
				generalPropertiesTopSectionItem, this);
		// The list holds the top section item first, then the shared-folder section if there is
		// one, then the general properties.
		generalPropertyListAdapter = new MetadataPropertyListAdapter(getApplicationContext(), generalProperties,
				selectedObjects, editPropertiesController);
		generalPropertiesListView = (ListView) mTabHost.findViewById(R.id.generalPropertiesListView);
		generalPropertiesListView.setAdapter(generalPropertyListAdapter);

		setActionBarTitle();

		/** Custom Properties Tab Here */

		updateCustomPropertiesWithAdapters();
	}

	private void updateCustomPropertiesWithAdapters() {

		// Custom properties are loaded only for a single selection; with several objects setupTabs
		// hides the custom tab indicator and this view stays without an adapter.
		if (selectedObjects.size() == 1) {

			customProperties = metadataPropertiesLoader.getCustomProperties();

			customPropertiesListView = (ExpandableListView) mTabHost.findViewById(R.id.customPropertiesListView);

			if (customProperties.size() == 0) {
				// An empty map gets a message instead of an adapter. setListStatus only shows it
				// while the custom tab is current, so the tab listener repeats the call on every
				// switch.
				setListStatus(getString(R.string.text_no_custom_properties));
			} else {
				List<String> customPropertyGroups = new ArrayList<String>();
				customPropertyGroups.addAll(customProperties.keySet());
				// A HashMap permits one null key; it is removed so the adapter never gets a null
				// group header.
				customPropertyGroups.removeAll(Collections.singleton(null));

				customPropertyListAdapter = new CustomPropertyListAdapter(getApplicationContext(), customPropertyGroups,
						customProperties, editPropertiesController);
				customPropertiesListView.setAdapter(customPropertyListAdapter);
				customPropertiesListView.setOnGroupExpandListener(this);
				// The listener is attached first, so this call runs onGroupExpand and records
				// group 0 as the last one expanded.
				customPropertiesListView.expandGroup(0);
			}
		}

	}

	private void initializeMetadataPropertiesLoader() {

		PerformanceManager.getInstance().startInterval("Metadata Fetch", IntervalsType.PersistenceRead);
		// Only the first selected object's properties are read, even when several are selected. In
		// that case the loader's general list adds just the top section item.
		McmObjectProperties mcmObjectProperties = selectedObjects.get(0).getProperties(true);
		PerformanceManager.getInstance().stopInterval("Metadata Fetch");

		generalPropertiesTopSectionItem = new GeneralPropertiesTopSectionItem(selectedObjects, this);

		PerformanceManager.getInstance().startInterval("Metadata Classification", IntervalsType.Parsing);
		List<McmObjectProperty> properties = mcmObjectProperties.getProperties();
		// The loader calls getId on every entry, so null entries are removed before it is built.
		properties.removeAll(Collections.singleton(null));
		metadataPropertiesLoader = new MetadataPropertiesLoader(properties);
		PerformanceManager.getInstance().stopInterval("Metadata Classification");
	}

	private void setListStatus(String strMessage) {

		// If list is empty
		TextView emptyTextView = (TextView) mTabHost.findViewById(R.id.emptyCustomPropertiesText);
		if (emptyTextView != null) {
			// Index 0 is the general tab; the message is shown only while another tab is current
			// and is hidden otherwise.
			if (mTabHost.getCurrentTab() != 0) {
				emptyTextView.setVisibility(View.VISIBLE);
				emptyTextView.setText(strMessage);
				// The list view shows this text in its place while its adapter is absent or empty.
				customPropertiesListView.setEmptyView(emptyTextView);

				BrandingManager.getInstance().brandView(emptyTextView);

			} else {
				emptyTextView.setVisibility(View.GONE);
			}
		}
	}

	private void setActionBarTitle() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}

		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			// With up enabled, the action bar's home icon reaches onMenuItemSelected as
			// android.R.id.home.
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setDisplayShowCustomEnabled(true);
			// The title comes from the top section item, so initializeMetadataPropertiesLoader
			// must already have run.
			actionBar.setTitle(generalPropertiesTopSectionItem.getHeaderText());
		}
	}

	private void setupTabs() {
		mTabHost.setup();

		// Tab order matters: general is index 0, which setListStatus relies on, and the custom
		// tab's indicator is index 1.
		mTabHost.addTab(newTab(GENERAL_PROPERTIES_TAB, R.string.general_properties_tab, R.id.general_properties));
		mTabHost.addTab(newTab(CUSTOM_PROPERTIES_TAB, R.string.custom_properties_tab, R.id.custom_properties));

		if (selectedObjects != null && selectedObjects.size() > 1) {
			// Only the indicator view is removed from the tab widget; the custom tab itself stays
			// registered in the host.
			mTabHost.getTabWidget().removeViewAt(1);
		}

		BrandingManager.getInstance().brandView(mTabHost);

		// On tab change, if "Custom Properties" tab is empty, need to setText on the message to get displayed
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The message is only needed when the map exists and is empty; a null map means a
				// multi-selection with no custom tab.
				if (customProperties != null && customProperties.size() == 0) {
					setListStatus(getString(R.string.text_no_custom_properties));
				}
			}
		});
	}

	private TabHost.TabSpec newTab(String tabId, int titleResourceId, int contentResourceId) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabId);
		tabSpec.setIndicator(getString(titleResourceId));
		tabSpec.setContent(contentResourceId);

		return tabSpec;
	}

	@Override
	public void onTabChanged(String tabName) {
		if (GENERAL_PROPERTIES_TAB.equals(tabName)) {
			logger.info("[USER INTERACTION] User changed to General Properties tab");
			mTabHost.setCurrentTab(R.id.general_properties);
		}
		if (CUSTOM_PROPERTIES_TAB.equals(tabName)) {
			logger.info("[USER INTERACTION] User changed to Custom Properties tab");
			mTabHost.setCurrentTab(R.id.custom_properties);
		}

	}

	@Override
	public void onEvent(Event event) {
		// Both event kinds go to updateUIForMcmObject, which ignores any object other than the
		// single one shown.
		EventType eventType = event.getEventType();

		if (eventType == EventType.FolderChanged) {
			FolderChangedEvent folderChangedEvent = (FolderChangedEvent) event;
			McmFolder folder = folderChangedEvent.getFolder();
			updateUIForMcmObject(folder);
		} else if (eventType == EventType.DocumentChanged) {
			DocumentChangedEvent documentChangedEvent = (DocumentChangedEvent) event;
			McmDocument document = documentChangedEvent.getDocument();
			updateUIForMcmObject(document);
		}

	}

	private void updateUIForMcmObject(McmObject updatedMcmObject) {
		if (selectedObjects != null && selectedObjects.size() == 1) {
			McmObject selectedMcmObject = selectedObjects.get(0);
			// Matching is by id, because the event carries a new instance. Example: a
			// DocumentChanged event for a document with a different id changes nothing.
			if (selectedMcmObject.getId().equals(updatedMcmObject.getId())) {
				// Remove then add keeps the list at one entry, so later get(0) calls return the
				// updated object.
				selectedObjects.remove(selectedMcmObject);
				selectedObjects.add(updatedMcmObject);

				if (generalPropertyListAdapter != null) {
					// The loader must be rebuilt from the new object before the general list and
					// the custom map are read again.
					initializeMetadataPropertiesLoader();
					List<Object> generalPropertiesWithTopSection = metadataPropertiesLoader
							.getGeneralPropertiesWithTopSection(selectedObjects, generalPropertiesTopSectionItem,
									context);
					generalPropertyListAdapter.clear();
					// Refills the existing adapter in place rather than creating a new one; the
					// custom adapter, by contrast, is recreated below.
					generalPropertyListAdapter.addAll(generalPropertiesWithTopSection);
				}
				updateCustomPropertiesWithAdapters();

				generalPropertyListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so refreshActionMenu can run again after each edit-mode change; until this runs,
		// optionsMenu is null.
		this.optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.properties_activity, optionsMenu);

		refreshActionMenu();
		return true;
	}

	private void refreshActionMenu() {

		final MenuItem saveItem = optionsMenu.findItem(R.id.menu_properties_save);
		final MenuItem editItem = optionsMenu.findItem(R.id.menu_properties_edit);
		final MenuItem cancelItem = optionsMenu.findItem(R.id.menu_properties_cancel);

		// Show save n cancel buttons only if single object is selected
		boolean isSingleObjectSelected = selectedObjects.size() == 1 ? true : false;
		boolean isUpdateAllowed = selectedObjects.get(0).isUpdatePropertiesAllowed();
		boolean isEditMode = editPropertiesController.isInEditMode();
		boolean showEdit = isSingleObjectSelected && isUpdateAllowed && !isEditMode;
		boolean showSaveOrCancelButtons = isSingleObjectSelected && isUpdateAllowed && isEditMode;

		saveItem.setVisible(showSaveOrCancelButtons);
		cancelItem.setVisible(showSaveOrCancelButtons);
		editItem.setVisible(showEdit);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean refreshUI = false;
		// These values are computed for every menu item before the switch, including the home
		// button.
		McmObject selectedMcmObject = selectedObjects.get(0);
		boolean isNetworkConnected = ApplicationManager.getInstance().isNetworkConnected();
		boolean isVersioned = VersionHandler.isVersionedDocument(selectedMcmObject);

		switch (item.getItemId()) {

		case android.R.id.home:
			handleHomeButtonPressed();
			break;

		case R.id.menu_properties_edit:
			UIInteractionLogger.INSTANCE.info(logger, "Edit of properties: Edit selected");
			refreshUI = true;
			// The pending unsaved-changes toast is cancelled only when it has no view or its view
			// is not currently shown.
			if (toastToAskUserToSaveOrCancel != null && (toastToAskUserToSaveOrCancel.getView() == null || !toastToAskUserToSaveOrCancel.getView().isShown())) {
				toastToAskUserToSaveOrCancel.cancel();
			}
			// Editing needs a network connection and a non-versioned object. If either check
			// fails, edit mode stays off and refreshUI is false, so the menu is left unchanged.
			if (!isNetworkConnected) {
				Toast.makeText(this, R.string.edit_properties_connection_required, Toast.LENGTH_LONG).show();
				UIInteractionLogger.INSTANCE.info(logger, "Edit of properties ignored because user not online");
				refreshUI = false;
			} else if (isVersioned) {
				Toast.makeText(this, R.string.edit_properties_non_versioned_required, Toast.LENGTH_LONG).show();
				UIInteractionLogger.INSTANCE.info(logger, "Edit of properties ignored for versioned document");
				refreshUI = false;
			} else {
				editPropertiesController.setInEditMode(true);
			}
			break;

		case R.id.menu_properties_cancel:
			UIInteractionLogger.INSTANCE.info(logger, "Edit of properties: Cancel selected");

			// Edit mode is left first. If anything changed, the original properties are reloaded
			// and the lists are rebuilt from them through updateUIForMcmObject.
			editPropertiesController.setInEditMode(false);
			refreshUI = true;

			boolean anyPropertyChanged = editPropertiesController.isAnyPropertyChanged(selectedMcmObject);

			if (anyPropertyChanged) {
				editPropertiesController.reloadMcmObjectProperties(selectedMcmObject);
				updateUIForMcmObject(selectedMcmObject);

			}
			break;

		case R.id.menu_properties_save:
			UIInteractionLogger.INSTANCE.info(logger, "Edit of properties: Save selected");

			if (!isNetworkConnected) {
				Toast.makeText(this, R.string.edit_properties_connection_required, Toast.LENGTH_LONG).show();
				UIInteractionLogger.INSTANCE.info(logger, "Edit of properties ignored because user not online");
				refreshUI = false;
			} else {
				// Edit mode is left before saving; the result arrives through afterSave, which
				// turns edit mode back on if saving fails.
				editPropertiesController.setInEditMode(false);
				refreshUI = true;
				View tabHostLayout = mTabHost.findViewById(R.id.tab_host_layout);
				editPropertiesController.saveProperties(selectedMcmObject, tabHostLayout);
			}

			break;
		default:
			break;
		}

		// The soft keyboard is hidden after every menu item, so an editor field does not keep it
		// open.
		UiUtility.INSTANCE.hideSoftKeyboard(this);
		// Adapters and menu are refreshed only when edit mode was entered, left or saved.
		if (refreshUI) {
			resetUIForNewEditMode();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Uses the same check as the home button, so unsaved edits block both ways out.
		boolean allowBackNavigation = checkIfBackNavigationBeAllowedAndShowMessage();
		if (allowBackNavigation) {
			super.onBackPressed();
			if (toastToAskUserToSaveOrCancel != null && (toastToAskUserToSaveOrCancel.getView() == null || !toastToAskUserToSaveOrCancel.getView().isShown())) {
				toastToAskUserToSaveOrCancel.cancel();
			}
		}
	}

	/**
	 * Navigation is blocked only for a single object in edit mode with a changed property. The
	 * toast is not shown again while its view is visible; a text toast has no view from target
	 * SDK 30 on, and is then shown each time.
	 */
	private boolean checkIfBackNavigationBeAllowedAndShowMessage() {
		boolean allowBackNavigation = true;
		if (this.selectedObjects.size() == 1 && this.editPropertiesController.isInEditMode()) {
			McmObject selectedMcmObject = this.selectedObjects.get(0);
			boolean anyPropertyChanged = this.editPropertiesController.isAnyPropertyChanged(selectedMcmObject);
			if (anyPropertyChanged) {
				if (toastToAskUserToSaveOrCancel != null && (toastToAskUserToSaveOrCancel.getView() == null || !toastToAskUserToSaveOrCancel.getView().isShown())) {
					toastToAskUserToSaveOrCancel.show();
				}
				allowBackNavigation = false;
			}
		}
		return allowBackNavigation;
	}

	private void handleHomeButtonPressed() {
		boolean allowBackNavigation = checkIfBackNavigationBeAllowedAndShowMessage();
		if (allowBackNavigation) {
			UIInteractionLogger.INSTANCE.debug(logger, "User clicked on Home button from Properties Tab");
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes the
			// activities above it, instead of starting a new instance on top.
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	private void resetUIForNewEditMode() {
		// Both adapters rebind so rows switch between edit and read form. The custom adapter is
		// null when there were no custom properties or several objects were selected.
		generalPropertyListAdapter.notifyDataSetChanged(); // always make cancelled items display in original form

		if (customPropertyListAdapter != null) {
			customPropertyListAdapter.notifyDataSetChanged(); // always make cancelled items display in original form
		}
		refreshActionMenu();

	}

	@Override
	public void afterSave(boolean isObjectSaved) {
		if (!isObjectSaved) {
			Toast.makeText(context, R.string.text_properties_edit_save_failed, Toast.LENGTH_SHORT).show();
			// On failure edit mode is turned back on, so the values the user entered stay
			// editable.
			editPropertiesController.setInEditMode(true);
			resetUIForNewEditMode();
		} else {
			// Expand custom properties group
			View view = mTabHost.findFocus();
			if (view != null && view.getId() == R.id.customPropertiesListView) {
				customPropertiesListView = (ExpandableListView) mTabHost.findViewById(R.id.customPropertiesListView);
				customPropertiesListView.expandGroup(lastExpandedGroupPosition);
			}
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Keeps at most one group open. Example: with groups 0 to 2, expanding group 2 collapses 0
		// and 1 and records 2.
		lastExpandedGroupPosition = groupPosition;
		int groupCount = customPropertyListAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if (i != groupPosition) {
				customPropertiesListView.collapseGroup(i);
			}
		}
	}

}
