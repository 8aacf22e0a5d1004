/*
 * Lets the user pick the maximum sync cache size from a list preference loaded from XML. The
 * options and the current value come from SettingsManager, and changes go through
 * SettingsActivity's shared preference listener. onCreateView only adjusts the padding of the
 * first child of the view that PreferenceFragment builds.
 */
package com.sap.mcm.android.ui.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingListPreference;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.util.UiUtility;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SyncCacheSizeLimitFragment extends PreferenceFragment {
	private static final String PREF_KEY_SYNC_CACHE_LIMIT = "pref_key_sync_cache_limit";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout layout = (LinearLayout) v;
		float leftPadding_in_dp = getResources().getDimension(R.dimen.cache_size_limit_margin_left);
		// The dimension value is passed through dipToPixels and used as the first child's left
		// padding, with a fixed right padding of 32 px.
		int leftPadding_in_px = UiUtility.INSTANCE.dipToPixels(leftPadding_in_dp);
		layout.getChildAt(0).setPadding(leftPadding_in_px, 0, 32, 0);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    addPreferencesFromResource(R.xml.preference_cache_size_limit);
	    
	    BrandingListPreference prefSyncCacheLimit = (BrandingListPreference) findPreference(PREF_KEY_SYNC_CACHE_LIMIT);
	    long cacheSizeLimit = SettingsManager.getInstance().getLong("cache.size.maximum");
	    // Entries and entry values must be set before findIndexOfValue, since the lookup searches
	    // the entry values.
	    prefSyncCacheLimit.setEntries(SettingsManager.getInstance().getSettingEntries("cache.size.maximum.options"));
	    prefSyncCacheLimit.setEntryValues(SettingsManager.getInstance().getSettingEntryValues("cache.size.maximum.options"));
	    // The stored long is matched by its string form. For example, if 500 is stored and "500"
	    // is at index 2 of the entry values, the summary shows entries[2] and index 2 is selected.
	    // If there is no match, the index is -1, the summary is cleared and no selection is made.
	    int index = prefSyncCacheLimit.findIndexOfValue(String.valueOf(cacheSizeLimit));
	    prefSyncCacheLimit.setSummary(index >= 0 ? prefSyncCacheLimit.getEntries()[index] : null);
	    if (index != -1) {
	    	prefSyncCacheLimit.setValueIndex(index);
	    }
	    // Binding last means the listener is attached only after the initial value and summary are
	    // in place.
	    SettingsActivity.bindPreferenceToOnChangeListener(prefSyncCacheLimit);
	}
}
