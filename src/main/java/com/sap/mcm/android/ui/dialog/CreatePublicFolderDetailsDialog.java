/*
 * Runs a multi-step dialog that shares selected documents through a public folder: a details
 * screen for name, expiry days and the password and upload switches, an optional password screen,
 * a progress screen that issues the create request, and a success screen that copies or shares the
 * folder link. Each step is a new fragment instance: moving on dismisses the current dialog and
 * calls the private show with every collected value packed into the arguments Bundle, which
 * onCreateDialog reads back into the fields. The screen state picks the layout, title, buttons and
 * view wiring. Only on the progress screen does the dialog subscribe to task status events, and it
 * matches the finished task either by the new folder's id or by the existing folder's id. Adding
 * documents to an existing folder skips straight to the progress screen.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Implements EventSubscriber so onEvent receives the MetadataTaskStatus events that onResume
 * subscribes to, and only while the progress screen is shown.
 */
public class CreatePublicFolderDetailsDialog extends BaseDialog implements EventSubscriber {
    /**
     * Steps run Details, then EnterPassword only when the password switch is on, then InProgress,
     * then Success; the existing-folder overload of show starts at InProgress.
     */
    private enum ScreenState {
        Details,
        EnterPassword,
        InProgress,
        Success
    }

    private static final Logger         logger              = LogManager.getLogger(CreatePublicFolderDetailsDialog.class);

    /**
     * The only event type this dialog listens to; it is subscribed in onResume and dropped in
     * onPause, and only in the InProgress state.
     */
    private static final EventType[]    SUBSCRIBED_EVENTS   = new EventType[] {
        EventType.MetadataTaskStatus
    };

    /**
     * Bundle keys. The private show writes the first eight; ARGUMENT_IS_REQUEST_SENT and
     * ARGUMENT_OLD_FOLDER_ID are added later to the same arguments Bundle by setupView and
     * requestFolderCreate, so an instance recreated from those arguments sees them too.
     */
    private static final String         ARGUMENT_SELECTED_DOCUMENTS      = "selectedDocuments";
    private static final String         ARGUMENT_EXISTING_PUBLIC_FOLDER  = "existingPublicFolder";
    private static final String         ARGUMENT_FOLDER_NAME             = "folderName";
    private static final String         ARGUMENT_DAYS_TO_EXPIRY          = "daysToExpiry";
    private static final String         ARGUMENT_IS_PASSWORD_REQUIRED    = "isPasswordRequired";
    private static final String         ARGUMENT_IS_WRITE_ALLOWED        = "isWriteAllowed";
    private static final String         ARGUMENT_FOLDER_PASSWORD         = "folderPassword";
    private static final String         ARGUMENT_SCREEN_STATE            = "screenState";
    private static final String         ARGUMENT_IS_REQUEST_SENT         = "isRequestSent";
    private static final String         ARGUMENT_OLD_FOLDER_ID           = "oldFolderId";

    /**
     * These fields mirror the argument values and are all reloaded from the arguments in
     * onCreateDialog.
     */
    private List<McmDocument>           selectedDocuments                = null;
    /**
     * Null while a new folder is being created. It holds the existing folder when documents are
     * added to one, and on completion the folder fetched from the repository, which is then passed
     * to the success screen.
     */
    private McmFolder                   publishPublicFolder              = null;
    private String                      folderName                       = null;
    /**
     * Zero means the folder never expires; getFolderExpiryDate returns null in that case.
     */
    private int                         daysToExpiry                     = 0;
    private boolean                     isPasswordRequired               = false;
    private boolean                     isWriteAllowed                   = false;
    /**
     * The password as typed on the password screen; it is encrypted only when read through
     * getSharingPassword.
     */
    private String                      folderPassword                   = null;
    private ScreenState                 screenState                      = null;


    /**
     * Id of the folder created locally by requestFolderCreate. While publishPublicFolder is null,
     * onEvent compares it with the event's old folder id to recognise its own task.
     */
    private String              oldFolderId         = null;

    /**
     * UI elements.
     */
    private View                        dialogView                 = null;
    /**
     * Kept so updatePasswordText can relabel the positive button once the dialog exists.
     */
    private AlertDialog                 alertDialog                = null;

    /**
     * Handler for incrementing and decrementing days to expiry.
     */
    private Handler                     repeatUpdateHandler        = new Handler();
    /**
     * Set by a long press and cleared by touch up or cancel. The auto-incrementer runnable keeps
     * reposting itself only while one of these flags is true.
     */
    private boolean                     isAutoIncrementOn          = false;
    private boolean                     isAutoDecrementOn          = false;

