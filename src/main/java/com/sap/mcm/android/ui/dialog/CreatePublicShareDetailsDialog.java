package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.RequestPublicFolderItemCreateEvent;
import com.sap.mcm.android.event.ShareDocumentsEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Dialog fragment that is also an EventSubscriber, so the InProgress screen can react to status
 * events for the folder it asked to create.
 */
public class CreatePublicShareDetailsDialog extends BaseDialog implements EventSubscriber {

    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(CreatePublicShareDetailsDialog.class);

    /**
     * String resource id passed to the name validator as the action label in
     * validateSharedFolderName; it is the same id the Create button uses.
     */
    public static final int CREATE = R.string.create_folder_button_create;

    /**
     * Only metadata task status events are subscribed, but onEvent still checks the type before
     * casting.
     */
    private static final EventType[] SUBSCRIBED_EVENTS = { EventType.MetadataTaskStatus };

    /**
     * Argument keys written by the private eleven-argument show and read back in onCreateDialog; a
     * key that differs between writer and reader yields null, 0 or false in the new instance.
     */
    private static final String ARGUMENT_SELECTED_DOCUMENTS = "selectedDocuments"; //$NON-NLS-1$

    private static final String ARGUMENT_EXISTING_PUBLIC_FOLDER = "existingPublicFolder"; //$NON-NLS-1$

    private static final String ARGUMENT_SHARE_NAME = "shareName"; //$NON-NLS-1$

    private static final String ARGUMENT_SHARE_DESCRIPTION = "shareDescription"; //$NON-NLS-1$

    private static final String ARGUMENT_DAYS_TO_EXPIRY = "daysToExpiry"; //$NON-NLS-1$

    private static final String ARGUMENT_IS_PASSWORD_REQUIRED = "isPasswordRequired"; //$NON-NLS-1$

    private static final String ARGUMENT_IS_WRITE_ALLOWED = "isWriteAllowed"; //$NON-NLS-1$

    private static final String ARGUMENT_IS_PUBLIC_LINK_AVAILABLE = "isPublicLinkAvailable"; //$NON-NLS-1$

    private static final String ARGUMENT_FOLDER_PASSWORD = "folderPassword"; //$NON-NLS-1$

    /**
     * The screen state is stored as a Serializable enum and decides layout, title, buttons and
     * setupView behaviour of the new instance.
     */
    private static final String ARGUMENT_SCREEN_STATE = "screenState"; //$NON-NLS-1$

    /**
     * Static, so it is shared by every instance and survives the dismiss-and-reshow chain; set by
     * the five-argument show and reset to false by requestFolderCreate once documents have been
     * copied.
     */
    private static boolean share;

    /**
     * Static flag set by the three-argument show; requestFolderCreate dismisses the dialog when it
     * is set and then clears it, so it applies to one request only.
     */
    private static boolean dismissDialog;

    // -------------------------------------------------------------------------
    // SHOW
    // -------------------------------------------------------------------------

    public static void show(Activity activity, List<McmDocument> selectedDocuments, boolean dismiss) {
        // Stored statically because it is consumed by requestFolderCreate in a later InProgress
        // instance, not by the Details instance shown here.
        dismissDialog = dismiss;
        // A new share starts on Details with no existing folder, no name or description, 0 expiry
        // days, both switches off and no password.
        show(activity, selectedDocuments, null, null, null, 0, false, false, false, null, ScreenState.Details);
    }

    public static void show(Activity activity, List<McmDocument> selectedDocuments,
            McmFolder existingPublicFolder, boolean isPublicLinkAvailable, boolean isShare) {
        // Kept statically for requestFolderCreate, which only copies the selected documents into
        // the folder when this flag is set.
        share = isShare;
        // With a public link the flow goes through InProgress and waits for the task status event;
        // without one it goes straight to Success, whose setupView also calls requestFolderCreate
        // and then shows the message without link buttons.
        if (isPublicLinkAvailable) {
            show(activity, selectedDocuments, existingPublicFolder, null, null, 0, false, false, isPublicLinkAvailable, null, ScreenState.InProgress);
        } else {
            show(activity, selectedDocuments, existingPublicFolder, null, null, 0, false, false, isPublicLinkAvailable, null, ScreenState.Success);
        }
    }

    /**
     * Overload for steps of a new share: passes no existing folder and marks no public link as
     * available.
     */
    private static void show(Activity activity, List<McmDocument> selectedDocuments, String sharedPublicFolderName, String sharedPublicFolderDescription,
            int sharedFolderExpiryDays, boolean sharedFolderPasswordRequired, boolean sharedFolderWriteAllowed, String folderPassword,
            ScreenState screenState) {
        // Delegates with existingPublicFolder null and isPublicLinkAvailable false, so every
        // screen reached through here treats the share as a new folder.
        show(activity, selectedDocuments, null, sharedPublicFolderName, sharedPublicFolderDescription, sharedFolderExpiryDays, sharedFolderPasswordRequired,
                sharedFolderWriteAllowed, false, folderPassword, screenState);
    }

