/*
 * Renders settings headers as list rows, choosing one of four row layouts per header through
 * getHeaderType. getView inflates that layout, fills in the icon and title, and tags the row with
 * the header id. It then calls setPreferenceItems, which fills in switches and summaries from
 * SettingsManager and other managers for each header id, and finally brands the row. Switch rows
 * register the hosting SettingsActivity as their change listener and carry the header id in a tag,
 * so the activity can tell which switch changed. The constructing context must be a
 * SettingsActivity, because it is cast to one.
 */
package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.DocumentStorageManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.QuotaInfo;

import java.util.List;

import org.slf4j.Logger;

public class SettingsAdapter extends ArrayAdapter<PreferenceActivity.Header> {
	private static final Logger logger = LogManager.getLogger(SettingsAdapter.class);
	private LayoutInflater mInflater;
	/** Cached view of the cache sync limit item, inflated only once **/
	private View cacheSyncLimitView = null; 
	private SettingsManager settingsManager;
	private String username;
	
	/**
	 * Row kinds that getHeaderType returns and getView switches on; each one selects a different
	 * layout.
	 */
	static final int HEADER_TYPE_CATEGORY = 0;
    static final int HEADER_TYPE_NORMAL = 1;
    static final int HEADER_TYPE_SWITCH = 2;
    static final int HEADER_TYPE_LIST = 3;
    
	private SettingsActivity settingsActivity;
    
