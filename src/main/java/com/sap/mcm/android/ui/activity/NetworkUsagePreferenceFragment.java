package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingPreference;
import com.sap.mcm.android.app.BrandingSwitchPreference;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.ui.dialog.FileSizeLimitDialog;

import org.slf4j.Logger;

/**
 * Fragment that represents the Network Usage screen under preferences.
 *
 */
public class NetworkUsagePreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, EventSubscriber {
    private static final Logger logger = LogManager.getLogger(NetworkUsagePreferenceFragment.class);

    /**
     * Only SettingChanged is subscribed, but onEvent still checks the type before casting.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = new EventType[] { EventType.SettingChanged };

    /**
     * The preference switch sync on cellular option.
     */
    private static final String PREF_KEY_NETWORK_USAGE_ENABLED = "pref_key_network_usage";

    /**
     * The preference switch file size limit option.
     */
    private static final String PREF_KEY_NETWORK_USAGE_FILE_SIZE_LIMIT = "pref_key_network_usage_file_limit";

    /**
     * Checked means sync over cellular is allowed: the state is the inverse of the local "sync on
     * cellular disabled" setting.
     */
    private BrandingSwitchPreference syncOnWiFiEnabledSwitch;

    /**
     * Creates the NetworkUsagePreferenceFragment preference fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set header name when custom title is used
        TextView actionBarTitleTextView = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.text_repository_action_bar_name);
        // The title is set only on phones, and only when the custom action bar view holds the
        // title text view.
        if (!SettingsActivity.isTablet() && actionBarTitleTextView != null) {
            actionBarTitleTextView.setText(R.string.preferences_network_usage);
        }

        // Get the preference items
        addPreferencesFromResource(R.xml.preference_network_usage);

        syncOnWiFiEnabledSwitch = (BrandingSwitchPreference) findPreference(PREF_KEY_NETWORK_USAGE_ENABLED);

        BrandingPreference prefFileSizeLimit = (BrandingPreference) findPreference(PREF_KEY_NETWORK_USAGE_FILE_SIZE_LIMIT);

        // Automatic sync over Cellular switch settings
        logger.info("Setting AutomaticSyncOverCellular Switch to ON/OFF by getting the enablement value from SettingsManager");
        syncOnWiFiEnabledSwitch.setChecked(!SettingsManager.getInstance().isSyncOnCellularNetworkDisabled());
        // A server-side disable locks the switch, while its checked state still follows the local
        // setting.
        if (SettingsManager.getInstance().isSyncOnCellularNetworkDisabledOnServer()) {
            syncOnWiFiEnabledSwitch.setEnabled(false);
        } else {
            syncOnWiFiEnabledSwitch.setEnabled(true);
        }

        syncOnWiFiEnabledSwitch.setOnPreferenceChangeListener(this);
        prefFileSizeLimit.setOnPreferenceClickListener(this);

        // File size limit based on automatic sync over cellular switch
        logger.info("Enabling FilSizeThreshold preference based on AutomaticSyncOverCellular Switch value");
        // The file size limit is editable only while the switch is unchecked, so it is enabled
        // exactly when cellular sync is off.
        setFileSizePreferenceEnabled(syncOnWiFiEnabledSwitch.isChecked() ? false : true);
    }

    /**
     * Handles the value change for Sync On Wifi option and log user
     * interactions.
     *
     * @param preference
     *            Represents the preference that caused the change.
     * @param newValue
     *            Represents the new value of the preference.
     * @return always true, the change is allowed.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        logger.info("Preference changed" + preference);
        String preferenceStringValue = newValue.toString();
        logger.debug("onPreferenceChange for preference {} with value {} ::: " + this, preference,
                preferenceStringValue);
        if (preference.getKey().equals(PREF_KEY_NETWORK_USAGE_ENABLED)) {
            Boolean syncOnCellularNetworkSwitchValue = Boolean.valueOf(preferenceStringValue);
            // The stored flag is "disabled", so it is inverted for the comparison. Processing runs
            // only when the new switch value differs from the stored setting. Setting the switch
            // to the state already stored does nothing here.
            if (syncOnCellularNetworkSwitchValue != !SettingsManager.getInstance()
                    .getBool("disableSyncOnCellular")) {
                BrandingPreference prefFileSizeLimit = (BrandingPreference) findPreference(PREF_KEY_NETWORK_USAGE_FILE_SIZE_LIMIT);
                SettingsActivity.processNetworkUsageSwitchChange(syncOnCellularNetworkSwitchValue, null, ((BrandingSwitchPreference)preference), prefFileSizeLimit, (Activity) preference.getContext());
                // This keeps the file size limit in step with the new switch value, using the same
                // rule as onCreate.
                setFileSizePreferenceEnabled(syncOnCellularNetworkSwitchValue ? false : true);
            }
        }
        // Returning true lets the switch take the new value even when no processing ran above.
        return true;
    }

    /**
     * Enabling or disabling File Size Threshold based on Automatic Sync Over
     * WiFi value.
     *
     * @param enabled
     *            Flag to enable or disable file size preference.
     */
    protected void setFileSizePreferenceEnabled(boolean enabled) {
        BrandingPreference prefFileSizeLimit = (BrandingPreference) findPreference(PREF_KEY_NETWORK_USAGE_FILE_SIZE_LIMIT);
        prefFileSizeLimit.setEnabled(enabled);
        prefFileSizeLimit.setSelectable(enabled);
        // When disabled, the summary is blanked. When enabled, a threshold of -1 shows the "no
        // limit" text and any other value shows in megabytes, e.g. 25 becomes "25 MB".
        if (!enabled) {
            prefFileSizeLimit.setFileSize("");
        } else {
            long fileSizeThreshold = SettingsManager.getInstance().getLong("fileSizeThreshold");
            logger.info("Setting the value to FileSizeThreshold preference : " + fileSizeThreshold);
            if (fileSizeThreshold == -1) {
                prefFileSizeLimit.setFileSize(getString(R.string.file_size_threshold_no_limit));
            } else {
                prefFileSizeLimit.setFileSize(String.valueOf(fileSizeThreshold) + " MB");
            }
        }
    }