    private static void show(Activity activity, List<McmDocument> selectedDocuments, McmFolder existingPublicFolder,
            String sharedPublicFolderName, String sharedPublicFolderDescription,
            int sharedFolderExpiryDays, boolean sharedFolderPasswordRequired, boolean sharedFolderWriteAllowed,
            boolean isPublicLinkAvailable, String folderPassword, ScreenState screenState) {
        // All values go into the arguments so the new instance reads them in onCreateDialog and
        // gets them back when the fragment is recreated.
        Bundle bundle = new Bundle();
        // Empty lists are not stored, so onCreateDialog reads null both for a null and an empty
        // selection; the cast throws ClassCastException if the list implementation is not
        // Serializable.
        if (selectedDocuments != null && selectedDocuments.size() > 0) {
            bundle.putSerializable(ARGUMENT_SELECTED_DOCUMENTS, (Serializable) selectedDocuments);
        }
        bundle.putSerializable(ARGUMENT_EXISTING_PUBLIC_FOLDER, existingPublicFolder);
        bundle.putString(ARGUMENT_SHARE_NAME, sharedPublicFolderName);
        bundle.putString(ARGUMENT_SHARE_DESCRIPTION, sharedPublicFolderDescription);
        bundle.putInt(ARGUMENT_DAYS_TO_EXPIRY, sharedFolderExpiryDays);
        bundle.putBoolean(ARGUMENT_IS_PASSWORD_REQUIRED, sharedFolderPasswordRequired);
        bundle.putBoolean(ARGUMENT_IS_WRITE_ALLOWED, sharedFolderWriteAllowed);
        bundle.putBoolean(ARGUMENT_IS_PUBLIC_LINK_AVAILABLE, isPublicLinkAvailable);
        bundle.putString(ARGUMENT_FOLDER_PASSWORD, folderPassword);
        bundle.putSerializable(ARGUMENT_SCREEN_STATE, screenState);

        // Each screen is a new instance shown under the same tag, the simple class name.
        CreatePublicShareDetailsDialog fragment = new CreatePublicShareDetailsDialog();
        fragment.setArguments(bundle);
        fragment.show(activity.getFragmentManager(), CreatePublicShareDetailsDialog.class.getSimpleName());
    }

    /*
     * An enumeration of possible states for the screen; value is used for different dialogs
     */
    private enum ScreenState {
        /**
         * Normal order is Details, then EnterPassword only when a password is required, then
         * InProgress, then Success; Back on EnterPassword returns to Details.
         */
        Details, EnterPassword, InProgress, Success
    }

    // -------------------------------------------------------------------------
    // INITIALIZATION
    // -------------------------------------------------------------------------

    /**
     * The selected documents
     */
    private List<McmDocument> selectedDocuments = null;

    /**
     * The shared public folder
     */
    private McmFolder sharedPublicFolder = null;

    /**
     * Name accepted on the previous positive click of this instance; lets
     * handleButtonPositiveOnClick skip revalidation when the name is unchanged and the validator
     * reports no error.
     */
    private String oldName = null;

    /**
     * The shared folder name.
     */
    private String shareName = null;

    /**
     * The shared folder expiry days.
     */
    private int daysToExpiry = 0;

    /**
     * The shared folder password setting.
     */
    private boolean isPasswordRequired = false;

    /**
     * The shared folder write setting.
     */
    private boolean isWriteAllowed = false;

    /**
     * The shared folder description.
     */
    private String shareDescription = "";

    /**
     * The shared folder password.
     */
    private String folderPassword = null;

    /**
     * The current state of the screen.
     */
    private ScreenState screenState = null;

    /**
     * The last old folder id.
     */
    private String oldFolderId = null;

    /**
     * The dialog view.
     */
    private View dialogView = null;

    /**
     * The dialog instance.
     */
    private AlertDialog alertDialog = null;

    /**
     * The edit text for entering the description.
     */
    private EditText descriptionEditText;

    /**
     * The edit text for the number of days it takes to expire.
     */
    private EditText expiryDaysEditText;

    /**
     * The proposal for the expire date.
     */
    private ExpiryDateProposal expiryDateProposal;

    /**
     * True if a public link to the shared folder is available.
     */
    private boolean isPublicLinkAvailable;

    /**
     * Handler created with the fragment, used to repeat plus or minus steps every 50 ms while a
     * button is long-pressed.
     */
    private Handler repeatUpdateHandler = new Handler();

    /**
     * Set by the plus button's long press and cleared on touch up or cancel; the auto-incrementer
     * stops rescheduling itself once it reads false.
     */
    private boolean isAutoIncrementOn = false;

    /**
     * Decrement counterpart; if both flags were true, run() increments because it checks the
     * increment flag first.
     */
    private boolean isAutoDecrementOn = false;

    /**
     * A repository minimum above this value forces the password switch on and disables it; with 0,
     * any positive minimum length does so.
     */
    private final int DEFAULT_MIN_PASSWORD_LENGTH = 0;

