package com.sap.mcm.android.ui.activity.beacons;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.NavigateToEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.RepositoryAdapter;
import com.sap.mcm.android.ui.activity.RepositoryFragment;
import com.sap.mcm.android.ui.activity.RepositoryListItem;
import com.sap.mcm.android.ui.activity.RepositoryMenuFragment;
import com.sap.mcm.android.util.BeaconUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.slf4j.Logger;

/**
 * {@link RepositoryFragment} for documents assigned to nearby beacon regions.
 */
public class BeaconDocumentRegionsFragment extends RepositoryFragment {

    private static final Logger logger = LogManager.getLogger(BeaconDocumentRegionsFragment.class);

    /**
     * Holds the documents displayed as children of the single root folder. Although displayed in a folder
     * there is no parent-child relation there.
     * Static so it is shared between instances of BeaconDocumentRegionsFragment.
     */
    static List<McmObject> rootFolderChildrenBuffer = new ArrayList<McmObject>();
    
    /**
     * Listens to Beacon discovery and triggers display of recommended documents ({@link UpdateListViewWithDocuments} 
     * task.
     */
	private final BeaconUtils.RangeNotifier rangeNotifier = new BeaconUtils.RangeNotifier() {

		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

			UpdateListViewWithDocuments task = new UpdateListViewWithDocuments();
			//copy the collection before handing it to the task
			TaskData taskData = new TaskData(region, new ArrayList<Beacon>(beacons));
			task.execute(taskData); 
		}
	};

    /**
     * Defines a beacon order by distance: the nearest beacon shows at the start of the sorted list.
     * <p>
     * If two Beacons have the same distance, then no changes in their order will be made.
     */
    private final Comparator<Beacon> beaconProximityComparator = new Comparator<Beacon>() {

		@Override
		public int compare(Beacon lhs, Beacon rhs) {
			// Nearest first. Example: distances 3.2 and 0.8 sort as 0.8, 3.2. Collections.sort is
			// stable, so equal distances keep their incoming order.
			return Double.compare(lhs.getDistance(), rhs.getDistance());
		}
	};

	/**
	 * Holds the nearest ranged beacon per region.
	 */
	private Map<Region, Beacon> surroundingsBuffer = Collections.synchronizedMap(new HashMap<Region, Beacon>(10));

    private final MySurroundingsRepository mySurroundingsRepository ;

    /**
     * Creates an instance of the {@link BeaconDocumentRegionsFragment} class with the {@link MySurroundingsRepository}.
     *
     * @return the newly created instance of the {@link BeaconDocumentRegionsFragment} class
     */

    public static BeaconDocumentRegionsFragment createInstance() {
        // This is the way to create the fragment with its arguments. The
        // repository it builds is passed as the "repository" argument.
        BeaconDocumentRegionsFragment fragment = new BeaconDocumentRegionsFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("repository", fragment.mySurroundingsRepository);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Class constructor.
     */
    public BeaconDocumentRegionsFragment() {
        mySurroundingsRepository = new MySurroundingsRepository();
        logger.trace("new instance created");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment the framework rebuilt has a new repository, so its arguments get it too.
        getArguments().putSerializable("repository", mySurroundingsRepository);
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		configureSearchSortAndMenuItems();
	}

    @Override
    public void onResume() {
        super.onResume();

        McmFolder folder = getCurrentFolder();
        //Check if we're currently showing the root folder of this repository.
        if (mySurroundingsRepository.equals(currentRepository) && folder != null && folder.getId() != null
                && folder.getId().equals(mySurroundingsRepository.mySurroundingsRootFolder.getId())) {

            configureSearchSortAndMenuItems();
            /**
             * Start ranging only if user hasn't selected an item yet
             */
            if (!repositoryAdapter.getSelectedListItems().isEmpty())
                return;

            setListStatus(ApplicationManager.getInstance().getString(R.string.searching));

            // Ranging must start before previewFromMonitoring, because updateListView drops
            // results while not ranging.
            BeaconUtils.startRanging(rangeNotifier);

            previewFromMonitoring();

        }
    }
    
    /**
     * Updates the UI from the documents of the monitored regions before ranging results arrive.
     */
    private void previewFromMonitoring() {

    	List<McmObject> result = new ArrayList<McmObject>();
		for (String regionId : BeaconUtils.getMonitoredRegions()) {
    		List<McmObject> obj = BeaconUtils.getMcmObjectsForRegion(regionId);
    		if (obj != null && !obj.isEmpty()) {
    			result.addAll(obj);
    		}
    	}

		updateListView(result, true);
    	
	}

	@Override
	public void onPause() {
		// Ranging is stopped first, so results arriving later are dropped by updateListView
		// instead of refilling the cleared buffer.
		BeaconUtils.stopRanging();
		rootFolderChildrenBuffer.clear();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		surroundingsBuffer.clear();
		super.onDestroyView();
	}

    /**
     * Starts ranging when the root folder of this repository is shown, stops it otherwise.
     */
    @Override
    protected void onCurrentFolderChange(McmFolder folder) {
        super.onCurrentFolderChange(folder);

        if (mySurroundingsRepository.equals(currentRepository) && folder != null && folder.getId() != null
                && folder.getId().equals(mySurroundingsRepository.mySurroundingsRootFolder.getId())) {
        	
            if (!BeaconUtils.isRanging()) {
                setListStatus(ApplicationManager.getInstance().getString(R.string.searching));
            	BeaconUtils.startRanging(rangeNotifier);
            }

            configureSearchSortAndMenuItems();
        } else {

            BeaconUtils.stopRanging();

        }

    }

    @Override
    protected void refreshOptionsMenu() {
        super.refreshOptionsMenu();

        McmFolder folder = getCurrentFolder();
        if (optionsMenu != null) {
            if (mySurroundingsRepository.equals(currentRepository) && folder != null && folder.getId() != null
                    && folder.getId().equals(mySurroundingsRepository.mySurroundingsRootFolder.getId())) {

                configureSearchSortAndMenuItems();
            }
        }

    }
    

    @Override
	protected void toggleSortingAndSearch(boolean isSortParameterChanged) {
    	
        McmFolder folder = getCurrentFolder();
        if (mySurroundingsRepository.equals(currentRepository) && folder != null && folder.getId() != null
                && folder.getId().equals(mySurroundingsRepository.mySurroundingsRootFolder.getId())) {

            configureSearchSortAndMenuItems();
            // In the root folder, sorting is always reapplied, whatever the caller passed.
            super.toggleSortingAndSearch(true);
        } else {
            super.toggleSortingAndSearch(isSortParameterChanged);
        }
	}
	
	private void configureSearchSortAndMenuItems() {

        // Search and refresh are hidden and sort is shown; searchFrame and sortFrame are only
        // touched when they exist.
        View activityIndicator = rootView.findViewById(R.id.ctrlActivityIndicator);
        if(activityIndicator != null) {
        	activityIndicator.setVisibility(View.GONE);
        }

        //Allow user to sort but not to search.
    	if(sortFrame != null) {
    		sortFrame.setVisibility(View.VISIBLE);
        }
    	
    	if(searchFrame != null) {
    		searchFrame.setVisibility(View.GONE);
        }
    	
    	if(optionsMenu != null) {
    		MenuItem menuItem = optionsMenu.findItem(R.id.menu_refresh);
            if( menuItem != null) {menuItem.setVisible(false);}
            menuItem = optionsMenu.findItem(R.id.menu_search);
            if( menuItem != null) {menuItem.setVisible(false);}

    	}
    }
    
    /**
     * Replaces the root folder children with the given documents and shows the root folder.
     * @param result documents to display
     * @param isMonitoringUpdate signifies an update built from monitored regions (as opposed to 
     * the update that's triggered once surroundings buffer is updated by ranging)
     */
    private void updateListView(List<McmObject> result, boolean isMonitoringUpdate) {
    	// exit immediately if ranging has stopped
        if(!BeaconUtils.isRanging())
    		return;

        RepositoryMenuFragment.updateRespositoryMenuItemCount(getActivity(), result.size());
        synchronized(rootFolderChildrenBuffer) {
			// Both empty means nothing changes, so the navigation and reload below are skipped.
			if (rootFolderChildrenBuffer.isEmpty() && result.isEmpty())
				return;
			rootFolderChildrenBuffer.clear();
			rootFolderChildrenBuffer.addAll(result);
		}

		// Navigating to the root folder again makes it show the new buffer contents.
		navigateToFolder(mySurroundingsRepository.mySurroundingsRootFolder);

    }
    private static class TaskData {
    	Region region;
		List<Beacon> beacons;
    	public TaskData(Region region, List<Beacon> beacons) {
			this.region = region;
			this.beacons = beacons;
    	}
    }
    class UpdateListViewWithDocuments extends AsyncTask<TaskData, Void, List<McmObject>> {
		
		@Override
		protected List<McmObject> doInBackground(TaskData... taskDatas) {
			// Each region keeps only its nearest beacon, which replaces the previous entry for
			// that region.
			for (TaskData taskData : taskDatas) {
				// sort beacons in order of their proximity 
	    		Collections.sort(taskData.beacons, beaconProximityComparator);
	    		
	    		Beacon beacon = taskData.beacons.isEmpty() ? null : taskData.beacons.get(0);
	    		
	    		surroundingsBuffer.put(taskData.region, beacon);
			}
    		Set<Map.Entry<Region, Beacon>> entrySet = surroundingsBuffer.entrySet();
    		// getRelevantDocuments iterates this set, so the map is held while the result is
    		// built.
    		synchronized (surroundingsBuffer) {
    			return getRelevantDocuments(entrySet);
        	}
			
		}
		
    	
	    @Override
		protected void onPostExecute(List<McmObject> result) {
			// A task can finish after the fragment is detached; updating then would need an
			// activity that is no longer there.
			if(!isAdded())
				return;
			
			updateListView(result, false);
			
		}

		
	}


    
    /**
	 * @param entrySet entries of the surroundings buffer; must be accessed while holding its lock, since we're
	 * accessing beacons from there.  
	 * @return found relevant documents
	 */
	protected List<McmObject> getRelevantDocuments(Set<Map.Entry<Region, Beacon>> entrySet) {
	    List<McmObject> result = new ArrayList<McmObject>();
	    
		for (Map.Entry<Region, Beacon> entry : entrySet) {

			Beacon beacon = entry.getValue();
			if (beacon != null) {
	
				Region region = entry.getKey();
	
				List<McmObject> obj = BeaconUtils.getMcmObjectsForRegion(region.getUniqueId());
				if (obj != null && !obj.isEmpty()) {
					for (McmObject mcmObject : obj) {
    					// Each document is passed through enrichMcmObject with its region's
    					// nearest beacon.
    					result.add(BeaconUtils.enrichMcmObject(mcmObject, beacon));
					}
				}
				
			}
		}

		return result;
	}

	@Override
    protected McmRepositoryType getRepositoryType() {

        return McmRepositoryType.MySurroundings;
    }

    @Override
    protected RepositoryAdapter getRepositoryAdapter() {
    	return new BeaconDocumentRegionsRepositoryAdapter(mainActivity, this, currentRepository.getRepositoryType());
    }

    @Override
    public void onListItemSelectionChange(RepositoryListItem listItem) {

        McmFolder folder = getCurrentFolder();
        if (mySurroundingsRepository.equals(currentRepository) && folder != null && folder.getId() != null
                && folder.getId().equals(mySurroundingsRepository.mySurroundingsRootFolder.getId())) {

            // range only while no item is selected
            ArrayList<RepositoryListItem> selectedListItems = repositoryAdapter.getSelectedListItems();
            if (selectedListItems.isEmpty()) {
                BeaconUtils.startRanging(rangeNotifier);
            }
            else {
                BeaconUtils.stopRanging();
            }

        }

        super.onListItemSelectionChange(listItem);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Requires at least one selected object; an empty selection throws on get(0).
     */
    public boolean onOptionsItemSelected(int itemId) {
        boolean result = false;
        if (itemId == R.id.menu_navigate) {
            logger.info("[USER INTERACTION] User clicked options menu item 'Navigate'.");
            ArrayList<McmObject> selectedObjects = repositoryAdapter.getSelectedObjects();
            McmObject mcmObject = selectedObjects.get(0);

            // just "navigate to" this object, don't show now
            NavigateToEvent event = new NavigateToEvent(mcmObject, false);
            createAndNavigateToFragment(event, mcmObject.getRepository());
            result = true;
        }

        return result;
    }

    public void createAndNavigateToFragment(final Event event, McmRepository repo){
        MainActivity mainActivity = (MainActivity)getActivity();
        // create destination object
        final RepositoryFragment repoFragment = RepositoryFragment.createInstance(repo);
        // The new fragment is shown first. The event is posted to this view's message queue, so
        // the new fragment receives it on a later UI pass, not synchronously. getView() must not
        // be null here.
        mainActivity.setCurrentFragment(repoFragment);

        // Post event to repositoryFragment for handling
        getView().post(new Runnable() {
                    @Override
                    public void run() {
                        repoFragment.onEvent(event);
                    }
                }
        );

        // update repository menu selection
        RepositoryMenuFragment menuFragment = (RepositoryMenuFragment)mainActivity.getMenuFragment();
        // The menu selection is set from the destination repository's type, so it matches the
        // fragment just shown.
        int repoPos = repoFragment.getPosition(repoFragment.repoTypeToMenuTypeMapper(repo.getRepositoryType()));
        menuFragment.onRepositoryChanged(repoPos);
    }

}