    /**
     * Handles the click on the file size limit option and logs user
     * interactions.
     *
     * @param preference
     *            The clicked preference.
     * @return always true, the click is handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        logger.info("Preference clicked" + preference);
        if (preference.getKey().equals(PREF_KEY_NETWORK_USAGE_FILE_SIZE_LIMIT)) {
            logger.info("[USER INTERACTION] File size limit clicked.");
            final BrandingPreference prefFileSizeLimit = (BrandingPreference) preference;

            DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button is acted on. Other buttons leave both the
                        // setting and the summary unchanged.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            boolean persisted = FileSizeLimitDialog.persistFileSizeFromDialog();
                            if (persisted) {
                                // The summary changes only if the dialog persisted a value. It is
                                // written as in setFileSizePreferenceEnabled, e.g. 25 becomes "25 MB".
                                prefFileSizeLimit.setFileSize(String.valueOf(SettingsManager.getInstance().getLong("fileSizeThreshold")) + " MB");
                            }
                        }
                    }
                };
            FileSizeLimitDialog.show(
                                     getActivity(),
                                     R.string.preferences_network_usage_file_limit,
                                     false,
                                     listener
                                    );
        }
        return true;
    }

    @Override
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.SettingChanged) {
            SettingChangedEvent settingEvent = (SettingChangedEvent) event;
            String name = settingEvent.getName();
            // The match uses contains, so any setting name that includes the key triggers a
            // refresh. Only the switch's checked state is refreshed here, not the file size
            // preference.
            if (name != null && name.contains("disableSyncOnCellular")) {
                boolean syncOnWiFiChecked = !SettingsManager.getInstance()
                        .isSyncOnCellularNetworkDisabled();
                syncOnWiFiEnabledSwitch.setChecked(syncOnWiFiChecked);
            }
        }
    }

    @Override
    public void onResume() {
        // Events are received only while the fragment is resumed. This call is paired with the
        // unsubscribe in onPause.
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        super.onPause();
    }
}