    /**
     * Kept per dialog because its error state, read through getErrorExists, persists between
     * positive clicks and decides whether an unchanged name is validated again.
     */
    private FileAndFolderNameValidator fileAndFolderNameValidator = new FileAndFolderNameValidator();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // All fields are filled from the arguments first because the layout choice, the
        // in-progress text and setupView all read them.
        Bundle bundle = getArguments();
        selectedDocuments = (List<McmDocument>) bundle.getSerializable(ARGUMENT_SELECTED_DOCUMENTS);
        sharedPublicFolder = (McmFolder) bundle.getSerializable(ARGUMENT_EXISTING_PUBLIC_FOLDER);
        shareName = bundle.getString(ARGUMENT_SHARE_NAME);
        shareDescription = bundle.getString(ARGUMENT_SHARE_DESCRIPTION);
        daysToExpiry = bundle.getInt(ARGUMENT_DAYS_TO_EXPIRY);
        isPasswordRequired = bundle.getBoolean(ARGUMENT_IS_PASSWORD_REQUIRED);
        isWriteAllowed = bundle.getBoolean(ARGUMENT_IS_WRITE_ALLOWED);
        isPublicLinkAvailable = bundle.getBoolean(ARGUMENT_IS_PUBLIC_LINK_AVAILABLE);
        folderPassword = bundle.getString(ARGUMENT_FOLDER_PASSWORD);
        screenState = (ScreenState) bundle.getSerializable(ARGUMENT_SCREEN_STATE);
        // create expiry proposal object
        expiryDateProposal = new ExpiryDateProposal(daysToExpiry);
        // The carried expiry days are replaced by the default ExpiryDateProposal computes from
        // them, so the value shown can differ from the one passed in.
        daysToExpiry = expiryDateProposal.getDefaultProposal();
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Create the edit dialog
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout depends on screenState; the parent is null because AlertDialog.Builder
        // supplies the container.
        dialogView = inflater.inflate(getLayoutResource(), null);
        // Changes the text only on the InProgress screen; it runs before setupView, which may
        // replace it with the offline text.
        setTextInDialogViewWhenOnline();
        // Apply branding
        BrandingManager.getInstance().brandView(dialogView);
        // Set the view for the dialog
        builder.setView(dialogView);
        // Set the dialog buttons
        if ((screenState == ScreenState.Details) || (screenState == ScreenState.EnterPassword)) {
            // Listeners are null here because onStart installs its own handlers, which keeps the
            // dialog open on click; InProgress and Success get no buttons at all.
            builder.setPositiveButton(R.string.create_folder_button_create, null);
            builder.setNegativeButton(getNegativeButtonResource(), null);
        }
        // Create the dialog and handle the additional stuff
        alertDialog = builder.create();
        // Runs after alertDialog is assigned because setChecked on the password switch calls
        // updatePasswordText, which reads alertDialog; on InProgress this also starts
        // requestFolderCreate.
        setupView();
        // Title comes from getFolderTitle and therefore from screenState.
        initializeDialog(alertDialog, getFolderTitle());
        // Always show the soft keyboard
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Finally return the dialog
        return alertDialog;
    }

    /**
     * On the InProgress screen only, names the target folder when documents are being copied: the
     * existing folder's name, or else the new share name; without documents a generic in-progress
     * text is shown.
     */
    private void setTextInDialogViewWhenOnline() {
        String textMessage = null;
        if (screenState == ScreenState.InProgress) {
            if (selectedDocuments != null && selectedDocuments.size() > 0) {
                int messageTextResource = R.string.create_shared_folder_in_progress_with_documents_copied;
                if (sharedPublicFolder != null) {
                    textMessage = ApplicationManager.getInstance().getResources()
                            .getString(messageTextResource, sharedPublicFolder.getName());
                } else {
                    textMessage = ApplicationManager.getInstance().getResources()
                            .getString(messageTextResource, shareName);
                }
            } else {
                int messageTextResource = R.string.create_shared_folder_in_progress;
                textMessage = ApplicationManager.getInstance().getResources().getString(messageTextResource);
            }
            TextView textMessageView = (TextView) dialogView.findViewById(R.id.text_message);
            textMessageView.setText(textMessage);
            textMessageView.requestLayout();
        }
    }

    /**
     * Same choice of text as the online variant but with the pending-online strings;
     * requestFolderCreate calls it when the device is offline or credentials are not valid.
     */
    private void setTextInDialogViewWhenOffline() {
        String textMessage = null;
        if (selectedDocuments != null && selectedDocuments.size() > 0) {
            int messageTextResource = R.string.create_shared_folder_pending_online_with_documents_copied;
            if (sharedPublicFolder != null) {
                textMessage = ApplicationManager.getInstance().getResources()
                        .getString(messageTextResource, sharedPublicFolder.getName());
            } else {
                textMessage = ApplicationManager.getInstance().getResources()
                        .getString(messageTextResource, shareName);
            }
        } else {
            int messageTextResource = R.string.create_shared_folder_pending_online;
            textMessage = ApplicationManager.getInstance().getResources().getString(messageTextResource);
        }
        TextView textMessageView = (TextView) dialogView.findViewById(R.id.text_message);
        textMessageView.setText(textMessage);
        textMessageView.requestLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh the texts related to the switches
        if (screenState == ScreenState.Details) {
            updatePasswordText();
            updateWriteText();
        }
        // Prevent auto dismiss of the dialog when the button is clicked
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // Positive button
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Null on screens built without buttons, such as InProgress and Success.
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("[USER INTERACTION] User clicked positive button: {}", ((Button) v).getText());
                        handleButtonPositiveOnClick();
                    }
                });
            }
            // Negative button
            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("[USER INTERACTION] User clicked negative button: {}", ((Button) v).getText());
                        handleButtonNegativeOnClick();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // If input is in progress, unsubscribe from events
        if (screenState == ScreenState.InProgress) {
            // Paired with onResume so the subscription exists only while the InProgress screen is
            // resumed.
            EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If input is in progress, subscribe to events
        if (screenState == ScreenState.InProgress) {
            // Subscribes on every resume of the InProgress screen; onEvent may also unsubscribe
            // earlier on failure.
            EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        }
    }

    // -------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // -------------------------------------------------------------------------

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling keeps no state and starts no other screen; it is only logged.
        super.onCancel(dialog);

        // No action on cancel

        logger.info("[USER INTERACTION] Dialog cancelled (CreatPublicFolderDetails Dialog)");
    }

    // -------------------------------------------------------------------------
    // EVENT PROCESSING METHODS
    // -------------------------------------------------------------------------

    @Override
    public void onEvent(Event event) {
        // Only interested in metadata task status events
        if (event.getEventType() != EventType.MetadataTaskStatus) {
            return;
        }

        // Get the status event
        MetadataTaskStatusEvent taskStatusEvent = (MetadataTaskStatusEvent) event;

        // Only interested in status events of the public folder item create task
        if (taskStatusEvent.getTaskType() != MetadataTaskType.PublicFolderItemCreate) {
            return;
        }

        // Check status of the event; no further processing if status in progress
        if (taskStatusEvent.getTaskStatus() == MetadataTaskStatus.InProgress) {
            return;
        }

        /*
         * Check whether its the folder we are looking for; 2 cases: * old public
         * folder, * or, new public folder with newly created public folder. The
         * both have different checks.
         */
        boolean match = false;
        // For a new folder this instance has no sharedPublicFolder, so the event is matched on its
        // old folder id against the id remembered in requestFolderCreate.
        if (sharedPublicFolder == null) {
            if ((oldFolderId != null) && (oldFolderId.equals(taskStatusEvent.getOldFolderId()))) {
                match = true;
            }
        }
        // For an existing folder the event's object id must equal the folder id; events without an
        // object id never match here.
        if (sharedPublicFolder != null) {
            if (taskStatusEvent.getObjectId() != null) {
                if (sharedPublicFolder.getId().equals(taskStatusEvent.getObjectId())) {
                    match = true;
                }
            }
        }
        // update the next screen if we have found out folder
        if (match) {
            // Update the UI based on the status and
            // for completed events remove the current dialog
            if (taskStatusEvent.getTaskStatus() == MetadataTaskStatus.Failed) {
                // On failure the InProgress screen stays open with the progress bar hidden and an
                // error text, quota-specific when the CMIS error says the quota was exceeded.
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Set the text
                TextView textMessageView = (TextView) dialogView.findViewById(R.id.text_message);
                if (CmisErrorType.ERROR_QUOTA_EXCEEDED.equals(taskStatusEvent.getCmisErrorType())) {
                    textMessageView.setText(R.string.error_quota_limit_exceeded);
                } else {
                    textMessageView.setText(R.string.error_create_shared_folder_failed);
                }
                textMessageView.requestLayout();
                // Unsubscribe from the status events
                EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
            } else if (taskStatusEvent.getTaskStatus() == MetadataTaskStatus.Completed) {
                // On completion the folder is loaded again from the public documents repository by
                // the event's object id, so the Success screen gets the repository's current
                // folder.
                McmRepository repository = McmRepositoryFactory.getRepositories()
                        .getByType(McmRepositoryType.PublicDocuments);
                sharedPublicFolder = repository.getFolder(taskStatusEvent.getObjectId());
                // Replaces this screen with Success and passes isPublicLinkAvailable true, so that
                // screen shows the link buttons and does not call requestFolderCreate again.
                dismiss();
                show(getActivity(), selectedDocuments, sharedPublicFolder, shareName, shareDescription,
                        daysToExpiry, isPasswordRequired, isWriteAllowed, true, folderPassword, ScreenState.Success);
            }
        }
    }

    // -------------------------------------------------------------------------
    // RESOURCES AND TEXTS
    // -------------------------------------------------------------------------

    private int getLayoutResource() {
        // Nested choice by state; Success is the fallback for any state not listed, including
        // null.
        return screenState == ScreenState.Details ? R.layout.dialog_create_shared_folder_details
                : screenState == ScreenState.EnterPassword ? R.layout.dialog_create_public_folder_enter_password
                        : screenState == ScreenState.InProgress ? R.layout.dialog_create_shared_folder_in_progress
                                : R.layout.dialog_create_shared_folder_success;
    }

    private int getNegativeButtonResource() {
        // Details gets Cancel; every other state gets Back, and of those only EnterPassword is
        // built with buttons.
        return screenState == ScreenState.Details ? android.R.string.cancel
                : R.string.create_folder_button_back;
    }

    private String getFolderTitle() {
        // Details and EnterPassword have their own titles, while InProgress and Success share the
        // sharing title.
        return screenState == ScreenState.Details ? getString(R.string.title_create_shared_folder)
                // If it is enter password need to display create folder set password
                : screenState == ScreenState.EnterPassword ? getString(R.string.title_create_folder_set_password)
                        : screenState == ScreenState.InProgress ? getString(R.string.title_create_folder_sharing)
                                : screenState == ScreenState.Success ? getString(R.string.title_create_folder_sharing)
                                        : !StringUtility.isEmpty(shareName) ? shareName
                                                : sharedPublicFolder != null ? sharedPublicFolder.getName()
                                                        : getString(R.string.title_create_folder_sharing);
    }

    /**
     * Counts calendar days from now in the default time zone, keeping the time of day; for example
     * 7 gives now plus seven days, while 0 gives null, meaning the share does not expire.
     */
    private Date getFolderExpiryDate() {
        // Determine the expiry date; check days to expiry;
        // if zero, set expiry date to null
        Date date;
        if (daysToExpiry == 0) {
            date = null;
        } else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, daysToExpiry);
            date = c.getTime();
        }
        return date;
    }

    // -------------------------------------------------------------------------
    // VIEW CREATION
    // -------------------------------------------------------------------------

    private void setupView() {
        // Only the Details screen has the expiry buttons, switches and text fields wired below.
        if (screenState == ScreenState.Details) {
            // Minus button for the number of days
            Button minusButton = (Button) dialogView.findViewById(R.id.button_minus_days);
            // A tap changes the field by one; the expiry field's watcher then reparses and clamps
            // the value.
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decrementDaysToExpiry();
                }
            });
            // A long press starts the repeating Runnable; returning false leaves the long click
            // unconsumed, so normal click handling on release is not suppressed.
            minusButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    isAutoDecrementOn = true;
                    repeatUpdateHandler.post(
							CreatePublicShareDetailsDialog.this.new PublicShareDetailsDialogAutoIncrementer());
                    return false;
                }
            });
            // Release or cancel clears the flag, which ends the repetition at its next run;
            // returning false lets the button handle the event normally.
            minusButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        if (isAutoDecrementOn) {
                            isAutoDecrementOn = false;
                        }
                        return false;
                    }
                    return false;
                }
            });

            // Plus button for the number of days
            Button plusButton = (Button) dialogView.findViewById(R.id.button_plus_days);
            // Same tap, long-press and release handling as the minus button, but stepping up.
            plusButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    incrementDaysToExpiry();
                }
            });
            plusButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    isAutoIncrementOn = true;
                    repeatUpdateHandler.post(
							CreatePublicShareDetailsDialog.this.new PublicShareDetailsDialogAutoIncrementer());
                    return false;
                }
            });
            plusButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        if (isAutoIncrementOn) {
                            isAutoIncrementOn = false;
                        }
                        return false;
                    }
                    return false;
                }
            });
            // Switch for setting if the user needs to enter a password
            Switch switchPasswordRequired = (Switch) dialogView.findViewById(R.id.switch_password_required);
            // The listener only refreshes texts; createPublicShare reads the switch state itself
            // when the user confirms.
            switchPasswordRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean arg1) {
                    onPasswordSwitchStateChanged(cb);
                }
            });
            // check if the public documents repository has password policy enabled
            int minPasswordLength = getMinPasswordLength();
            if (minPasswordLength > DEFAULT_MIN_PASSWORD_LENGTH) {
                isPasswordRequired = true;
                switchPasswordRequired.setEnabled(false);
            }

            // setChecked notifies the listener only when the state changes, which is one reason
            // onStart refreshes the texts again.
            switchPasswordRequired.setChecked(isPasswordRequired);

            // Switch for setting if the user can write to the shared folder
            Switch switchWriteAllowed = (Switch) dialogView.findViewById(R.id.switch_write_allowed);
            switchWriteAllowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean arg1) {
                    onWriteSwitchStateChanged(cb);
                }
            });
            // Restores the carried write setting; the local variable below holds the repository's
            // permission and leaves the field unchanged.
            switchWriteAllowed.setChecked(isWriteAllowed);
            // Enable/disable write depending on admin setting.
            boolean isWriteAllowed = false;
            // set the upload allowed disable if the repo has no permission
            McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
            if (repository != null) {
                isWriteAllowed = repository.isSharingUploadAllowed();
            }
            // The write switch can only be changed when the public documents repository allows
            // uploads to shares; without that repository it stays disabled.
            switchWriteAllowed.setEnabled(isWriteAllowed);

            // Set initial folder name
            EditText textFolderName = (EditText) dialogView.findViewById(R.id.edit_folder_name);
            // Null on a fresh share, which leaves the field empty; after Back from EnterPassword
            // it holds the earlier name.
            textFolderName.setText(shareName);
            // IME next action
            textFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return foldernameEditTextOnEditorAction(v, actionId, event);
                }
            });
            // Description
            descriptionEditText = (EditText) dialogView.findViewById(R.id.edit_description);
            // Keeps shareDescription in step with every edit; createPublicShare also reads the
            // field directly.
            descriptionEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence textValue, int start, int before, int count) {
                    shareDescription = textValue.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Number of days to until the shared folder expires
            expiryDaysEditText = (EditText) dialogView.findViewById(R.id.edit_expiry_days);
            // Zero or less is shown as an empty field, which the watcher reads back as 0, meaning
            // no expiry.
            String daysToExpiryString = "";
            if (daysToExpiry >= 1) {
                daysToExpiryString = String.valueOf(daysToExpiry);
            }
            if (expiryDaysEditText != null) {
                expiryDaysEditText.setText(daysToExpiryString);

                // Clamps and shows the expiry texts before the watcher is attached, so a clamping
                // setText here does not reenter it.
                updateDaysToExpiryText();

                // Every edit, typed or made by the plus and minus buttons, goes through this
                // watcher, so daysToExpiry always follows the field text.
                expiryDaysEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence textValue, int start, int before, int count) {
                        String dayToExpiryString = textValue.toString();

                        if (dayToExpiryString.isEmpty()) {
                            // An empty field means 0 days, which shows the no-expiry texts unless
                            // a positive maximum forces at least 1.
                            daysToExpiry = 0;
                        } else {
                            daysToExpiry = Integer.parseInt(dayToExpiryString);
                        }

                        // When clamping calls setText on this field, the watcher runs again with
                        // the clamped value, which is then in range: with a maximum of 30, typing
                        // 45 sets 30, the second pass reads 30 and changes nothing.
                        updateDaysToExpiryText();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        } else if (screenState == ScreenState.EnterPassword) {
            // Both fields are prefilled with the Base64 text of the encrypted carried password,
            // not the plain one; with no password both fields end up empty.
            String sharingPassword = getSharingPassword();
            // Password fields
            ((EditText) dialogView.findViewById(R.id.edit_password)).setText(sharingPassword);
            ((EditText) dialogView.findViewById(R.id.edit_password_reenter)).setText(sharingPassword);
        } else if (screenState == ScreenState.InProgress) {
            // The InProgress screen starts the create request while the dialog itself is still
            // being built.
            requestFolderCreate();
        } else if (screenState == ScreenState.Success) {
            TextView messageText = (TextView) dialogView.findViewById(R.id.text_message);
            // Copy link button
            Button copyLinkButton = (Button) dialogView.findViewById(R.id.button_copy_link);
            // Share link button
            Button shareLinkButton = (Button) dialogView.findViewById(R.id.button_share_link);
            // With a public link the Success screen names the folder and offers copy and share
            // actions for its link.
            if (isPublicLinkAvailable) {
                messageText.setText(ApplicationManager.getInstance().getResources()
                        .getString(R.string.create_shared_folder_successful, sharedPublicFolder.getName()));
                copyLinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtility.INSTANCE.copyLinkToPublicFolder(sharedPublicFolder);
                    }
                });
                shareLinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent shareIntent = UiUtility.INSTANCE.getIntentForShareLinkToPublicFolder(sharedPublicFolder);
                        // The share intent goes through a chooser dialog, and the chosen intent is
                        // started only when the user did not cancel.
                        if (shareIntent != null) {
                            String title = getActivity().getResources().getString(R.string.title_share_link_in);
                            IntentChooserDialog.show(getActivity(), shareIntent, title, new IntentChooserDialog.IntentChooserDialogListener() {
                                @Override
                                public void onIntentChooserResult(Intent intent, boolean isCancel) {
                                    if (!isCancel) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Without a public link the Success screen still calls requestFolderCreate so
                // documents are copied, then sets the text and hides both link buttons.
                requestFolderCreate();
                setMessageText(messageText);
                // Hide the copy and share link buttons
                copyLinkButton.setVisibility(View.GONE);
                shareLinkButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the text unchanged when there is no folder; a public folder is named directly, and
     * any other folder is named together with its nearest public ancestor.
     */
    private void setMessageText(TextView messageText) {
        if (sharedPublicFolder != null) {
            if (sharedPublicFolder.isPublicFolder()) {
                messageText.setText(ApplicationManager.getInstance().getResources()
                        .getString(R.string.create_shared_folder_successful_without_public_link_for_share,
                                sharedPublicFolder.getName()));
            } else {
                McmFolder shareFolder = sharedPublicFolder;
                // Walks up the parent chain through each folder's own repository until a public
                // folder is found; if the chain ends at null, the layout's text is kept.
                while ((shareFolder != null) && (!shareFolder.isPublicFolder())) {
                    shareFolder = McmRepositoryFactory.getRepository(shareFolder.getRepositoryId())
                            .getFolder(shareFolder.getParentId());
                }
                if (shareFolder != null) {
                    messageText.setText(ApplicationManager.getInstance().getResources()
                            .getString(R.string.create_shared_folder_successful_without_public_link_for_folder,
                                    sharedPublicFolder.getName(),
                                    shareFolder.getName()));
                }
            }
        }
    }

    /**
     * Encrypts the folder password and encodes it with Base64 using
     * {@link android.util.Base64#NO_WRAP} so that it contains no line breaks.
     * @return the encoded encrypted password, or null if there is none
     */
    private String getSharingPassword() {
        // encrypt password before setting in folder
        // encode password to ensure that no line breaks are included in cipher text
        String sharingPassword = null;
        // Returns null both when no password is set and when encryption throws
        // ApplicationLockedException; requestFolderCreate treats null with a required password as
        // a failure.
        if (folderPassword != null) {
            try {
                sharingPassword = Base64.encodeToString(EncryptionManager.getInstance().encryptString(folderPassword), Base64.NO_WRAP);
            } catch (ApplicationLockedException exc) {
                logger.error("Encryption failed", exc.getMessage());
            }
        }
        return sharingPassword;
    }

    private boolean foldernameEditTextOnEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for IME Next, so the system performs its default handling of every
        // other action.
        boolean handled = false;

        // Check the next action
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // Hide the soft keyboard
            hideSoftKeyboard();
            handled = true;
        }

        return handled;
    }

    private void requestFolderCreate() {
        // The repository is only needed when a new folder must be created; an existing folder is
        // used as it is.
        McmRepository repository = McmRepositoryFactory.getRepositories()
                .getByType(McmRepositoryType.PublicDocuments);
        // Use existing folder as default
        McmFolder sharedFolder = sharedPublicFolder;
        // Check if a new folder has to be created (null case)
        if (sharedPublicFolder == null) {
            // A password that can't be encrypted (the app is locked) fails the share as well.
            String sharingPassword = repository != null && isPasswordRequired ? getSharingPassword() : null;
            // Check if there are no public documents repository.
            if (repository == null || isPasswordRequired && sharingPassword == null) {
                // Something went wrong. there is no public folder repository and no existing public folder
                logger.error("trying to create new public folder but no public folder repository or sharing password found");

                // Hide the progress bar
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Set the text
                TextView textMessageView = (TextView) dialogView.findViewById(R.id.text_message);
                textMessageView.setText(R.string.error_create_shared_folder_failed);
                textMessageView.requestLayout();
                return;
            }

            // really create the new share folder
            // Add and setup the new folder
            McmFolder rootFolder = repository.getRootFolder();
            // The new folder is created under the repository root with the validated share name,
            // and all settings are applied before create().
            McmFolder newFolder = rootFolder.createChildFolder(shareName);
            /*
             * If password required then only create the password.
             * else keep it null.
             */
            if (isPasswordRequired) {
                // The stored value is the Base64 text of the encrypted password, never the plain
                // text.
                newFolder.setSharingPassword(sharingPassword);
            }
            // No expiry date is set when daysToExpiry is 0.
            newFolder.setSharingExpiryDate(getFolderExpiryDate());
            newFolder.setSharingUploadAllowed(isWriteAllowed);
            newFolder.setDescription(shareDescription);
            newFolder.create();
            logger.info("creating new public folder: " + shareName);
            sharedFolder = newFolder;
            oldFolderId = newFolder.getId(); // remembered to match the later task status event
            // Create event to request folder creation
            RequestPublicFolderItemCreateEvent event = new RequestPublicFolderItemCreateEvent(sharedFolder);
            EventManager.getDefault().publish(event);
        }
        logger.info("adding files to existing public folder: " + sharedFolder.getName());
        // Documents are copied only when some were selected and the static share flag is set;
        // clearing the flag afterwards keeps a later call from copying them again.
        boolean isDocumentCopied = selectedDocuments != null && selectedDocuments.size() != 0;
        if (isDocumentCopied && share) {
            sharedFolder.createSharedChildDocuments(selectedDocuments);
            share = false;
            // publish event after just creating local copies
            ShareDocumentsEvent e = new ShareDocumentsEvent(sharedFolder);
            // The event is published right after the local copies are made, before any server
            // result is known.
            EventManager.getDefault().publish(e);
        }
        // When the three-argument show set the flag, the dialog closes right after the request and
        // the flag is cleared for later shares.
        if (dismissDialog) {
            this.dismiss();
            dismissDialog = false;
        }
        // check credentials and network connectivity
        if (!ApplicationManager.getInstance().isNetworkConnected() || !ApplicationManager.getInstance().isCredentialsValid()) {
            // Hide the progress bar
            ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            setTextInDialogViewWhenOffline();
        }
    }

    /**
     * The switch state is not stored here; createPublicShare reads it from the view when the user
     * confirms.
     */
    private void onPasswordSwitchStateChanged(View v) {
        // Update the text
        updatePasswordText();
    }

    /**
     * Refreshes only the text; the write setting is read from the switch in createPublicShare.
     */
    private void onWriteSwitchStateChanged(View v) {
        // Update the text
        updateWriteText();
    }

    /**
     * With no positive maximum any count from 0 upward is allowed; otherwise the value is kept
     * between 1 and the maximum, and each correction also rewrites the field and shows a toast
     * naming the maximum.
     */
    private void updateDaysToExpiryText() {
        // Get maximum days to expiry considering general setting.
        int maxDaysToExpiry = expiryDateProposal.getMaxDaysToExpiry();
        // If max day to expiry == 0 then user can choose any value.
        if (maxDaysToExpiry <= 0) {
            // Check the value of 'daysToExpiry', if it is less
            // than 0 then set it to 0.
            if (daysToExpiry < 0) {
                // Negative values become 0, meaning no expiry; this happens when the minus button
                // steps below 0.
                daysToExpiry = 0;
            }
        } else {
            // Check if the value of 'daysToExpiry' is less than equals
            // to 0. If it so then set it to 1, else set to 'maxDaysToExpiry'.
            if (daysToExpiry <= 0) {
                // With a positive maximum, 0 (no expiry) is not allowed: stepping down from 1
                // gives an empty field, the watcher reads 0, and this sets 1 again.
                daysToExpiry = 1;
                String daysToExpiryString = String.valueOf(daysToExpiry);
                if (expiryDaysEditText != null) {
                    expiryDaysEditText.setText(daysToExpiryString);
                    Toast.makeText(getActivity(), getActivity().getResources()
                            .getString(R.string.error_exceeds_admin_setting_for_expiry, maxDaysToExpiry), Toast.LENGTH_LONG)
                            .show();
                }
            } else if (daysToExpiry > maxDaysToExpiry) {
                // For example, with a maximum of 30, entering 31 sets 30 and rewrites the field.
                daysToExpiry = maxDaysToExpiry;
                String daysToExpiryString = String.valueOf(daysToExpiry);
                if (expiryDaysEditText != null) {
                    expiryDaysEditText.setText(daysToExpiryString);
                    Toast.makeText(getActivity(), getActivity().getResources()
                            .getString(R.string.error_exceeds_admin_setting_for_expiry, maxDaysToExpiry), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        String expiryDaysText;
        String expiryDateText;

        // Zero shows the no-expiry texts; any other value shows a plural day count and the date
        // getFolderExpiryDate computes from now.
        if (daysToExpiry == 0) {
            expiryDaysText = getString(R.string.no_expiry_days);
            expiryDateText = getString(R.string.no_expiry_date);
        } else {
            int pluralText = R.plurals.plural_day;
            expiryDaysText = getResources().getQuantityString(pluralText, daysToExpiry, daysToExpiry);
            expiryDateText = DateUtility.formatDate(getFolderExpiryDate());
        }

        // Days detail
        TextView textDaysToExpireDetailsDays = (TextView) dialogView.findViewById(R.id.text_expiry_details_days);
        textDaysToExpireDetailsDays.setText(expiryDaysText);
        // Date detail
        TextView textDaysToExpireDetailsDate = (TextView) dialogView.findViewById(R.id.text_expiry_details_date);
        textDaysToExpireDetailsDate.setText(expiryDateText);
    }

    /**
     * The positive button reads Next when a password is required, because the EnterPassword screen
     * follows, and Create when it is not.
     */
    private void updatePasswordText() {
        // Switch and text
        Switch switchPasswordRequired = (Switch) dialogView.findViewById(R.id.switch_password_required);
        TextView textPasswordDetail = (TextView) dialogView.findViewById(R.id.text_password_details);
        // Create button
        Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        if ((switchPasswordRequired != null) && (textPasswordDetail != null)) {
            if (switchPasswordRequired.isChecked()) {
                textPasswordDetail.setText(R.string.create_folder_password_details_on);
                if (button != null) {
                    button.setText(R.string.create_folder_button_next);
                }
            } else {
                textPasswordDetail.setText(R.string.create_folder_password_details_off);
                if (button != null) {
                    button.setText(R.string.create_folder_button_create);
                }
            }
        }
    }

    /**
     * Mirrors the switch state in the detail text; it does nothing when the layout lacks either
     * view.
     */
    private void updateWriteText() {
        // Switch and text
        Switch switchWriteAllowed = (Switch) dialogView.findViewById(R.id.switch_write_allowed);
        TextView textSwitchDetail = (TextView) dialogView.findViewById(R.id.text_write_details);
        if ((switchWriteAllowed != null) && (textSwitchDetail != null)) {
            if (switchWriteAllowed.isChecked()) {
                textSwitchDetail.setText(R.string.create_folder_write_details_on);
            } else {
                textSwitchDetail.setText(R.string.create_folder_write_details_off);
            }
        }
    }

    // -------------------------------------------------------------------------
    // BUTTON HANDLERS
    // -------------------------------------------------------------------------

    private class PublicShareDetailsDialogAutoIncrementer implements Runnable {

        @Override
        public void run() {
            // Each run makes one step and posts a new instance 50 ms later, about 20 steps per
            // second, while a flag holds; once both flags are false the chain ends at the next
            // run.
            if (isAutoIncrementOn) {
                incrementDaysToExpiry();
                repeatUpdateHandler.postDelayed(new PublicShareDetailsDialogAutoIncrementer(), 50);
            } else if (isAutoDecrementOn) {
                decrementDaysToExpiry();
                repeatUpdateHandler.postDelayed(new PublicShareDetailsDialogAutoIncrementer(), 50);
            }
        }
    }

    /**
     * Only changes the count and the field; the field's watcher then reparses and clamps, so going
     * below 0 gives an empty field and 0 days.
     */
    private void decrementDaysToExpiry() {
        // Decrement by one
        daysToExpiry--;
        // Detailed text
        String daysToExpiryString = "";
        if (daysToExpiry > 0) {
            daysToExpiryString = String.valueOf(daysToExpiry);
        }
        // Update the edit text
        expiryDaysEditText.setText(daysToExpiryString);

    }

    /**
     * The watcher clamps the result, so with a positive maximum the count stops at that maximum
     * and each further step shows the toast again.
     */
    private void incrementDaysToExpiry() {
        // Increment by one
        daysToExpiry++;
        // Detailed text
        String daysToExpiryString = "";
        if (daysToExpiry > 0) {
            daysToExpiryString = String.valueOf(daysToExpiry);
        }
        // Update the edit text
        expiryDaysEditText.setText(daysToExpiryString);
    }

    private void handleButtonNegativeOnClick() {
        // Cancel on Details returns to SelectSharedFolderDialog with the selected documents passed
        // on as objects, or an empty list when none were selected.
        if (screenState == ScreenState.Details) {
            List<McmObject> selectedObjects = new ArrayList<McmObject>();
            if (selectedDocuments != null && selectedDocuments.size() > 0) {
                selectedObjects.addAll(selectedDocuments);
            }
            SelectSharedFolderDialog.show(getActivity(), false, selectedObjects);
        }
        // Dismiss the dialog
        dismiss();
        // If it is from password dialog then show previous dialog with previous values.
        if (screenState == ScreenState.EnterPassword) {
            // Back on EnterPassword dismisses this screen and rebuilds Details with the values
            // collected so far.
            show(getActivity(), selectedDocuments, shareName, shareDescription, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword,
                    ScreenState.Details);
        }
    }

    private void validateSharedFolderName(String renameTextStr) {
        boolean isValidationSuccess = false;
        // The duplicate check runs first; only a unique name that also passes isFolderNameValid
        // leads to createPublicShare, otherwise the dialog stays open.
        if (!fileAndFolderNameValidator.isDuplicateForCreateShareName(getActivity(), renameTextStr)) {
            if (fileAndFolderNameValidator.isFolderNameValid(getActivity(), renameTextStr,
                    getString(CREATE))) {
                isValidationSuccess = true;
            }
            if (isValidationSuccess) {
                createPublicShare();
            }
        }
    }

    private void handleButtonPositiveOnClick() {
        // If the create button is clicked, take the next step
        if (screenState == ScreenState.Details) {
            // get the folder name
            EditText textFolderName = (EditText) dialogView.findViewById(R.id.edit_folder_name);
            // The trimmed name is written back into the field so what is validated and created
            // matches what the user sees.
            textFolderName.setText(textFolderName.getText().toString().trim());
            // Get the folder name
            shareName = textFolderName.getText().toString();
            /* if the Name has changed, validate the name */
            if (oldName == null) {
                validateSharedFolderName(shareName);
            } else {
                if (!oldName.equals(shareName)) {
                    validateSharedFolderName(shareName);
                } else if (fileAndFolderNameValidator.getErrorExists()) { // name has not changed
                    validateSharedFolderName(shareName);
                } else {
                    createPublicShare();
                }
            }
            // Recorded after every click, whether or not validation passed.
            oldName = shareName;
        } else if (screenState == ScreenState.EnterPassword) {
            // Read the entered passwords
            EditText textPassword = (EditText) dialogView.findViewById(R.id.edit_password);
            // Checks run in order: both fields filled, both equal, then the repository minimum
            // length; the first failing check shows a toast and the screen stays.
            EditText textPasswordReenter = (EditText) dialogView.findViewById(R.id.edit_password_reenter);
            // No password/re-enter password set
            if ((textPassword.getText().toString().length() == 0) ||
                    (textPasswordReenter.getText().toString().length() == 0))
            {
                Toast.makeText(getActivity(), R.string.error_password_required_but_not_set, Toast.LENGTH_SHORT)
                        .show();
            // Password does not match re-enter password
            } else if (!textPassword.getText().toString().equals(textPasswordReenter.getText().toString())) {
                // Display a warning
                Toast toast = Toast.makeText(getActivity(), R.string.error_passwords_do_not_match, Toast.LENGTH_SHORT);
                toast.show();
            // Password doesn't meet min admin defined password length requirements
            } else {
                int minimumPasswordLength = getMinPasswordLength();
                // check if the length of password satisfies the policy
                if ((minimumPasswordLength > 0) && (textPassword.getText().toString().length() < minimumPasswordLength)) {
                    Toast.makeText(getActivity(),
                            String.format(getActivity().getResources().getString(R.string.error_password_does_not_meet_min_length),
                                    minimumPasswordLength), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Only the plain password is carried on; the InProgress screen encrypts it
                    // through getSharingPassword when it creates the folder.
                    folderPassword = textPassword.getText().toString();
                    dismiss();
                    show(getActivity(), selectedDocuments, shareName, shareDescription, daysToExpiry, isPasswordRequired,
                            isWriteAllowed, folderPassword, ScreenState.InProgress);
                }
            }
        } else {
            // Just dismiss
            dismiss();
        }
    }

    private void createPublicShare() {
        // get the password setting
        Switch switchPasswordRequired = (Switch) dialogView.findViewById(R.id.switch_password_required);
        // Switch states and the description are read from the views at confirm time, since the
        // switch listeners only update texts.
        isPasswordRequired = switchPasswordRequired.isChecked();
        // Get the write allowed setting
        Switch switchWriteAllowed = (Switch) dialogView.findViewById(R.id.switch_write_allowed);
        isWriteAllowed = switchWriteAllowed.isChecked();
        // get folder description.
        shareDescription = descriptionEditText.getText().toString();
        // Hide the dialog
        dismiss();
        // Show the enter password dialog
        if (isPasswordRequired) {
            // A required password inserts the EnterPassword step; the days passed on are derived
            // again by ExpiryDateProposal in the next instance's onCreateDialog.
            show(getActivity(), selectedDocuments, shareName, shareDescription, daysToExpiry, isPasswordRequired,
                    isWriteAllowed, folderPassword, ScreenState.EnterPassword);
        } else {
            show(getActivity(), selectedDocuments, shareName, shareDescription, daysToExpiry, isPasswordRequired,
                    isWriteAllowed, folderPassword, ScreenState.InProgress);
        }
    }

    private void hideSoftKeyboard() {
        // Hide the soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's current visibility rather than forcing it
        // hidden.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private int getMinPasswordLength() {
        // Returns 0 when there is no public documents repository; callers treat 0 or less as no
        // password policy.
        int minPasswordLength = 0;
        // check if the public documents repository has password policy enabled
        McmRepository repository = McmRepositoryFactory.getRepositories()
                .getByType(McmRepositoryType.PublicDocuments);
        if (repository != null) {
            minPasswordLength = repository.getSharingMinPasswordLength();
        }
        return minPasswordLength;
    }
}