    /**
     * Default settings.
     */
    private final int                   DEFAULT_MIN_PASSWORD_LENGTH      = 4;
    /**
     * Used only when no public documents repository exists. Otherwise the repository's value
     * replaces it, and a value of zero or less means there is no maximum, as handled in
     * updateDaysToExpiryText.
     */
    private final int                   DEFAULT_MAX_SHARING_DAYS         = 120;

    /**
     * Static method to create a dialog for showing the details screen for folder creation.
     *
     * @param activity Parent activity to display the dialog.
     * @param selectedDocuments Documents to share.
     */
    public static void show(Activity activity, List<McmDocument> selectedDocuments) {
        // Starts at the details screen with no folder and zero days; onCreateDialog may then raise
        // the zero to the maximum expiry.
        show(activity, selectedDocuments, null, null, 0, false, false, null, ScreenState.Details);
    }

    /**
     * Static method to create a dialog for showing a progress dialog for adding documents to an existing folder.
     *
     * @param activity Parent activity to display the dialog.
     * @param selectedDocuments Documents to share.
     * @param existingPublicFolder Reference to the existing folder.
     */
    public static void show(Activity activity, List<McmDocument> selectedDocuments, McmFolder existingPublicFolder) {
        // Skips the details and password screens. The InProgress state makes setupView send the
        // request at once for the given folder.
        show(activity, selectedDocuments, existingPublicFolder, null, 0, false, false, null, ScreenState.InProgress);
    }

    /**
     * Static method to create a dialog for creating a new public folder.
     *
     * @param activity Parent activity to display the dialog.
     * @param selectedDocuments Documents to share.
     * @param folderName Name of the folder for sharing.
     * @param daysToExpiry Number of days the folder should be accessible.
     * @param isPasswordRequired Indicates if a password is required for sharing.
     * @param isWriteAllowed Indicates if users can upload files.
     * @param folderPassword Password for sharing.
     * @param screenState Screen to show.
     */
    private static void show(Activity activity, List<McmDocument> selectedDocuments, String folderName, int daysToExpiry, boolean isPasswordRequired, boolean isWriteAllowed, String folderPassword, ScreenState screenState) {
        // Passes a null existing folder; the step changes of new-folder creation go through this
        // overload.
        show(activity, selectedDocuments, null, folderName, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword, screenState);
    }

