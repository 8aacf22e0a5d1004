/*
 * Runs the app's settings screen as a header-based PreferenceActivity: a custom SettingsAdapter
 * draws a filtered list of header rows, and switches inside those rows report back through
 * onCheckedChanged. Header taps go through onListItemClick, which puts the passcode page behind an
 * unlock dialog, starts the support-email, wipe-data and legal-link actions, and otherwise lets
 * the framework open the header's fragment. Switch changes and preference edits are written to the
 * SettingsManager singleton, and several of them call setResult(RESULT_REFRESH_REQUIRED) so the
 * launching screen can redraw. The settings manager, the adapter, the guard flags and the fragment
 * list are static, so the static helpers and the shared change listener can use them without an
 * instance; onCreate resets the flags and the list. SD-card events are received only between
 * onResume and onPause, and each one redraws the header list.
 */
package com.sap.mcm.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.BrandingPreference;
import com.sap.mcm.android.app.BrandingSwitchPreference;
import com.sap.mcm.android.app.DocumentStorageManager;
import com.sap.mcm.android.app.SdCardManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.dialog.IntentChooserDialog;
import com.sap.mcm.android.ui.dialog.PasscodeChangeDialog;
import com.sap.mcm.android.ui.dialog.PasscodeUnlockDialog;
import com.sap.mcm.android.ui.dialog.WaitDialog;
import com.sap.mcm.android.util.EmailUtility;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This is an Activity that allows the user to view and modify the user settings.
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SettingsActivity extends PreferenceActivity implements CompoundButton.OnCheckedChangeListener, EventSubscriber
{
    private static final Logger logger = LogManager.getLogger(SettingsActivity.class);
    /**
     * Events this activity listens for; it subscribes in onResume and unsubscribes in onPause, so
     * events arrive only while it is in the foreground.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = { EventType.SdCardStateChanged };
    /* Used to determine which fragments are allowed for valid fragment check */
    private static final String CHECK_VALID_FRAGMENT_PATTERN = "com\\.sap\\.mcm\\.android\\.ui\\.activity\\.(.+Preference|SupportAcknowledgement)Fragment";

    /**
     * Shared with the static change listener and the static helpers; assigned from the singleton
     * in onCreate, onBuildHeaders and setLoggingEnabled.
     */
    private static SettingsManager settingsManager;
    /**
     * Headers left after onBuildHeaders drops unconfigured legal links; SettingsAdapter is built
     * over this list, and onResume searches it to pick the pane to show.
     */
    private List<Header> mHeaders;

    /*
     * Keys of the preferences handled by the static change listener
     */
    private static final String PREF_KEY_PASSCODE_REQUIRED_AFTER = "pref_key_passcode_required_after";
    /**
     * Together with the key above and below, these are the only preference keys the shared
     * listener writes through to SettingsManager; any other key just gets its summary updated.
     */
    private static final String PREF_KEY_PASSCODE_ERASE_DATA_AFTER = "pref_key_passcode_erase_data_after";
    private static final String PREF_KEY_SYNC_CACHE_LIMIT = "pref_key_sync_cache_limit";

    /**
     * Replaced on every setListAdapter call; the static helpers and onEvent call
     * notifyDataSetChanged on whichever instance is current.
     */
    private static SettingsAdapter settingsAdapter;
    /**
     * Only ever set to true in onCreate and never cleared in this class, so once a multi-pane
     * instance has been created it stays true for the rest of the process.
     */
    private static boolean isTablet;
    private TextView actionBarTitleTextView;
    /**
     * Set after a successful unlock from the Passcode header, so later taps on that header in the
     * same instance open the page without asking again; onCreate clears it.
     */
    private static boolean passcodeVerified;

    /**
     * Re-entry guard: while true, the next call to processPasscodeEnabledSwitchChange only clears
     * the flag and does nothing else.
     */
    private static boolean passcodeChangeInProgress;

    /**
     * Same re-entry guard for the removable-storage switch; it is cleared after a move finishes,
     * or by the nested call when the switch is flipped back.
     */
    private static boolean removableStorageChangeInProgress;

    /**
     * Filled by onAttachFragment and returned by getFragmentsAttachedToActivity; entries are only
     * added here, and onCreate replaces the whole list.
     */
    private static ArrayList<Fragment> fragmentsList;

    /**
     * Change listener for when preference values are changed.
     */
    private static Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {

        // Shared by every preference bound through bindPreferenceToOnChangeListener, so it uses
        // only static state and works out what to do from the preference key.
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object value)
        {
            // The new value arrives as an Object; toString gives the string that the numeric
            // parses and the summary lookup below use.
            String stringValue = value.toString();

            logger.debug("onPreferenceChange for preference {} with value {} ::: " + String.valueOf(this),
                    preference,
                    stringValue);
            String preferenceKey = preference.getKey();
            if (preferenceKey.equals(PREF_KEY_PASSCODE_REQUIRED_AFTER))
            {
                logger.info("[USER INTERACTION] 'Require Passcode' changed to value {}", value);
                // The timeout is stored as a string, while the two keys below are parsed into an
                // int and a long; a value that is not a decimal number makes valueOf throw
                // NumberFormatException.
                settingsManager.setString("passcode.timeout", String.valueOf(stringValue));
            }
            else if (preferenceKey.equals(PREF_KEY_PASSCODE_ERASE_DATA_AFTER))
            {
                logger.info("[USER INTERACTION] 'Erase Data' changed to value {}", value);
                settingsManager.setInt("passcode.failedAttempts.maximum",
                        Integer.valueOf(stringValue));
            }
            else if (preferenceKey.equals(PREF_KEY_SYNC_CACHE_LIMIT))
            {
                logger.info("[USER INTERACTION] 'Cache Size Limit' changed to value {}", value);
                settingsManager.setLong("cache.size.maximum", Long.valueOf(stringValue));
            }

            /*
             * For list preferences, look up the correct display value in the
             * preference's 'entries' list.
             */
            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                /* Set the summary to reflect the new value. */
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            }
            else
            {
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value; returning false would reject
            // the change.
            return true;
        }
    };

    /**
     * Static so that fragments and helpers can ask about the layout without an activity reference.
     */
    public static boolean isTablet()
    {
        return isTablet;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extra has to be on the intent before super.onCreate, because PreferenceActivity
        // reads EXTRA_SHOW_FRAGMENT there to choose the first fragment; in two-pane mode this
        // opens the account page instead of an empty right pane.
        if (onIsMultiPane())
        {
            isTablet = true;
            getIntent().putExtra(EXTRA_SHOW_FRAGMENT, AccountPreferenceFragment.class.getName());
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            logger.debug("{} is being created", this);
        }
        else
        {
            logger.debug("{} is being recreated from saved instance state", this.getClass().getSimpleName());
        }

        // Window and branding setup happens after super.onCreate, which has already built the
        // header list through onBuildHeaders and setListAdapter.
        UiUtility.INSTANCE.markViewAsSecure(getWindow());
        BrandingManager.getInstance().brandActivity(this);
        settingsManager = SettingsManager.getInstance();

        // getActionBar returns null when the theme has no action bar; in that case the custom
        // title view is skipped and actionBarTitleTextView stays null.
        if (getActionBar() != null)
        {
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.view_action_bar_settings);
            BrandingManager.getInstance().brandView(actionBar.getCustomView());
            actionBarTitleTextView = (TextView) actionBar.getCustomView()
                    .findViewById(R.id.text_repository_action_bar_name);
            actionBarTitleTextView.setText(R.string.title_activity_settings);
        }

        // These statics outlive any one activity instance, so they are reset here to stop a
        // previous screen's unlock or half-finished switch change carrying over.
        passcodeVerified = false;
        passcodeChangeInProgress = false;
        removableStorageChangeInProgress = false;

        fragmentsList = new ArrayList<Fragment>();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Every lifecycle callback and user interaction is passed on to ApplicationManager, so
        // this screen takes part in the same app-wide activity tracking as the others.
        ApplicationManager.getInstance().onActivityStarted(this);
    }

    /**
     * If this is a 2-pane tablet, switch to the header of the requested fragment
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(isTablet)
        {
            // Example: onCreate put AccountPreferenceFragment's class name in the extra, so this
            // loop finds the header whose fragment has that name and selects it; headers without a
            // fragment never match, because equals returns false for null.
            String fragmentCN = this.getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);
            if(fragmentCN != null)
            {
                for(Header header : mHeaders)
                {
                    if(fragmentCN.equals(header.fragment))
                    {
                        this.switchToHeader(header);
                        break;
                    }
                }
            }
        }

        ApplicationManager.getInstance().onActivityResumed(this);
        // Paired with the unsubscribe in onPause; this activity must not stay subscribed after it
        // leaves the foreground.
        EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ApplicationManager.getInstance().onActivityPaused(this);
        EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ApplicationManager.getInstance().onActivityStopped(this);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        ApplicationManager.getInstance().onUserInteraction();
    }

    /**
     * Parse preference resource file (preference_headers.xml) to build all the headers, hiding legal links
     * that are not configured.
     */
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // The framework keeps the full target list, but only the filtered mHeaders copy is shown,
        // because setListAdapter swaps in an adapter built over mHeaders.
        loadHeadersFromResource(R.xml.preference_headers, target);
        mHeaders = new ArrayList<Header>();

        // Fetched here as well, because super.onCreate calls this method before onCreate has
        // assigned settingsManager.
        settingsManager = SettingsManager.getInstance();

        for(Header header : target)
        {
            // Each of the three legal headers is kept only when its URL setting is non-empty, so
            // onListItemClick never opens an empty legal link; every other header is always kept.
            if(header.id == R.id.header_support_acknowledgement_copyright)
            {
                if(!StringUtility.isEmpty(settingsManager.getString("Legal.Copyright")))
                    mHeaders.add(header);
            }
            else if(header.id == R.id.header_support_acknowledgement_legal_disclosure)
            {
                if(!StringUtility.isEmpty(settingsManager.getString("Legal.LegalDisclosure")))
                    mHeaders.add(header);
            }
            else if(header.id == R.id.header_support_acknowledgement_privacy)
            {
                if(!StringUtility.isEmpty(settingsManager.getString("Legal.Privacy")))
                    mHeaders.add(header);
            }
            else
            {
                mHeaders.add(header);
            }
        }
    }

    /**
     * Always populate the SettingsAdapter since we always customize the design.
     * Can't use the adapter's headers directly since we might hide some headers
     * based on the settings.
     */
    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        // mHeaders is normally already filled by onBuildHeaders; if it is null, the framework
        // adapter's items are copied unfiltered so the screen still shows something.
        if(mHeaders == null)
        {
            mHeaders = new ArrayList<Header>();

            int count = adapter.getCount();
            for(int i = 0; i < count; i++)
            {
                mHeaders.add((Header) adapter.getItem(i));
            }
        }

        // Whatever adapter the framework passes is replaced, so rows are always drawn by
        // SettingsAdapter and positions match mHeaders rather than the full header list.
        settingsAdapter = new SettingsAdapter(this, mHeaders);
        super.setListAdapter(settingsAdapter);
    }

    /**
     * Handles onClick events for Settings. We track these.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v,
            final int position, final long id)
    {
        // The header is looked up in settingsAdapter, so the position refers to the filtered list
        // that is actually on screen.
        Header header = settingsAdapter.getItem(position);

        if (header.id == R.id.header_account_passcode)
        {
            // With a passcode set and not yet verified, the click stops here, and
            // super.onListItemClick, which would open the page, is not reached until the unlock
            // dialog succeeds.
            if (settingsManager.isPasscodeSet() && passcodeVerified == false)
            {
                logger.info("[USER INTERACTION] User clicked 'Passcode'");

                PasscodeUnlockDialog.show(this, true, new PasscodeUnlockDialog.PasscodeUnlockListener()
                {
                    public void onPasscodeResult(PasscodeUnlockDialog dialog, PasscodeUnlockDialog.PasscodeResult result)
                    {
                        if (result == PasscodeUnlockDialog.PasscodeResult.PASSCODE_OK)
                        {
                            passcodeVerified = true;
                            // Runs the same click again with passcodeVerified now true; that call
                            // skips the check above and falls through to super, which opens the
                            // passcode page.
                            onListItemClick(l, v, position, id);
                        }
                    }
                });

                return;
            }
            else if (!settingsManager.isPasscodeSet())
                logger.info("[USER INTERACTION] User clicked 'Passcode'");
        }
        else if (header.id == R.id.header_account_wipe_all_data)
        {
            logger.info("[USER INTERACTION] User clicked 'Wipe All Data'");

            // Only shows a confirmation dialog, which does not block, so control still falls
            // through to super.onListItemClick for this header.
            prefWipeDataDialogOnClick(this);
        }
        else if (header.id == R.id.header_support_support)
        {
            logger.info("[USER INTERACTION] User clicked 'Request Support'");
            requestSupportLogsToShare(v.getContext(), false);
            // Returns early so the framework does not also try to open a page for this header; the
            // email chooser is the whole action.
            return;
        }
        else if (header.id == R.id.header_account_account)
        {
            logger.info("[USER INTERACTION] User clicked 'Account'");
        }
        else if (header.id == R.id.header_support_log_to_share)
        {
            logger.info("[USER INTERACTION] User clicked 'Support Log'");
        }
        else if (header.id == R.id.header_data_usage_network)
        {
            logger.info("[USER INTERACTION] User clicked 'Network Usage'");
        }
        else if (header.id == R.id.header_support_acknowledgement_copyright)
        {
            logger.info("[USER INTERACTION] User clicked 'Support Copyright'");
            String url = settingsManager.getString("Legal.Copyright");
            // The header only exists when this URL is non-empty, as onBuildHeaders checks; after
            // the browser intent starts, the click still falls through to super.
            openLegalLink(url);
        }
        else if (header.id == R.id.header_support_acknowledgement_legal_disclosure)
        {
            logger.info("[USER INTERACTION] User clicked 'Support Legal Disclosure'");
            String url = settingsManager.getString("Legal.LegalDisclosure");
            openLegalLink(url);
        }
        else if (header.id == R.id.header_support_acknowledgement_privacy)
        {
            logger.info("[USER INTERACTION] User clicked 'Support Privacy'");
            String url = settingsManager.getString("Legal.Privacy");
            openLegalLink(url);
        }
        else if (header.id == R.id.header_data_usage_file_size_limit)
        {
            logger.info("[USER INTERACTION] User clicked 'Cache Size Limit'");
        }

        // Every header that did not return above gets the framework's default handling, which
        // opens its fragment or intent.
        super.onListItemClick(l, v, position, id);
    }

    private void openLegalLink(String url)
    {
        // Uri.parse does no validation, so the configured string is passed as-is to whichever app
        // handles ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * @return true if the option to sync all files under My Documents are set
     * to true for this user.
     */
    public boolean isSyncAllMyDocumentsEnabled()
    {
        // Gives false if the My Documents repository or its root folder is missing; otherwise it
        // returns the root folder's synchronized flag.
        McmRepository myDocumentsRepository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.MyDocuments);
        return(myDocumentsRepository != null && myDocumentsRepository.getRootFolder() != null ? myDocumentsRepository.getRootFolder().isSynchronized() : false);
    }

    /**
     * Turns on sync all setting for My Documents. When this is set, all files
     * saved in My Documents repository are automatically marked for sync.
     */
    protected void setSyncAllMyDocumentsFlag(final boolean syncEnabled)
    {
        // With no My Documents repository, it returns before showing the wait dialog and before
        // setting any result.
        final McmRepository myDocumentsRepository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.MyDocuments);
        if(myDocumentsRepository == null)
        {
            return;
        }
        WaitDialog.show(this, getString(R.string.text_please_wait), new WaitDialog.WaitDialogListener()
        {
            @Override
            public void doInBackground()
            {
                if (syncEnabled)
                {
                    logger.info("turning on sync all for My Documents");
                }
                else
                {
                    logger.info("turning off sync all for My Documents");

                }
                McmFolder folder = myDocumentsRepository.getRootFolder();
                if (folder != null)
                {
                    // Runs on the wait dialog's background work. The flag is applied to the whole
                    // folder tree; only when turning sync on does RepositoryManager refresh the
                    // synchronized objects for the repository.
                    folder.updateSynchronizedRecursively(syncEnabled);
                    if (syncEnabled)
                    {
                        RepositoryManager.getInstance().refreshSynchronizedObjectsForRepositoryType(McmRepositoryType.MyDocuments);
                    }
                }

            }

            @Override
            public void onPostExecute()
            {
            }
        });

        // The result is set as soon as the wait dialog starts, not after the background work ends.
        // RESULT_REFRESH_REQUIRED tells the caller to update its UI.
        setResult(ActivityCodes.RESULT_REFRESH_REQUIRED);
    }

    /**
     * Call this to set the associated listener. For use with ListPreferences.
     * @param preference
     *            The preference to be changed
     */
    public static void bindPreferenceToOnChangeListener(Preference preference)
    {
        // Every preference bound here shares the one static listener above, which writes through
        // SettingsManager rather than through the activity.
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
    }

    /**
     * If passcodes switches are on, verify or create passcodes
     * @param activity
     * @param switchButtonView
     */
    protected static void processPasscodeEnabledSwitchChange(Boolean passcodeEnabled, final CompoundButton switchButtonView,
            final BrandingSwitchPreference switchPreference, final Activity activity)
    {
        // Called with a switch view from onCheckedChanged, where switchPreference is null, or with
        // a switch preference, and the two callers take different branches below. Setting the
        // switch back makes its change listener run again while the flag is still true, and that
        // nested call only clears the flag.
        logger.debug("processing PasscodeEnabledSwitchChange");

        if(passcodeChangeInProgress)
        {
            passcodeChangeInProgress = false;
        }
        else
        {
            logger.info("[USER INTERACTION] Settings 'Passcode' switch changed to {}", passcodeEnabled);

            passcodeChangeInProgress = true;

            // Turning it on always opens the change dialog to create a passcode; on failure or
            // cancel the switch view, or the preference if there is no view, is set back to off.
            if (passcodeEnabled)
            {
                logger.debug("Showing passcode dialog");

                PasscodeChangeDialog.show(activity, true, new PasscodeChangeDialog.PasscodeChangeListener()
                {
                    public void onPasscodeResult(PasscodeChangeDialog dialog, PasscodeChangeDialog.PasscodeResult result)
                    {
                        if (result == PasscodeChangeDialog.PasscodeResult.PASSCODE_OK)
                        {
                            passcodeChangeInProgress = false;

                            // Only the preference caller refreshes the adapter after success; the
                            // switch-view caller leaves the list as it is.
                            if (switchPreference != null)
                            {
                                settingsAdapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            if (switchButtonView != null)
                            {
                                switchButtonView.setChecked(false);
                            }
                            else if (switchPreference != null)
                            {
                                switchPreference.setChecked(false);
                            }
                            passcodeChangeInProgress = false;
                        }
                    }
                });
            }
            else if (switchPreference != null)
            {
                // In the preference path, turning the passcode off needs no unlock: the key is
                // saved again with the default passcode at once and the list is refreshed.
                passcodeChangeInProgress = false;
                try
                {
                    EncryptionManager.getInstance().saveEncryptionKeyWithDefaultPasscode();
                    settingsAdapter.notifyDataSetChanged();
                }
                catch (ApplicationLockedException e)
                {
                    logger.error("Unable to set passcode.", e);
                }
            }
            else
            {
                /*
                 * changing from passcode to no passcode
                 * need to prompt to get the passcode before removing it
                 */
                logger.debug("Showing passcode dialog");

                // In the switch-view path, turning it off first asks for the current passcode, and
                // the key is saved with the default passcode only after PASSCODE_OK; otherwise the
                // switch goes back on.
                PasscodeUnlockDialog.show(activity, true, new PasscodeUnlockDialog.PasscodeUnlockListener()
                {
                    public void onPasscodeResult(PasscodeUnlockDialog dialog, PasscodeUnlockDialog.PasscodeResult result)
                    {
                        if (result == PasscodeUnlockDialog.PasscodeResult.PASSCODE_OK)
                        {
                            passcodeChangeInProgress = false;
                            try
                            {
                                EncryptionManager.getInstance().saveEncryptionKeyWithDefaultPasscode();
                            }
                            catch (ApplicationLockedException e)
                            {
                                logger.error("Unable to set passcode.", e);
                            }
                        }
                        else
                        {
                            switchButtonView.setChecked(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Process when user turning on/off removable storage. After confirmation the document storage is moved.
     *
     * @param isChecked
     * @param switchButtonView
     */
    private void processRemovableStorageSwitchChange(final boolean isChecked, final CompoundButton switchButtonView)
    {
        // The same guard pattern as the passcode switch: each setChecked(!isChecked) below runs
        // the listener again while the flag is true, and that nested call just clears the flag.
        if(removableStorageChangeInProgress)
        {
            removableStorageChangeInProgress = false;
        }
        else
        {
            removableStorageChangeInProgress = true;

            logger.debug("User selected to {} SD card", isChecked ? "enable" : "disable");

            // Current document storage use is compared with the free space at the destination; for
            // example 500 bytes used against 200 free shows the insufficient-space alert and sets
            // the switch back.
            long copySize = DocumentStorageManager.getDiskUsage();
            // The destination is the SD card when it is turned on, and internal storage when it is
            // turned off.
            long destinationSize = FileUtility.getAvailableSize(isChecked
                    ? SdCardManager.getInstance().getSdCardAppDirPath(getApplicationContext())
                    : getFilesDir().getAbsolutePath());

            if(copySize > destinationSize)
            {
                logger.debug("Destination location has {} bytes free but {} is required", destinationSize, copySize);

                Alert.show(this, R.string.preferences_removable_storage_insufficient_space, false,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switchButtonView.setChecked(!isChecked);  // Change it back to original setting
                            }
                        });
            }
            else
            {
                Alert.show(
                        this, R.string.preferences_removable_storage_change_title,
                        getString(R.string.preferences_removable_storage_change_prompt),
                        Alert.AlertButtons.ALERT_YES_NO,
                        false,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button goes ahead. The SD-card directory is
                                // looked up again at this moment, because the card may have been
                                // removed while the prompt was open; a null path shows an alert
                                // and sets the switch back.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    String sdCardAppDir = SdCardManager.getInstance().getSdCardAppDirPath(getApplicationContext());

                                    if (sdCardAppDir == null)
                                    {
                                        Alert.show(SettingsActivity.this, R.string.preferences_removable_storage_no_sd_card, false,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        switchButtonView.setChecked(!isChecked);  // Change it back to original setting
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        // The flag stays true during the move and is cleared in
                                        // onPostExecute, so switch events during the move are
                                        // ignored.
                                        moveDocumentStorage();
                                    }
                                }
                                else
                                {
                                    logger.debug("User cancelled changing SD card setting");
                                    switchButtonView.setChecked(!isChecked);   // Change it back to original setting
                                }
                            }
                        });
            }
        }
    }

    private void moveDocumentStorage()
    {
        WaitDialog.show(this, R.string.preferences_removable_storage_moving_files, new WaitDialog.WaitDialogListener()
        {
            @Override
            public void doInBackground()
            {
                // Runs off the UI thread inside the wait dialog; removableStorageChangeInProgress
                // is cleared and the refresh result is set only after the move returns.
                DocumentStorageManager.moveDocumentStorage();
            }

            @Override
            public void onPostExecute()
            {
                removableStorageChangeInProgress = false;
                SettingsActivity.this.setResult(ActivityCodes.RESULT_REFRESH_REQUIRED);
            }
        });
    }

    /**
     * When show file extension option is changed, we store the value and set the result
     * so the caller can update its UI.
     *
     * @param isChecked
     * @param switchButtonView
     */
    private void processShowFileExtensionSwitchChange(final boolean isChecked, final CompoundButton switchButtonView)
    {
        // The value is stored under exactly this key string, and RESULT_REFRESH_REQUIRED tells the
        // caller to refresh.
        settingsManager.setBool( "document.show.exension", isChecked);
        // The switchButtonView parameter is not read; only the stored setting and the result
        // matter.
        SettingsActivity.this.setResult(ActivityCodes.RESULT_REFRESH_REQUIRED);
    }

    /**
     * When network usage option is changed, we store the value and then notify the adapter
     * to make UI change.
     *
     * @param syncOnCellularNetworkSwitchValue
     * @param switchButtonView
     */
    public static void processNetworkUsageSwitchChange(final boolean syncOnCellularNetworkSwitchValue,
                                                       final CompoundButton switchButtonView, final BrandingSwitchPreference switchPreference, final BrandingPreference prefFileSizeLimit, Activity activity)
    {
        // Only the preference caller refreshes the adapter; onCheckedChanged passes null here.
        if(switchPreference != null)
        {
            settingsAdapter.notifyDataSetChanged();
        }

        // Stored inverted: the switch means sync on cellular is allowed, so on writes
        // disableSyncOnCellular=false and off writes true.
        settingsManager.setBool( "disableSyncOnCellular", !syncOnCellularNetworkSwitchValue);

        activity.setResult(ActivityCodes.RESULT_REFRESH_REQUIRED);
    }

    /**
     * @return - If the user's phone is connected to WiFi or not
     * Note: no WiFi doesn't mean no network necessarily! This
     * factor is used to determine sync on cellular condition.
     */
    public static boolean isWifiConnected(Activity activity)
    {
        // Checks only the Wi-Fi network type, so a device on another network (for example
        // Ethernet) reports false here.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNwInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiConnected = wifiNwInfo.isConnected();
        return isWifiConnected;
    }

    /**
     * Sends a support email with basic device, app, and server details
     */
    public static void requestSupportLogsToShare(final Context context, final boolean hideMobileDocsAppAsTarget)
    {
        // Any exception in building or showing the email, including a context that is not an
        // Activity and fails the cast below, is caught at the end and shown as a short error
        // toast.
        try {
            String emailAddress = SettingsManager.getInstance().getString("support.email.recipient");
            String subject = "Mobile Documents Android Support";

            String appVersion = ApplicationManager.getInstance().getApplicationVersion();
            StringBuilder body = new StringBuilder();
            body.append("\nDevice: ");
            body.append(ApplicationManager.getInstance().getDeviceDescription());
            body.append("\nAndroid Version: ");
            body.append(android.os.Build.VERSION.RELEASE);
            body.append("\nApplication Version: ");
            body.append(appVersion);

            // A locked application only drops the username line from the body; the email is still
            // built.
            try
            {
                String user = RepositoryManager.getInstance().getUserName();
                if (user != null)
                {
                    body.append("\nUsername: ");
                    body.append(user);
                }
            }
            catch(ApplicationLockedException ale)
            {
                logger.warn("Unable to retrieve username", ale);
            }

            String server = SettingsManager.getInstance().getString("ServerURL");
            if (server != null)
            {
                body.append("\nServer: ");
                body.append(SettingsManager.getInstance().getString("ServerURL"));
            }

            // Log files are attached as URIs alongside the text body built above; the recipient
            // comes from the support.email.recipient setting.
            ArrayList<Uri> uriArray = LogManager.getLogFileUris();

            EmailUtility emailUtil = new EmailUtility(new String[]{emailAddress}, subject, body.toString(), uriArray);

            Intent sendEmail = emailUtil.getEmailIntent();

            String chooserTitle = context.getResources().getString(R.string.send_support_email_title);

            IntentChooserDialog.show((Activity)context, sendEmail, chooserTitle, new IntentChooserDialog.IntentChooserDialogListener()
            {
                @Override
                public void onIntentChooserResult(Intent intent, boolean cancelled)
                {
                    // The email client is started only when the user picks a target; a cancelled
                    // chooser does nothing.
                    if(cancelled == false)
                    {
                        logger.info("[USER INTERACTION] Start email client {} to send support email", intent.getComponent().getClassName());
                        context.startActivity(intent);
                    }
                }
            }, hideMobileDocsAppAsTarget);

        } catch (Exception e) {
            logger.error("Unable to send support email.", e);
            Toast.makeText(context, context.getString(R.string.error_creating_support_email), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If user clicks wipe all data, display warning dialog
     */
    private static void prefWipeDataDialogOnClick(final Activity activity)
    {
        // Nothing is wiped unless the positive button is pressed; after wiping, a second alert
        // follows, and closing it stops the application, so the user cannot go back to screens
        // whose data is gone.
        Alert.show(activity,
                R.string.preferences_account_wipe_data_title,
                R.string.preferences_account_wipe_data_prompt, Alert.AlertButtons.ALERT_OK_CANCEL,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            logger.info("[USER INTERACTION] User has confirmed to wipe all data");

                            ApplicationManager.getInstance().wipeUserData();
                            Alert.show(activity,
                                    R.string.preferences_wipe_all_data_completed_message,
                                    false,
                                    new DialogInterface.OnClickListener()
                                    {
                                            @Override
                                            public void onClick(final DialogInterface arg0, final int arg1)
                                            {
                                                ApplicationManager.getInstance().stopApplication();
                                            }
                                    });
                        }
                        else
                        {
                            logger.info("[USER INTERACTION] User has cancelled wipe all data");
                        }
                    }
                }
            );
    }

    /**
     * Determine what action should occur based on the set of tags set on the switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        logger.debug("onCheckedChanged called for {} with value {}.", buttonView, isChecked);

        long viewHeaderId;
        // Each switch must carry a Long under TAG_PREFERENCE_ID, which is compared with header ids
        // to pick the handler; a switch with no tag would fail when the null is unboxed.
        if ((viewHeaderId = (Long)buttonView.getTag(R.id.TAG_PREFERENCE_ID)) == R.id.header_account_passcode)
        {
            // switchPreference is null here, so processPasscodeEnabledSwitchChange takes its
            // switch-view branches, including the unlock prompt before removing a passcode.
            processPasscodeEnabledSwitchChange(isChecked, buttonView, null, this);
        }
        else if (viewHeaderId == R.id.header_account_removable_storage)
        {
            logger.info("[USER INTERACTION] 'Removable storage' switch changed to {}", isChecked);
            processRemovableStorageSwitchChange(isChecked, buttonView);
        }
        else if (viewHeaderId == R.id.header_account_show_file_extension)
        {
            logger.info("[USER INTERACTION] 'Show File Extension' switch changed to {}", isChecked);
            processShowFileExtensionSwitchChange(isChecked, buttonView);
        }
        else if (viewHeaderId == R.id.header_account_confirm_on_exit)
        {
            processConfirmOnExitSwitchChange(isChecked, buttonView);
        }
        else if (viewHeaderId == R.id.header_account_enable_nearby_document)
        {
            processEnableNearByDocumentSwitchChange(isChecked, buttonView);
        }
        else if (viewHeaderId == R.id.header_data_usage_sync_all_my_docs)
        {
            logger.info("[USER INTERACTION] 'Auto-Sync' switch changed to {}", isChecked);
            setSyncAllMyDocumentsFlag(isChecked);
        }
        else if (viewHeaderId == R.id.header_data_usage_network)
        {
            logger.info("[USER INTERACTION] 'Network-Usage' switch changed to {}", isChecked);
            // Both preference arguments are null, so the adapter is not refreshed; only the
            // setting and the activity result change.
            processNetworkUsageSwitchChange(isChecked, buttonView, null, null, this);
        }
        else if (viewHeaderId == R.id.header_support_log_to_share)
        {
            logger.info("[USER INTERACTION] 'Support Log' switch changed to {}", isChecked);
            setLoggingEnabled(isChecked);
        }
    }

    /**
     * When confirm on exit option is changed, we store the value.
     *
     * @param isChecked
     * @param switchButtonView
     */
    private void processConfirmOnExitSwitchChange(final boolean isChecked, final CompoundButton switchButtonView)
    {
        // Stores the value only; unlike the show-file-extension and nearby-documents switches, no
        // refresh result is set.
        settingsManager.setBool( "confirm.on.exit", isChecked);
    }

    /**
     * When enable nearby documents option is changed, we store the value and set the result
     * so the caller can update its UI.
     *
     * @param isChecked
     * @param switchButtonView
     */
    private void processEnableNearByDocumentSwitchChange(final boolean isChecked, final CompoundButton switchButtonView)
    {
        settingsManager.setBool( "enable.nearby.documents", isChecked);
        SettingsActivity.this.setResult(ActivityCodes.RESULT_REFRESH_REQUIRED);
    }

    /**
     * Enables/disables support logging and applies the new state.
     */
    public void setLoggingEnabled(boolean isEnabled)
    {
        // The static field is assigned from the singleton before use, so this public method does
        // not depend on onCreate having run. ApplicationManager then applies the stored flag.
        settingsManager = SettingsManager.getInstance();
        settingsManager.setBool( "support.log.is.enabled", isEnabled);
        ApplicationManager.getInstance().updateLoggingEnabled();
    }

    /**
     * Overriding this method allows us to add the Fragment to an ArrayList in order to handle special
     * button click handling.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        // Every attached fragment is appended to the static list; nothing in this class removes
        // entries, and onCreate replaces the list.
        fragmentsList.add(fragment);
    }

    /**
     * Used for only accessing the current Fragments that are visible to the user.
     * @return An ArrayList of Fragments that are currently instantiated.
     */
    public ArrayList<Fragment> getFragmentsAttachedToActivity()
    {
        return fragmentsList;
    }

    /**
     * Determines which fragments are allowed for this class. Prevents callers from instantiating
     * unintended fragments.
     */
    @Override
    @SuppressLint("NewApi")
    protected boolean isValidFragment(String fragmentName)
    {
        boolean isValid = false;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            // Before KitKat, the default fragment validation applies
            isValid = super.isValidFragment(fragmentName);
        }
        else
        {
            // The whole name must match: for example a name in this package ending in
            // AccountPreferenceFragment or SupportAcknowledgementFragment passes, while a null or
            // any other class name is rejected.
            isValid = (fragmentName != null && fragmentName.matches(CHECK_VALID_FRAGMENT_PATTERN));
        }

        return isValid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(Event event)
    {
        EventType eventType = event.getEventType();

        // A card being inserted or removed can change what the removable-storage row shows, so the
        // header list is redrawn; other event types are ignored.
        if(eventType == EventType.SdCardStateChanged)
        {
            settingsAdapter.notifyDataSetChanged();
        }
    }
}
