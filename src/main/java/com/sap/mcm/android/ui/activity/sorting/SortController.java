/*
 * Keeps one sort controller per repository type in a static map and drives a sort bar made of a
 * criterion label, an order label and a SortDialog, re-sorting a list adapter on each change. A
 * screen first gets a controller from getInstance, which decides whether a previous SortState
 * carries over. It then calls enableSorting or enableSortingForPushedAndSynced to bind its
 * activity, root view and adapter. Only after that do performSort, the dialog and the order button
 * work. Each repository type maps to a fixed criteria array, and that array's order defines the
 * positions of the dialog options.
 */
package com.sap.mcm.android.ui.activity.sorting;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.BaseDocumentsExpandableListAdapter;
import com.sap.mcm.android.ui.activity.RepositoryAdapter;
import com.sap.mcm.android.ui.dialog.SortDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SortController {

	/**
	 * Static, so controllers and their sort state outlive any single screen; the activity, view
	 * and adapter references they hold are dropped in releaseOnDestroy.
	 */
	private static HashMap<McmRepositoryType, SortController> instances = new HashMap<McmRepositoryType, SortController>();
	/**
	 * The order of each array matters: performSort indexes it with the dialog position, and
	 * getPossibleSortCriteriaToSwitchTo builds the dialog options in the same order.
	 */
	static final SortingCriteriaEnum[] general_sortTypes = { SortingCriteriaEnum.NAME,
			SortingCriteriaEnum.MODIFICATION_DATE, SortingCriteriaEnum.CREATION_DATE, SortingCriteriaEnum.SIZE,
			SortingCriteriaEnum.TYPE };
	static final SortingCriteriaEnum[] shared_sortTypes = { SortingCriteriaEnum.NAME,
			SortingCriteriaEnum.CREATION_DATE, SortingCriteriaEnum.OWNER, SortingCriteriaEnum.PUBLIC_LINK,
			SortingCriteriaEnum.EXPIRATION_DATE };
	static final SortingCriteriaEnum[] synced_sortTypes = { SortingCriteriaEnum.NAME,
			SortingCriteriaEnum.MODIFICATION_DATE, SortingCriteriaEnum.CREATION_DATE, SortingCriteriaEnum.SIZE,
			SortingCriteriaEnum.TYPE };
	/**
	 * PROXIMITY sits at index 0 here, so the first dialog option for MySurroundings is proximity,
	 * which is also its default criterion.
	 */
	static final SortingCriteriaEnum[] mySurroundings_sortTypes = { SortingCriteriaEnum.PROXIMITY,
			SortingCriteriaEnum.NAME, SortingCriteriaEnum.MODIFICATION_DATE, SortingCriteriaEnum.CREATION_DATE,
			SortingCriteriaEnum.SIZE, SortingCriteriaEnum.TYPE };

	/**
	 * Activity, root view and adapters are null until enableSorting or
	 * enableSortingForPushedAndSynced runs, and null again once the bound activity is destroyed.
	 */
	private Activity activity;

	private McmRepositoryType repositoryType;
	private View rootView;
	private RepositoryAdapter repositoryAdapter;
	private BaseDocumentsExpandableListAdapter expandableListAdapter;

	private SortState sortState;

	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

	public SortController(McmRepositoryType repoType) {
		this.repositoryType = repoType;
		this.sortState = getDefaultSortStatus(repoType);
	}

	/**
	 * The first call for a type creates and stores a controller with the default state and ignores
	 * folder and lastSortStatus. Later calls keep lastSortStatus only if its criterion is in the
	 * list for the effective type; otherwise they reset to that type's default. Example:
	 * SyncedDocuments with a last state of OWNER is not in synced_sortTypes, so the state becomes
	 * MODIFICATION_DATE ascending.
	 */
	public static SortController getInstance(McmRepositoryType repositoryType, McmFolder folder, SortState lastSortStatus) {
		SortController instance;
		boolean shouldRememberLastSortState;
		McmRepositoryType effectiveRepositoryType = repositoryType;

		if (instances.get(repositoryType) == null) {
			instance = new SortController(repositoryType);
			instances.put(repositoryType, instance);

		} else {
			shouldRememberLastSortState = false;

			if (McmRepositoryType.PublicDocuments.equals(effectiveRepositoryType)) {
				if (folder.isRootFolder()) {
					effectiveRepositoryType = McmRepositoryType.PublicDocuments;
					if (lastSortStatus != null) {
						for (int i = 0; i < shared_sortTypes.length; i++) {
							if (lastSortStatus.getSortType().equals(shared_sortTypes[i])) {
								shouldRememberLastSortState = true;
							}
						}
					}

				} else {
					// A non-root public folder is treated as MyDocuments, so the MyDocuments
					// controller is reused and shared-only criteria such as PUBLIC_LINK or OWNER
					// are dropped.
					effectiveRepositoryType = McmRepositoryType.MyDocuments;
					if (lastSortStatus != null) {
						for (int i = 0; i < general_sortTypes.length; i++) {
							if (lastSortStatus.getSortType().equals(general_sortTypes[i])) {
								shouldRememberLastSortState = true;
							}
						}
					}
				}

			} else if (McmRepositoryType.MySurroundings.equals(effectiveRepositoryType)) {
				if (lastSortStatus != null) {
					for (int i = 0; i < mySurroundings_sortTypes.length; i++) {
						if (lastSortStatus.getSortType().equals(mySurroundings_sortTypes[i])) {
							shouldRememberLastSortState = true;
						}
					}
				}

			} else if (lastSortStatus != null) {

				if (checkForSyncedAndPushedRepositoryType(effectiveRepositoryType)) {
					for (int i = 0; i < synced_sortTypes.length; i++) {
						if (lastSortStatus.getSortType().equals(synced_sortTypes[i])) {
							shouldRememberLastSortState = true;
						}
					}
				} else {
					for (int i = 0; i < general_sortTypes.length; i++) {
						if (lastSortStatus.getSortType().equals(general_sortTypes[i])) {
							shouldRememberLastSortState = true;
						}
					}
				}
			}

			// The lookup uses the effective type, not the requested one; when no controller is
			// stored under it, null is returned and no state is changed.
			instance = instances.get(effectiveRepositoryType);

			if (instance != null) {
				if (shouldRememberLastSortState) {
					// Stores the caller's object itself, so later sorting mutates that same
					// SortState.
					instance.setSortState(lastSortStatus);

				} else {
					instance.setSortState(instance.getDefaultSortStatus(effectiveRepositoryType));
				}
			}
		}

		return instance;
	}

	private static boolean checkForSyncedAndPushedRepositoryType(McmRepositoryType repositoryType) {
		boolean isSyncedAndPushedRepositoryType = false;
		if (McmRepositoryType.SyncedDocuments.equals(repositoryType) || McmRepositoryType.PushedDocuments.equals(repositoryType)) {
			isSyncedAndPushedRepositoryType = true;
		}
		return isSyncedAndPushedRepositoryType;
	}

	/**
	 * Returns the default sorting criteria and order based on the repository
	 * type
	 * 
	 * @param repositoryType
	 */
	private SortState getDefaultSortStatus(McmRepositoryType repositoryType) {
		SortingCriteriaEnum sortType;
		// Every default is ascending; for MODIFICATION_DATE that flag shows the enum's
		// latest-first label.
		if (checkForSyncedAndPushedRepositoryType(repositoryType)) {
			sortType = SortingCriteriaEnum.MODIFICATION_DATE;

		} else if (McmRepositoryType.MySurroundings.equals(repositoryType)) {
			sortType = SortingCriteriaEnum.PROXIMITY;

		} else {
			sortType = SortingCriteriaEnum.NAME;
		}

		SortState sortState = new SortState(sortType, true);
		return sortState;
	}

	/**
	 * Returns the sort state
	 */
	public SortState getSortState() {
		return sortState;
	}

	/**
	 * Enables sorting for a repository list.
	 * 
	 * @param parentView
	 * @param repositoryAdapter
	 * @param activity
	 */
	public void enableSorting(View parentView, RepositoryAdapter repositoryAdapter, final Activity activity) {
		this.repositoryAdapter = repositoryAdapter;
		// The activity must be set before the UI updates below, because getString resolves text
		// through it.
		this.activity = activity;
		// Registered after the field is set, so the destroy callback compares against this
		// activity.
		releaseOnDestroy(activity);
		this.rootView = parentView;

		brandSortByFrame(parentView);

		setSortCriteriaInUI(parentView, sortState.getSortType());
		setSortOrderInUI(parentView, sortState.getSortOrderIsAscending(), sortState.getSortType());

		final TextView sortButton = (TextView) parentView.findViewById(R.id.sortButton);
		final TextView sortTypeButton = (TextView) parentView.findViewById(R.id.sortOrderButton);

		final SortController controller = this;

		// The dialog receives this controller and reports the chosen position back through
		// performSort.
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SortDialog.show(activity, controller);

			}
		});

		sortTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reverseSortingOrder();

			}
		});
	}

	/**
	 * Enables sorting on sync/push screens
	 * 
	 * @param parentView
	 * @param expandableListAdapter
	 * @param activity
	 */
	public void enableSortingForPushedAndSynced(View parentView, BaseDocumentsExpandableListAdapter expandableListAdapter,
			final Activity activity) {
		// For synced and pushed types, sort and reverseSortingOrder use only the expandable
		// adapter, so those screens must bind through this method rather than enableSorting.
		this.expandableListAdapter = expandableListAdapter;
		this.activity = activity;
		releaseOnDestroy(activity);
		this.rootView = parentView;

		brandSortByFrame(parentView);

		setSortCriteriaInUI(parentView, sortState.getSortType());
		setSortOrderInUI(parentView, sortState.getSortOrderIsAscending(), sortState.getSortType());

		final TextView sortButton = (TextView) parentView.findViewById(R.id.sortButton);
		final TextView sortTypeButton = (TextView) parentView.findViewById(R.id.sortOrderButton);
		final SortController controller = this;

		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SortDialog.show(activity, controller);

			}
		});

		sortTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reverseSortingOrder();

			}
		});
	}

	/**
	 * Shows and brands the sort_by frame
	 * 
	 * @param parentView
	 */
	private void brandSortByFrame(View parentView) {
		View sortFrame = parentView.findViewById(R.id.sort_by_frame);

		if (sortFrame != null) {
			// Before this the frame is not shown by this code, so the bar appears only once
			// sorting is enabled.
			sortFrame.setVisibility(View.VISIBLE);
		}

		BrandingManager.getInstance().brandView(sortFrame);
	}

	/**
	 * Sets the sorting order in the UI
	 * 
	 * @param parentView
	 * @param sortOrder
	 * @param sortTypeCriteria
	 */
	private void setSortOrderInUI(View parentView, Boolean sortOrder, final SortingCriteriaEnum sortTypeCriteria) {
		TextView sortOrderLabel = (TextView) parentView.findViewById(R.id.sortOrderButton);
		String text;

		// The order flag picks which of the criterion's two labels is shown; for example SIZE with
		// true uses the largest-first text, wrapped by the sorting_criteria_formatted_text format.
		if (sortOrder.equals(true)) {
			text = getString(sortTypeCriteria.getAscendingOrderText());

		} else {
			text = getString(sortTypeCriteria.getDescendingOrderText());
		}

		sortOrderLabel.setText(getFormattedSortOption(text));
	}

	/**
	 * Sets the sorting criteria in the UI
	 * 
	 * @param parentView
	 * @param sortCriteria
	 */
	private void setSortCriteriaInUI(View parentView, SortingCriteriaEnum sortCriteria) {
		TextView sortCriteriaTextLabel = (TextView) parentView.findViewById(R.id.sortButton);
		// The criterion's display name is passed as the format argument of the sortBy string.
		String titleText = getString(R.string.sortBy, getString(sortCriteria.getDisplayTextId()));
		sortCriteriaTextLabel.setText(titleText);
	}

	/**
	 * Performs sorting for the current repository.
	 * 
	 * @param which
	 */
	public void performSort(int which) {
		// The branch order must match getPossibleSortCriteriaToSwitchTo so that the same position
		// names the same criterion. The controller's own type is used here; a controller reused
		// for a public subfolder is the MyDocuments one.
		if (repositoryType.equals(McmRepositoryType.PublicDocuments)) {
			sort(which, shared_sortTypes);

		} else if (checkForSyncedAndPushedRepositoryType(repositoryType)) {
			sort(which, synced_sortTypes);

		} else if (repositoryType.equals(McmRepositoryType.MySurroundings)) {
			sort(which, mySurroundings_sortTypes);

		} else {
			sort(which, general_sortTypes);
		}
	}

	/**
	 * Actual sorting happens here.
	 * 
	 * @param which
	 * @param sortingCriterias
	 */
	private void sort(int which, SortingCriteriaEnum[] sortingCriterias) {
		// which must be a valid index into the given array. Choosing the current criterion only
		// flips the order. Example: NAME ascending, then picking index 0 in general_sortTypes
		// gives NAME descending, while picking index 3 gives SIZE ascending.
		if (sortState.getSortType().equals(sortingCriterias[which])) {
			reverseSortingOrder();
		} else {
			// Set the new sort criteria
			sortState.setSortType(sortingCriterias[which]);
			sortState.setSortOrderIsAscending(true);

			SortingCriteriaEnum sortType = sortState.getSortType();

			if (checkForSyncedAndPushedRepositoryType(repositoryType)) {
				expandableListAdapter.sortPushedAndSyncedListItems(sortType, true);
			} else {

				repositoryAdapter.sort(sortType, true);
			}

			// Update the UI
			setSortCriteriaInUI(rootView, sortType);
			setSortOrderInUI(rootView, true, sortType);
		}
	}

	/**
	 * Reverses the sorting order
	 */
	private void reverseSortingOrder() {
		// Flips the stored flag, re-sorts through the adapter that matches the repository type,
		// and refreshes only the order label, since the criterion is unchanged.
		boolean sortOrderIsAscending = false;
		if (!sortState.getSortOrderIsAscending()) {
			sortOrderIsAscending = true;
		}
		sortState.setSortOrderIsAscending(sortOrderIsAscending);
		SortingCriteriaEnum sortType = sortState.getSortType();

		if (checkForSyncedAndPushedRepositoryType(repositoryType)) {
			expandableListAdapter.sortPushedAndSyncedListItems(sortType, sortOrderIsAscending);
		} else {
			repositoryAdapter.sort(sortType, sortOrderIsAscending);
		}

		setSortOrderInUI(rootView, sortOrderIsAscending, sortType);
	}

	/**
	 * Builds one label per criterion of the active list, in array order. The current criterion
	 * shows the order that picking it would produce, since sort reverses it; the others show their
	 * ascending label, since picking them sets ascending. Example: current NAME ascending in
	 * general_sortTypes makes option 0 read the name with the descending label.
	 */
	public CharSequence[] getPossibleSortCriteriaToSwitchTo(SortingCriteriaEnum currentSortCriteria, Boolean isAscending) {
		List<String> optionsToDisplay = new ArrayList<String>();
		SortingCriteriaEnum[] sortingCriteriasToConsider;
		String sortCriteriaString;

		if (repositoryType.equals(McmRepositoryType.PublicDocuments)) {
			sortingCriteriasToConsider = shared_sortTypes;

		} else if (checkForSyncedAndPushedRepositoryType(repositoryType)) {
			sortingCriteriasToConsider = synced_sortTypes;

		} else if (repositoryType.equals(McmRepositoryType.MySurroundings)) {
			sortingCriteriasToConsider = mySurroundings_sortTypes;

		} else {
			sortingCriteriasToConsider = general_sortTypes;
		}

		for (int i = 0; i < sortingCriteriasToConsider.length; i++) {
			final SortingCriteriaEnum sortingCriteria = sortingCriteriasToConsider[i];

			if (currentSortCriteria == sortingCriteria) {
				// Current sortCriteria will show the next state
				// which is the reverse of current which
				if (isAscending) {
					sortCriteriaString = getFormatedTextForDialogOptions(getString(sortingCriteria.getDisplayTextId()),
							getString(sortingCriteria.getDescendingOrderText()));

				} else {
					sortCriteriaString = getFormatedTextForDialogOptions(getString(sortingCriteria.getDisplayTextId()),
							getString(sortingCriteria.getAscendingOrderText()));
				}

			} else {
				// All other will default to the default state
				sortCriteriaString = getFormatedTextForDialogOptions(getString(sortingCriteria.getDisplayTextId()),
						getString(sortingCriteria.getAscendingOrderText()));
			}

			optionsToDisplay.add(sortCriteriaString);
		}

		return optionsToDisplay.toArray(new String[optionsToDisplay.size()]);
	}

	private String getFormatedTextForDialogOptions(String sortCriteriaText, String sortOrderText) {
		// The result is the criterion name, a space, and the order label run through the same
		// format used on the order button.
		return sortCriteriaText + " " + getFormattedSortOption(sortOrderText);
	}

	private CharSequence getFormattedSortOption(String text) {
		return getString(R.string.sorting_criteria_formatted_text, text);
	}

	private String getString(int displayTextId, Object... formatArgs) {
		// Needs a bound activity; after the bound activity is destroyed the field is null.
		return activity.getString(displayTextId, formatArgs);
	}

	private void setSortState(SortState sortState) {
		this.sortState = sortState;
	}

	/**
	 * Drops the references to the bound activity, views and adapters once that activity is destroyed.
	 */
	private void releaseOnDestroy(Activity activity) {
		// Drops the registration from an earlier binding, so each controller keeps at most one
		// callback.
		if (lifecycleCallbacks != null) {
			activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
		lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity destroyed) {
				// Only the destruction of the currently bound activity releases the references;
				// other activities passing through are ignored.
				if (destroyed == SortController.this.activity) {
					destroyed.getApplication().unregisterActivityLifecycleCallbacks(this);
					lifecycleCallbacks = null;
					SortController.this.activity = null;
					rootView = null;
					repositoryAdapter = null;
					expandableListAdapter = null;
				}
			}

			// The remaining lifecycle events need no handling here.
			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityResumed(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}
		};
		activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

}