    /**
     * If the repository is locked, username stays null and the error is only logged. The cast of
     * context to SettingsActivity throws ClassCastException for any other context.
     */
    public SettingsAdapter(Context context, List<PreferenceActivity.Header> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsManager = SettingsManager.getInstance();
        try {
        		username = RepositoryManager.getInstance().getUserName();
        	} catch (ApplicationLockedException e) {
        		logger.error("Unable to retrieve username or password.", e);
        	}
        settingsActivity = (SettingsActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreferenceActivity.Header header = getItem(position);
        int headerType = getHeaderType(header);
        View view = null;
        
        logger.debug("List item at position {} is being rendered: {}", position, header.id);
        
        switch (headerType) {
        	// Category rows use the platform category layout and show only a title, with no icon
        	// or summary.
        	case HEADER_TYPE_CATEGORY:
                view = mInflater.inflate(android.R.layout.preference_category, parent, false);
                ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
                break;
	        case HEADER_TYPE_NORMAL:
	            view = mInflater.inflate(R.layout.preference_header_item, parent, false);
	            ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
	            ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
				((TextView) view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));
	            break;
	        // Switch rows set no summary here; setPreferenceItems fills in the summary only for
	        // the ids that need one.
	        case HEADER_TYPE_SWITCH:
	            view = mInflater.inflate(R.layout.preference_header_switch_item, parent, false);
	            ((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
	            ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
	            break;
	        case HEADER_TYPE_LIST:
	        		// The list row is inflated on the first call and the same view is returned on
	        		// every later call, so its state persists across scrolling. Its left edge is
	        		// reset to 0 each time it is handed back.
	        		if (cacheSyncLimitView == null) {
	        			cacheSyncLimitView = mInflater.inflate(R.layout.preference_list, parent, false);
	        		}
	        		view = cacheSyncLimitView;
	        		view.setLeft(0);
	        		break;
	        // Never reached in practice, because getHeaderType only returns the four constants
	        // above.
	        default:
	        		logger.warn("Unknown header type: {}", headerType);
	        		return null;
        }
        
        // Lets later code, such as the activity's click handling, read the header id back from the
        // row view.
        view.setTag(R.id.TAG_PREFERENCE_ID, header.id);
        setPreferenceItems(view, header.id);
        ((ListView) parent).setDividerHeight(0);
        // Branding runs after setPreferenceItems so that it also covers the text set there.
        BrandingManager.getInstance().brandView(view);
        
        return view;
    }
    
	/**
	 * Dispatches on the header id; ids with no branch keep the view as getView inflated it. The
	 * summary, separator and title lookups are done up front, and only some branches use them.
	 */
	private void setPreferenceItems(View view, long id) {
    	TextView summaryTextView = (TextView) view.findViewById(android.R.id.summary);
    	TextView separatorTextView = (TextView) view.findViewById(R.id.separator);
    	TextView title = (TextView) view.findViewById(android.R.id.title);
		if (id == R.id.header_account_account) {
			// The quota task gets the summary and title views. The lines after it run right away:
			// they show the stored "Quota" text and, when a username is stored, append it to the
			// title, so a stored name u1 gives "<account title> (u1)".
			QuotaInfo qTask = new QuotaInfo(getContext());
    		qTask.execute(new View[]{summaryTextView, title});
    		
    		summaryTextView.setText(SettingsManager.getInstance().getString("Quota"));
    		if (SettingsManager.getInstance().getString("Username") != null) {
    			title.setText(ApplicationManager.getInstance().getString(R.string.preferences_account_title)
    					+ " (" + SettingsManager.getInstance().getString("Username") + ")");
    		}
	    	BrandingManager.getInstance().brandView(summaryTextView);
		} else if (id == 2131427592L) {
			// Nothing to set up for this item
		} else if (id == R.id.header_account_passcode) {
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
        	// The switch is checked when a passcode is set, and it is locked while a passcode is
        	// required, so it cannot be turned off then.
        	if (settingsManager.isPasscodeSet()) {
        		widget.setChecked(true);
        	} else {
        		widget.setChecked(false);
        	}
        	if (settingsManager.isPasscodeRequired()) {
        		widget.setEnabled(false);
        	} else {
        		widget.setEnabled(true);
        	}
        	
			widget.setOnCheckedChangeListener(settingsActivity);
        	widget.setTag(R.id.TAG_PREFERENCE_ID, id);
		} else if (id == R.id.header_data_usage_file_size_limit) {
			// Nothing to set up for this item
		} else if (id == R.id.header_data_usage_network) {
			// The stored flag is a disable flag, so the switch shows its inverse:
			// disableSyncOnCellular=true leaves the switch unchecked.
			boolean settingOn = settingsManager.getBool("disableSyncOnCellular");
	    	
	    	TextView txtSummaryView = (TextView)view.findViewById(android.R.id.summary);
	    	txtSummaryView.setText(R.string.preferences_network_usage_summary);
	    	
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
			widget.setChecked(!settingOn);
        	// When the server disables cellular sync, the switch still shows the local value but
        	// cannot be toggled.
        	if (settingsManager.isSyncOnCellularNetworkDisabledOnServer()) {
        		widget.setEnabled(false);
        	} else {
        		widget.setEnabled(true);
        	}
        	widget.setOnCheckedChangeListener(settingsActivity);
        	widget.setTag(R.id.TAG_PREFERENCE_ID, id);
		} else if (id == R.id.header_data_usage_sync_all_my_docs) {
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
			// Without a MyDocuments repository the switch is forced off and disabled, and no
			// listener or tag is attached, so it never reports changes.
			if (McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.MyDocuments) != null) {
				widget.setChecked(settingsActivity.isSyncAllMyDocumentsEnabled());
				widget.setOnCheckedChangeListener(settingsActivity);
				widget.setTag(R.id.TAG_PREFERENCE_ID, id);
	        } else {
	        		widget.setChecked(false);
	        		widget.setEnabled(false);
	        }
		} else if (id == R.id.header_account_confirm_on_exit) {
			boolean isConfirmOnExitEnabled = settingsManager.getBool("confirm.on.exit");
			TextView txtSummaryView = (TextView) view.findViewById(android.R.id.summary);
			txtSummaryView.setText(R.string.preference_confirm_on_exit_summary);
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
			widget.setChecked(isConfirmOnExitEnabled);
			widget.setTag(R.id.TAG_PREFERENCE_ID, id);
			widget.setOnCheckedChangeListener(settingsActivity);
			separatorTextView.setVisibility(View.VISIBLE);
		} else if (id == R.id.header_account_removable_storage) {
			TextView txtSummaryView = (TextView)view.findViewById(android.R.id.summary);
			txtSummaryView.setText(R.string.preferences_removable_storage_summary);
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
			// With no SD card available the switch is forced off and disabled, and no listener is
			// attached.
			if (DocumentStorageManager.isSdCardAvailable(getContext())) {
				widget.setChecked(DocumentStorageManager.isSdCardEnabled());
				widget.setEnabled(true);
				widget.setOnCheckedChangeListener(settingsActivity);
				widget.setTag(R.id.TAG_PREFERENCE_ID, id);
			} else {
				widget.setChecked(false);
				widget.setEnabled(false);
			}
		} else if (id == R.id.header_account_show_file_extension) {
			boolean showExtension = settingsManager.getBool("document.show.exension");
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
			widget.setChecked(showExtension);
			widget.setTag(R.id.TAG_PREFERENCE_ID, id);
	    	widget.setOnCheckedChangeListener(settingsActivity);
	    	separatorTextView.setVisibility(View.VISIBLE);
		} else if (id == R.id.header_account_enable_nearby_document) {
			TextView txtSummaryView = (TextView)view.findViewById(android.R.id.summary);
			txtSummaryView.setText(R.string.preferences_enable_nearby_documents_summary);
			// Unlike the confirm-on-exit and show-extension rows, which show their separator, this
			// row hides it.
			separatorTextView.setVisibility(View.GONE);
			
			Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
			boolean enableNearByDocuments = settingsManager.getBool("enable.nearby.documents");
			widget.setChecked(enableNearByDocuments);
			widget.setTag(R.id.TAG_PREFERENCE_ID, id);
	    	widget.setOnCheckedChangeListener(settingsActivity);
		} else if (id == R.id.pref_About) {
			TextView txtSummaryView = (TextView)view.findViewById(android.R.id.summary);
	    	txtSummaryView.setText(ApplicationManager.getInstance().getApplicationVersion());
		} else if (id == 2131427604L) {
			// Nothing to set up for this item
		} else if (id == R.id.header_support_log_to_share) {
			// Configures the support-log switch before the summary text is set.
			test(view, id);
	    	TextView txtSummaryView = (TextView)view.findViewById(android.R.id.summary);
	    	txtSummaryView.setText(R.string.preferences_support_log_summary);
		} else if (id == R.id.pref_DetailedSupportLog) {
			separatorTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets up the support-log switch. When "support.log.disabled" is true, the switch is shown off
	 * and disabled with no listener. Otherwise it mirrors LogManager.isLoggingEnabled and reports
	 * changes to the activity.
	 */
	private void test(View view, long id) {
		Switch widget = (Switch) view.findViewById(R.id.switch_preference_enabled);
		boolean isLogDisabled = settingsManager.getBool("support.log.disabled");
		if (!isLogDisabled) {
			widget.setChecked(LogManager.isLoggingEnabled());
			widget.setEnabled(true);
			widget.setOnCheckedChangeListener(settingsActivity);
			widget.setTag(R.id.TAG_PREFERENCE_ID, id);
		} else {
			widget.setChecked(false);
			widget.setEnabled(false);
		}
	}
    
    /**
     * The order of the checks matters. Ids in the switch set win first, then the file-size-limit
     * id, which becomes a list row even if it has a fragment. After that, the listed ids or any
     * header with a fragment or intent become normal rows, and everything left over is a category.
     */
    public static int getHeaderType(PreferenceActivity.Header header) {
        if(header.id == R.id.header_account_passcode
        		|| header.id == R.id.header_data_usage_sync_all_my_docs
        		|| header.id == R.id.header_data_usage_network
        		|| header.id == R.id.header_support_log_to_share
        		|| header.id == R.id.header_account_removable_storage
        		|| header.id == R.id.header_account_show_file_extension
        		|| header.id == R.id.header_account_confirm_on_exit
        		|| header.id == R.id.header_account_enable_nearby_document) {
            return HEADER_TYPE_SWITCH;
        } else if (header.id == R.id.header_data_usage_file_size_limit) {
        		return HEADER_TYPE_LIST;
        } else if (header.id == R.id.pref_About
        		|| header.id == R.id.pref_DetailedSupportLog
        		|| header.id == 2131427592L
        		|| header.id == 2131427604L
        		|| header.id == 2131427605L
        		|| header.id == 2131427606L
        		|| header.id == 2131427607L
        		|| header.fragment != null || header.intent != null) {
            return HEADER_TYPE_NORMAL;
        } else {
            return HEADER_TYPE_CATEGORY;
        }
    }
}