    /**
     * Static method to create a dialog for creating or editing public folder.
     *
     * @param activity Parent activity to display the dialog.
     * @param selectedDocuments Documents to share.
     * @param existingFolder Reference to the existing folder.
     * @param folderName Name of the folder for sharing.
     * @param daysToExpiry Number of days the folder should be accessible.
     * @param isPasswordRequired Indicates if a password is required for sharing.
     * @param isWriteAllowed Indicates if users can upload files.
     * @param folderPassword Password for sharing.
     * @param screenState Screen to show.
     */
    private static void show(Activity activity, List<McmDocument> selectedDocuments, McmFolder existingFolder, String folderName, int daysToExpiry, boolean isPasswordRequired, boolean isWriteAllowed, String folderPassword, ScreenState screenState) {
        // With no documents nothing is shown, and the caller is not told.
        if (selectedDocuments == null || selectedDocuments.size() == 0) {
            return;
        }

        Bundle arguments = new Bundle();
        // The cast needs the passed list implementation to be Serializable, otherwise it throws
        // ClassCastException.
        arguments.putSerializable(ARGUMENT_SELECTED_DOCUMENTS, (Serializable)selectedDocuments);
        arguments.putSerializable(ARGUMENT_EXISTING_PUBLIC_FOLDER, existingFolder);
        arguments.putString(ARGUMENT_FOLDER_NAME, folderName);
        arguments.putInt(ARGUMENT_DAYS_TO_EXPIRY, daysToExpiry);
        arguments.putBoolean(ARGUMENT_IS_PASSWORD_REQUIRED, isPasswordRequired);
        arguments.putBoolean(ARGUMENT_IS_WRITE_ALLOWED, isWriteAllowed);
        arguments.putString(ARGUMENT_FOLDER_PASSWORD, folderPassword);
        arguments.putSerializable(ARGUMENT_SCREEN_STATE, screenState);

        // A fresh instance per step; every step is tagged with the class's simple name in the
        // fragment manager.
        CreatePublicFolderDetailsDialog fragment = new CreatePublicFolderDetailsDialog();
        fragment.setArguments(arguments);
        fragment.show(activity.getFragmentManager(), CreatePublicFolderDetailsDialog.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retrieve arguments.
        Bundle arguments = getArguments();
        // Every field is restored from the arguments, so a recreated instance shows the same
        // screen with the same values. oldFolderId is present only after requestFolderCreate has
        // stored it.
        selectedDocuments = (List<McmDocument>)arguments.getSerializable(ARGUMENT_SELECTED_DOCUMENTS);
        publishPublicFolder = (McmFolder)arguments.getSerializable(ARGUMENT_EXISTING_PUBLIC_FOLDER);
        folderName = arguments.getString(ARGUMENT_FOLDER_NAME);
        daysToExpiry = arguments.getInt(ARGUMENT_DAYS_TO_EXPIRY);
        isPasswordRequired = arguments.getBoolean(ARGUMENT_IS_PASSWORD_REQUIRED);
        isWriteAllowed = arguments.getBoolean(ARGUMENT_IS_WRITE_ALLOWED);
        folderPassword = arguments.getString(ARGUMENT_FOLDER_PASSWORD);
        screenState = (ScreenState)arguments.getSerializable(ARGUMENT_SCREEN_STATE);
        oldFolderId = arguments.getString(ARGUMENT_OLD_FOLDER_ID);

        // Check if shared folders expire after a maximum number of days.
        int maxDaysToExpiry = getMaxDaysToExpiry();
        // Zero days becomes the maximum: with a maximum of 30 and zero days, the dialog opens at
        // 30. With no maximum (zero or less) it stays at zero, meaning no expiry, and a nonzero
        // value carried back from the password screen is kept.
        if (maxDaysToExpiry > 0 && daysToExpiry == 0) {
            daysToExpiry = maxDaysToExpiry;
        }

        // Get activity and its layout inflater.
        Activity activity = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Get dialog view and setup buttons.
        dialogView = inflater.inflate(getLayoutResource(), null);
        BrandingManager.getInstance().brandView(dialogView);
        dialogBuilder.setView(dialogView);

        // Set the buttons. Buttons must be set before the dialog is created.
        if (screenState == ScreenState.Details || screenState == ScreenState.EnterPassword) {
            dialogBuilder.setPositiveButton(R.string.create_folder_button_create, null);
            dialogBuilder.setNegativeButton(getNegativeButtonResource(), null);
        }

        alertDialog = dialogBuilder.create();
        // setupView needs dialogView and alertDialog to be set, and for InProgress it also sends
        // the create request. The buttons are not there yet before the dialog is shown, so
        // updatePasswordText must allow a null button, and onStart calls it again.
        setupView();
        initializeDialog(alertDialog, getFolderTitle());
        return(alertDialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set initial text values for all dynamic texts.
        if (screenState == ScreenState.Details) {
            updatePasswordText();
            updateWriteText();
        }

        // Override the positive/negative button OnClick handlers to prevent dismissing the dialog.
        AlertDialog d = (AlertDialog)getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("[USER INTERACTION] User clicked positive button: {}", ((Button)v).getText());
                        handleButtonPositiveOnClick();
                    }
                });
            }

            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("[USER INTERACTION] User clicked negative button: {}", ((Button)v).getText());
                        handleButtonNegativeOnClick();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, so events are received only while this progress dialog is resumed.
        if(screenState == ScreenState.InProgress) {
            // Unsubscribe from events.
            EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(screenState == ScreenState.InProgress) {
            // Subscribe to events.
            EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        logger.info("[USER INTERACTION] Dialog cancelled (CreatPublicFolderDetails Dialog)");
    }

    @Override
    public void onEvent(Event event) {
        // Ignores other task types and progress updates; any status other than InProgress counts
        // as finished.
        if (event.getEventType() == EventType.MetadataTaskStatus) {
            MetadataTaskStatusEvent taskStatusEvent = (MetadataTaskStatusEvent)event;
            if(taskStatusEvent.getTaskType() == MetadataTaskType.PublicFolderItemCreate &&
                taskStatusEvent.getTaskStatus() != MetadataTaskStatus.InProgress) {

                // There are two ways to match. For a new folder, the event's old folder id must
                // equal oldFolderId. For an existing folder, the event's object id must equal that
                // folder's id. Events from other sharing tasks match neither and are ignored.
                boolean match = false;
                if (publishPublicFolder == null && oldFolderId != null && oldFolderId.equals(taskStatusEvent.getOldFolderId())) {
                    match = true;
                }

                if (publishPublicFolder != null && taskStatusEvent.getObjectId() != null && publishPublicFolder.getId().equals(taskStatusEvent.getObjectId())) {
                    match = true;
                }

                if (match) {
                    // If the task failed, display error.
                    if (taskStatusEvent.getTaskStatus() == MetadataTaskStatus.Failed) {
                        ProgressBar progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_bar);
                        if(progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }

                        TextView textMessage = (TextView)dialogView.findViewById(R.id.text_message);
                        textMessage.setText(R.string.error_create_folder_failed);
                        textMessage.requestLayout();
                    }
                    else if (taskStatusEvent.getTaskStatus() == MetadataTaskStatus.Completed) {
                        // Re-reads the folder from the public documents repository by the event's
                        // object id, so the success screen copies and shares the link of the
                        // folder as it is after the task. This dialog is then replaced by the
                        // Success screen with the same values.
                        McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
                        publishPublicFolder = repository.getFolder(taskStatusEvent.getObjectId());

                        dismiss();
                        show(getActivity(), selectedDocuments, publishPublicFolder, folderName, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword, ScreenState.Success);
                    }
                }
            }
        }
    }

    /**
     * Any state other than the first three, in practice Success, gets the success layout.
     */
    private int getLayoutResource() {
        return (
            screenState == ScreenState.Details ?        R.layout.dialog_create_public_folder_details :
            screenState == ScreenState.EnterPassword ?  R.layout.dialog_create_public_folder_enter_password :
            screenState == ScreenState.InProgress ?     R.layout.dialog_create_public_folder_in_progress :
            R.layout.dialog_create_public_folder_success
        );
    }

    /**
     * Details offers Cancel, which only closes. EnterPassword offers Back, which reopens Details
     * in handleButtonNegativeOnClick.
     */
    private int getNegativeButtonResource() {
        return (screenState == ScreenState.Details ? android.R.string.cancel : R.string.create_folder_button_back);
    }

    /**
     * For Success the title is the typed folder name if there is one, otherwise the existing
     * folder's name when documents were added to it, and the publishing title as a last resort.
     */
    private String getFolderTitle() {
        return (
            screenState == ScreenState.Details ?        getString(R.string.title_create_folder) :
            screenState == ScreenState.EnterPassword ?  getString(R.string.title_create_folder_set_password) :
            screenState == ScreenState.InProgress ?     getString(R.string.title_create_folder_publishing) :
            !StringUtility.isEmpty(folderName) ?        folderName :
            publishPublicFolder != null ?               publishPublicFolder.getName() :
            getString(R.string.title_create_folder_publishing)
        );
    }

    /**
     * The date is computed from the current time on each call. For example, with 7 days it is now
     * plus 7 calendar days, so the date shown on screen and the one sent in the request can differ
     * by the time between the two calls.
     */
    private Date getFolderExpiryDate() {
        Date date = null;

        if(daysToExpiry == 0) {
            // No expiry date.
            date = null;
        }
        else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, daysToExpiry);
            date = c.getTime();
        }

        return(date);
    }

    /**
     * Setup the view and its elements.
     */
    private void setupView() {
        // Wires the expiry stepper, the two switches and the name field. The other states need
        // only prefilling, the request, or the link buttons.
        if(screenState == ScreenState.Details) {
            // Set up days to expire buttons.
            Button minusButton = (Button)dialogView.findViewById(R.id.button_minus_days);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decrementDaysToExpiry();
                }
            });
            minusButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    isAutoDecrementOn = true;
                    // Both buttons post the same runnable class, which checks which flag is set to
                    // choose increment or decrement.
                    repeatUpdateHandler.post(new CreatePublicFolderDetailsDialogAutoIncrementer());
                    return(false);
                }
            });
            // Clearing the flag on release or cancel stops the runnable at its next run. Returning
            // false leaves normal click and long-click handling in place.
            minusButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isAutoDecrementOn){
                        isAutoDecrementOn = false;
                    }
                    return(false);
                }
            });

            Button plusButton = (Button)dialogView.findViewById(R.id.button_plus_days);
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
                    repeatUpdateHandler.post(new CreatePublicFolderDetailsDialogAutoIncrementer());
                    return(false);
                }
            });
            // Same release handling as the minus button, here for auto-increment.
            plusButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isAutoIncrementOn){
                        isAutoIncrementOn = false;

                    }
                    return(false);
                }
            });

            // Set up password required switch.
            Switch switchPasswordRequired = (Switch)dialogView.findViewById(R.id.switch_password_required);
            switchPasswordRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean arg1) {
                    onPasswordSwitchStateChanged(cb);
                }
            });
            // setChecked calls the listener only when the state actually changes from the default.
            // The texts that match the state are set in onStart in any case.
            switchPasswordRequired.setChecked(isPasswordRequired);

            // Set up write allowed switch.
            Switch switchWriteAllowed = (Switch)dialogView.findViewById(R.id.switch_write_allowed);
            switchWriteAllowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean arg1) {
                    onWriteSwitchStateChanged(cb);
                }
            });
            // The local isWriteAllowed shadows the field. The field sets the checked state, while
            // the repository's upload setting decides whether the switch can be changed. Without a
            // repository the switch is disabled.
            switchWriteAllowed.setChecked(this.isWriteAllowed);
            boolean isWriteAllowed = false;
            McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
            if(repository != null) {
                isWriteAllowed = repository.isSharingUploadAllowed();
            }
            switchWriteAllowed.setEnabled(isWriteAllowed);

            // Set up folder name edit text.
            EditText textFolderName = (EditText)dialogView.findViewById(R.id.edit_folder_name);
            textFolderName.setText(folderName);
            // The Next action on the keyboard hides the keyboard instead of moving focus.
            textFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return foldernameEditTextOnEditorAction(v, actionId, event);
                }
            });

            // Update expiry days/date text.
            updateDaysToExpiryText();
        }
        else if(screenState == ScreenState.EnterPassword) {
            // Prefill the password fields with the encrypted password.
            // Set up password edit text.
            EditText textPassword = (EditText)dialogView.findViewById(R.id.edit_password);
            textPassword.setText(getSharingPassword());

            // Set up re-enter password edit text.
            EditText textPasswordReenter = (EditText)dialogView.findViewById(R.id.edit_password_reenter);
            textPasswordReenter.setText(getSharingPassword());
        }
        else if(screenState == ScreenState.InProgress) {
            // Request folder create once; a recreated dialog keeps waiting for the same request.
            if (!getArguments().getBoolean(ARGUMENT_IS_REQUEST_SENT)) {
                getArguments().putBoolean(ARGUMENT_IS_REQUEST_SENT, true);
                requestFolderCreate();
            }
        }
        else if(screenState == ScreenState.Success) {
            // setup Copy to Clipboard and Share buttons
            Button copyLinkButton = (Button)dialogView.findViewById(R.id.button_copy_link);
            copyLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the folder passed in, or the one fetched from the repository on
                    // completion.
                    UiUtility.INSTANCE.copyLinkToPublicFolder(publishPublicFolder);
                }
            });

            Button shareLinkButton = (Button)dialogView.findViewById(R.id.button_share_link);
            shareLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent;
                    shareIntent = UiUtility.INSTANCE.getIntentForShareLinkToPublicFolder(publishPublicFolder);
                    // If no share intent can be built, the click does nothing. The chosen intent
                    // is started only when the chooser was not cancelled.
                    if (shareIntent != null) {
                        String title = getActivity().getResources().getString(R.string.title_share_link_in);
                        IntentChooserDialog.show(getActivity(), shareIntent, title, new IntentChooserDialog.IntentChooserDialogListener() {
                            @Override
                            public void onIntentChooserResult(Intent intent, boolean isCancelled) {
                                if (!isCancelled) {
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
    /**
     * Encrypts folderPassword and encodes the bytes as Base64 on one line. It returns null when no
     * password is set, or when encryption throws ApplicationLockedException, which is only logged.
     * It prefills the password screen and sets the new folder's sharing password.
     */
    private String getSharingPassword() {
        String encryptedPassword = null;
        if(folderPassword != null){
            // encrypt password
            try {
                encryptedPassword = Base64.encodeToString(EncryptionManager.getInstance().encryptString(folderPassword), Base64.NO_WRAP);
            } catch (ApplicationLockedException e) {
                logger.error("Encryption failed", e.getMessage());
            }
        }
        return encryptedPassword;
    }

    /**
     * Only IME_ACTION_NEXT is handled. Returning true consumes it, so the system's default action
     * for it does not run.
     */
    private boolean foldernameEditTextOnEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        if(actionId == EditorInfo.IME_ACTION_NEXT) {
            // Hide soft keyboard.
            hideSoftKeyboard();
            handled = true;
        }

        return(handled);
    }


    /**
     * Requests create folder event for either a new folder in the public root folder or the existing public folder.
     */
    private void requestFolderCreate() {
        // New folder creation.
        if (publishPublicFolder == null) {
            // New folder path. Publishing stops here with an error text when there is no public
            // documents repository, or when a password is required but getSharingPassword returned
            // null. The return also skips the offline check below.
            McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
            // A password that can't be encrypted (the app is locked) fails the publish as well.
            String sharingPassword = repository != null && isPasswordRequired ? getSharingPassword() : null;
            if (repository == null || isPasswordRequired && sharingPassword == null) {
                logger.error("trying to create new public folder but no public folder repository or sharing password found");
                // Show error.
                ProgressBar progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_bar);
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                TextView textMessage = (TextView)dialogView.findViewById(R.id.text_message);
                textMessage.setText(R.string.error_create_folder_failed);
                textMessage.requestLayout();
                return;
            } else {
                // The folder is created as a child of the repository root, gets its sharing
                // settings before create(), and only then receives the shared documents.
                McmFolder rootFolder = repository.getRootFolder();
                McmFolder newFolder = rootFolder.createChildFolder(folderName);
                if (isPasswordRequired) {
                    newFolder.setSharingPassword(sharingPassword);
                }
                newFolder.setSharingExpiryDate(getFolderExpiryDate());
                newFolder.setSharingUploadAllowed(isWriteAllowed);
                newFolder.create();
                newFolder.createSharedChildDocuments(selectedDocuments);
                logger.info("creating new public folder: " + folderName);
                // The id is stored in the field and in the arguments before the events are
                // published, so onEvent can match the completion even in a recreated instance.
                oldFolderId = newFolder.getId();
                getArguments().putString(ARGUMENT_OLD_FOLDER_ID, oldFolderId);
                // Two events are published: the create request first, then the document sharing
                // for the same folder.
                RequestPublicFolderItemCreateEvent event = new RequestPublicFolderItemCreateEvent(newFolder);
                EventManager.getDefault().publish(event);
                EventManager.getDefault().publish(new ShareDocumentsEvent(newFolder));
            }
        } else {
            // adding documents to existing public folder
            publishPublicFolder.createSharedChildDocuments(selectedDocuments);
            logger.info("adding files to existing public folder: " + publishPublicFolder.getName());
            RequestPublicFolderItemCreateEvent event = new RequestPublicFolderItemCreateEvent(publishPublicFolder);
            EventManager.getDefault().publish(event);
            EventManager.getDefault().publish(new ShareDocumentsEvent(publishPublicFolder));
        }

        // The request has already been published. When offline or without valid credentials, the
        // spinner is replaced by a pending text, and the subscription remains, so a later
        // completion can still switch to the success screen.
        if(!ApplicationManager.getInstance().isNetworkConnected() || !ApplicationManager.getInstance().isCredentialsValid()) {
            // Show pending/error.
            ProgressBar progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_bar);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            TextView textMessage = (TextView)dialogView.findViewById(R.id.text_message);
            textMessage.setText(R.string.create_folder_pending_online);
            textMessage.requestLayout();
        }
    }

    /**
     * Handles the on checked changed event for the password required switch.
     *
     * @param v Switch button that was changed.
     */
    private void onPasswordSwitchStateChanged(View v) {
        updatePasswordText();
    }

    /**
     * Handles the on checked changed event for the write allowed switch.
     *
     * @param v Switch button that was changed.
     */
    private void onWriteSwitchStateChanged(View v) {
        updateWriteText();
    }


    /**
     * Updates the days to expiry text displayed on the dialog based on the days to expiry and language resources.
     */
    private void updateDaysToExpiryText() {
        // Clamping: with a maximum of 30, 0 becomes 1 and 31 becomes 30, so "no expiry" cannot be
        // chosen. With a maximum of zero or less, only negative values are raised to 0, and there
        // is no upper limit.
        int maxDaysToExpiry = getMaxDaysToExpiry();

        if(maxDaysToExpiry <= 0) {
            if(daysToExpiry < 0) {
                daysToExpiry = 0;
            }
        }
        else if(daysToExpiry <= 0) {
            daysToExpiry = 1;
        }
        else if(daysToExpiry > maxDaysToExpiry) {
            daysToExpiry = maxDaysToExpiry;
        }

        String expiryDaysText;
        String expiryDateText;
        // Zero days shows the "no expiry" texts instead of a count and a date.
        if(daysToExpiry == 0) {
            expiryDaysText = getString(R.string.no_expiry_days);
            expiryDateText = getString(R.string.no_expiry_date);
        }
        else {
            // The count picks the plural form and fills the placeholder, for example 1 day against
            // 5 days. The date comes from the same daysToExpiry.
            expiryDaysText = getResources().getQuantityString(R.plurals.plural_day, daysToExpiry, daysToExpiry);
            expiryDateText = DateUtility.formatDate(getFolderExpiryDate());
        }

        TextView textDaysToExpireDetailsDays = (TextView)dialogView.findViewById(R.id.text_expiry_details_days);
        textDaysToExpireDetailsDays.setText(expiryDaysText);

        TextView textDaysToExpireDetailsDate = (TextView)dialogView.findViewById(R.id.text_expiry_details_date);
        textDaysToExpireDetailsDate.setText(expiryDateText);
    }

    /**
     * Updates the password text displayed on the dialog based on the password required state and language resources.
     */
    private void updatePasswordText() {
        // The view lookups may find nothing when this runs on a layout without these views, so it
        // returns early. The button can also be null before the dialog is shown.
        Switch switchPasswordRequired = (Switch)dialogView.findViewById(R.id.switch_password_required);
        TextView textPasswordDetail = (TextView)dialogView.findViewById(R.id.text_password_details);
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (switchPasswordRequired == null || textPasswordDetail == null)
            return;

        // The label follows the flow in handleButtonPositiveOnClick: "Next" leads to the password
        // screen, "Create" goes straight to publishing.
        if(switchPasswordRequired.isChecked()) {
            textPasswordDetail.setText(R.string.create_folder_password_details_on);
            if (button != null) {
                button.setText(R.string.create_folder_button_next);
            }
        }
        else {
            textPasswordDetail.setText(R.string.create_folder_password_details_off);
            if (button != null) {
                button.setText(R.string.create_folder_button_create);
            }
        }

    }

    /**
     * Updates the write allowed text displayed on the dialog based on the write allowed state and language resources.
     */
    private void updateWriteText() {
        // Same guard as in updatePasswordText, for layouts without the write switch.
        Switch switchWriteAllowed = (Switch)dialogView.findViewById(R.id.switch_write_allowed);
        TextView textSwitchDetail = (TextView)dialogView.findViewById(R.id.text_write_details);

        if(switchWriteAllowed == null || textSwitchDetail == null) {
            return;
        }

        if(switchWriteAllowed.isChecked()) {
            textSwitchDetail.setText(R.string.create_folder_write_details_on);
        }
        else {
            textSwitchDetail.setText(R.string.create_folder_write_details_off);
        }
    }

    /**
     * Decrement number of days before folder expires.
     */
    private void decrementDaysToExpiry() {
        // No bounds check here; updateDaysToExpiryText clamps the value right after each step.
        daysToExpiry--;
        updateDaysToExpiryText();
    }

    /**
     * Increment number of days before folder expires.
     */
    private void incrementDaysToExpiry() {
        // Same as decrement: the upper limit is applied by updateDaysToExpiryText.
        daysToExpiry++;
        updateDaysToExpiryText();
    }

    /**
     * Handles the cancel or back action on the dialog.
     */
    private void handleButtonNegativeOnClick() {
        // Always dismisses. From the password screen it reopens Details with the values held in
        // the fields, including any password already stored there. From Details this simply
        // cancels.
        dismiss();
        if(screenState == ScreenState.EnterPassword) {
            show(getActivity(), selectedDocuments, folderName, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword, ScreenState.Details);
        }
    }

    /**
     * Handles the create or next action on the dialog.
     */
    private void handleButtonPositiveOnClick() {
        if(screenState == ScreenState.Details) {
            // Set up folder name edit text.
            EditText textFolderName = (EditText)dialogView.findViewById(R.id.edit_folder_name);
            // The trimmed name is written back into the field, so both the empty check and the
            // duplicate check use it.
            textFolderName.setText(textFolderName.getText().toString().trim());

            // Validate input.
            if (textFolderName.getText().length() == 0) {
                Toast.makeText(getActivity(), R.string.error_folder_name_required_but_not_set, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // check if folder name is already used by some other public folder
                McmRepositoryList repositories = McmRepositoryFactory.getRepositories().getAllByType(McmRepositoryType.PublicDocuments);
                for (McmRepository repository : repositories) {
                    McmFolder root = repository.getRootFolder();
                    if (root != null) {
                        for (McmObject item : root.getChildren()) {
                            if (item.getObjectType() == McmObjectType.Folder) {
                                if (textFolderName.getText().toString().equals(((McmFolder) item).getName())) {
                                    Toast.makeText(getActivity(), R.string.error_folder_name_already_in_use, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // Get entered values.
            folderName = textFolderName.getText().toString();

            // The switches are read only after validation passes, so a rejected name leaves the
            // fields unchanged.
            Switch switchPasswordRequired = (Switch)dialogView.findViewById(R.id.switch_password_required);
            isPasswordRequired = switchPasswordRequired.isChecked();

            Switch switchWriteAllowed = (Switch)dialogView.findViewById(R.id.switch_write_allowed);
            isWriteAllowed = switchWriteAllowed.isChecked();

            // Different final screen based on the state of the password required switch.
            dismiss();
            // With a password, the next screen asks for it; without one, publishing starts at
            // once.
            if(isPasswordRequired) {
                show(getActivity(), selectedDocuments, folderName, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword, ScreenState.EnterPassword);
            }
            else {
                show(getActivity(), selectedDocuments, folderName, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword, ScreenState.InProgress);
            }
        }
        else if(screenState == ScreenState.EnterPassword) {
            // Get entered passwords.
            EditText textPassword = (EditText)dialogView.findViewById(R.id.edit_password);
            EditText textPasswordReenter = (EditText)dialogView.findViewById(R.id.edit_password_reenter);

            // Validate input.
            if (textPassword.getText().toString().length() == 0 || textPasswordReenter.getText().toString().length() == 0) {
                Toast.makeText(getActivity(), R.string.error_password_required_but_not_set, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!textPassword.getText().toString().equals(textPasswordReenter.getText().toString())) {
                Toast.makeText(getActivity(), R.string.error_passwords_do_not_match, Toast.LENGTH_SHORT).show();
                return;
            }
            // The repository's minimum replaces the default of 4, and a value of zero or less
            // disables the length check. For example, with 4, "abc" is rejected and "abcd" passes.
            int minimumPasswordLength = DEFAULT_MIN_PASSWORD_LENGTH;
            McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
            if(repository != null) {
                minimumPasswordLength = repository.getSharingMinPasswordLength();
            }

            if (minimumPasswordLength > 0 && textPassword.getText().toString().length() < minimumPasswordLength) {
                // The minimum length is formatted into the localized message.
                Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.error_password_does_not_meet_min_length), minimumPasswordLength), Toast.LENGTH_SHORT).show();
                return;
            }

            // Get entered values.
            folderPassword = textPassword.getText().toString();

            // Show "in progress".
            dismiss();
            show(getActivity(), selectedDocuments, folderName, daysToExpiry, isPasswordRequired, isWriteAllowed, folderPassword, ScreenState.InProgress);
        }
        else {
            // Any other screen simply closes on the positive action.
            dismiss();
        }
    }

    /**
     * Hide soft keyboard.
     */
    private void hideSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's visibility, so when the keyboard is open, as it
        // is while typing the name, this call hides it.
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private int getMaxDaysToExpiry() {
        // With no public documents repository the default of 120 days applies; otherwise the
        // repository value is used as is, even zero or less.
        int maxDaysToExpiry = DEFAULT_MAX_SHARING_DAYS;
        McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
        if(repository != null) {
            maxDaysToExpiry = repository.getSharingMaxExpirationDays();
        }

        return maxDaysToExpiry;
    }

    /**
     * Implementation of Runnable class for auto incrementing and decrementing days to expiry.
     */
    private class CreatePublicFolderDetailsDialogAutoIncrementer implements Runnable {
        @Override
        public void run() {
            if(isAutoIncrementOn){
                incrementDaysToExpiry();
                repeatUpdateHandler.postDelayed( new CreatePublicFolderDetailsDialogAutoIncrementer(), 50);
            }
            else if(isAutoDecrementOn){
                decrementDaysToExpiry();
                repeatUpdateHandler.postDelayed( new CreatePublicFolderDetailsDialogAutoIncrementer(), 50);
            }
        }
    }
}
