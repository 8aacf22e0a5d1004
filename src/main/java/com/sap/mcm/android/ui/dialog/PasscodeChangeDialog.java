/*
 * Presents a screen for choosing a new passcode, either as a dialog or as the whole content of the
 * calling activity, depending on the flag passed to show. The view is inflated once in onCreate
 * and then handed either to onCreateView (full-screen) or to an AlertDialog built in
 * onCreateDialog. Tapping the set button, or pressing Done in the confirmation field, runs
 * setPasscode. It checks the entries for emptiness, equality and the passcode policy, then either
 * creates the encryption key from the passcode or, when a key already exists, unlocks it if needed
 * and saves it under the new passcode. The caller learns the outcome through
 * PasscodeChangeListener: PASSCODE_OK after success or skip, PASSCODE_CANCELLED after a cancel.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.PasscodePolicy;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.ui.activity.PasscodeUnlockActivity;
import com.sap.mcm.android.ui.activity.actions.SupportLogsActionListener;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;

import org.slf4j.Logger;

public class PasscodeChangeDialog extends BaseDialog {

    /**
     * Outcome passed to the listener. There is no failure value, because failed attempts keep the
     * screen open and report nothing.
     */
    public enum PasscodeResult {
        PASSCODE_CANCELLED,
        PASSCODE_OK
    }

    /**
     * Receives the dialog instance together with the result, so the caller can tell which instance
     * finished.
     */
    public interface PasscodeChangeListener {
        void onPasscodeResult(PasscodeChangeDialog dialog, PasscodeResult result);
    }

    /**
     * Argument key; the flag travels in the arguments so onCreate can read it back.
     */
    private static final String ARGUMENT_SHOW_AS_DIALOG = "showAsDialog";

    private boolean showAsDialog = false;
    /**
     * Assigned only by show and may be null.
     */
    private PasscodeChangeListener listener;

    private View contentView;
    private EditText passcodeEditText;
    private EditText passcodeReEnterEditText;
    private Button setPasscodeButton;
    private Button skipSetPasscodeButton;
    private ImageView supportLogsContextualActionsImageView;

    private static final Logger logger = LogManager.getLogger(PasscodeChangeDialog.class);

    /**
     * The listener is stored only in the field, not in the arguments, so an instance recreated by
     * the fragment manager has none. onCancel and the result paths skip the call when it is null.
     */
    public static void show(Activity activity, boolean showAsDialog, PasscodeChangeListener listener) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_SHOW_AS_DIALOG, showAsDialog);

        PasscodeChangeDialog passcodeDialog = new PasscodeChangeDialog();
        passcodeDialog.setArguments(args);
        passcodeDialog.listener = listener;
        String tag = PasscodeChangeDialog.class.getName();
        // Dialog mode lets the fragment manager show the fragment as a dialog. Full-screen mode
        // first replaces the activity's layout so that R.id.content_frame exists, then adds the
        // fragment into it.
        if (showAsDialog) {
            passcodeDialog.show(activity.getFragmentManager(), tag);
        } else {
            //noinspection ConstantConditions
            activity.setContentView(R.layout.frame_main_content);
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, passcodeDialog, tag);
            // The commit is asynchronous, so onCreate runs later rather than before show returns.
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before inflating, because the flag decides button visibility, styling and which
        // view path is used; show always sets the arguments this line depends on.
        showAsDialog = getArguments().getBoolean(ARGUMENT_SHOW_AS_DIALOG);

        // The view is built here, before onCreateView and onCreateDialog, so whichever of them
        // runs can use the same instance.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_passcode_initialize, null, false);
        //noinspection ConstantConditions
        supportLogsContextualActionsImageView = (ImageView) contentView.findViewById(R.id.passcode_support_logs_contextual_actions);
        passcodeEditText = (EditText) contentView.findViewById(R.id.edit_passcode);
        passcodeReEnterEditText = (EditText) contentView.findViewById(R.id.edit_passcode_reenter);
        setPasscodeButton = (Button) contentView.findViewById(R.id.button_set_passcode);
        skipSetPasscodeButton = (Button) contentView.findViewById(R.id.button_skip_set_passcode);

        // Skipping is offered only in full-screen mode, and only when no passcode is required and
        // no encryption key exists yet; in every other case the skip button and support icon are
        // hidden.
        if (!SettingsManager.getInstance().isPasscodeRequired()
                && !EncryptionManager.getInstance().isEncryptionKeyInitialized()
                && !showAsDialog) {
            skipSetPasscodeButton.setVisibility(View.VISIBLE);
            supportLogsContextualActionsImageView.setVisibility(View.VISIBLE);
        } else {
            skipSetPasscodeButton.setVisibility(View.GONE);
            supportLogsContextualActionsImageView.setVisibility(View.GONE);

        }
        supportLogsContextualActionsImageView.setOnClickListener(new SupportLogsActionListener());

        View supportLogsContextualActionsFrameLayout = contentView.findViewById(R.id.frame_passcode_support_logs_contextual_actions);
        // The frame around the icon gets the same listener, so a tap anywhere in that area opens
        // the support logs actions.
        supportLogsContextualActionsFrameLayout.setOnClickListener(new SupportLogsActionListener());


        setPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIInteractionLogger.INSTANCE.info(logger, "User clicked '" + getString(R.string.button_set_passcode) + "'");
                setPasscode(view);
            }
        });
        skipSetPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIInteractionLogger.INSTANCE.info(logger, "User clicked '" + getString(R.string.button_skip_set_passcode) + "' passcode");
                handleSkipSetPasscode();
            }
        });

        // Pressing Done in the confirmation field acts like tapping the set button.
        passcodeReEnterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return passcodeReEnterEditTextOnEditorAction(v, actionId, event);
            }
        });

        // An encryption key exists and a passcode is required but has not been set, so the user is
        // alerted before entering one.
        if (EncryptionManager.getInstance().isEncryptionKeyInitialized()
                && SettingsManager.getInstance().isPasscodeRequired()
                && !SettingsManager.getInstance().isPasscodeSet()) {
            Alert.show(getActivity(), R.string.passcode_required_but_not_set);
        }

        // In dialog mode the view is shown wrap-sized on white with the app name hidden; in
        // full-screen mode it gets the orientation-dependent background.
        if (showAsDialog) {
            //noinspection ConstantConditions
            contentView.setBackgroundColor(Color.WHITE);
            contentView.findViewById(R.id.text_appname).setVisibility(View.INVISIBLE);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            updateBackgroundImage();
        }

        BrandingManager.getInstance().brandView(contentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // In dialog mode the view already belongs to the AlertDialog from onCreateDialog, and an
        // Android view can have only one parent, so only full-screen mode returns it here.
        return showAsDialog ? super.onCreateView(inflater, container, savedInstanceState)
                : contentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-screen mode keeps the base behavior unchanged; only dialog mode wraps the prepared
        // view in an AlertDialog.
        if (!showAsDialog) {
            return super.onCreateDialog(savedInstanceState);
        }

        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);

        AlertDialog alertDialog = builder.create();
        initializeDialog(alertDialog, R.string.title_passcode_change_dialog);
        return alertDialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Swaps between the portrait and landscape drawables; it has no effect in dialog mode.
        updateBackgroundImage();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (showAsDialog) {
            setSoftInputVisible(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view references when the fragment is destroyed; a new onCreate builds them
        // again.
        contentView = null;
        passcodeEditText = null;
        passcodeReEnterEditText = null;
        setPasscodeButton = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        logger.info("[USER INTERACTION] Dialog cancelled (PasscodeChange Dialog)");
        // Reports cancellation, for example when the dialog is closed with the back key.
        notifyListener(PasscodeResult.PASSCODE_CANCELLED);
    }

    private void notifyListener(PasscodeResult result) {
        if (listener != null) {
            listener.onPasscodeResult(this, result);
        }
    }

    private void setPasscode(View view) {
        final Activity activity = getActivity();
        final EncryptionManager encryptionManager = EncryptionManager.getInstance();

        String enteredPasscode = passcodeEditText.getText().toString();
        String enteredPasscodeConfirmation = passcodeReEnterEditText.getText().toString();

        // Check for Specification Compliance against Passcode Generation Rules
        if (StringUtility.isEmpty(enteredPasscode)) {
            // An empty first entry is reported without checking the confirmation, and only the
            // first field is cleared.
            Alert.show(activity, R.string.error_passcode_not_entered);
            passcodeEditText.setText("");
            passcodeEditText.requestFocus();
        } else if (!enteredPasscode.equals(enteredPasscodeConfirmation)) {

            // Mismatched entries, such as "1234" and "1243", show an alert whose button clears
            // both fields and refocuses the first.
            logger.debug("Passcodes do not match");
            Alert.show(activity, R.string.error_passcodes_do_not_match,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearAndSetFocus();
                        }
                    });
        } else {
            PasscodePolicy passcodePolicy = PasscodePolicy.getPasscodePolicy();

            // The policy returns a failure reason as text. A null or empty reason means the
            // passcode passes; otherwise that text becomes the alert message.
            String passcodePolicyFailureReason = passcodePolicy.doesPotentialPasscodePassRules(
                    activity, enteredPasscode);

            if (!StringUtility.isEmpty(passcodePolicyFailureReason)) {
                logger.debug("Passcode does not pass policy - " + passcodePolicyFailureReason);
                Alert.show(activity, passcodePolicyFailureReason,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearAndSetFocus();
                            }
                        });
            } else {
                // Any exception below is only logged: the listener is not called and the screen
                // stays open.
                try {
                    // No encryption key yet: create it from the entered passcode
                    if (!EncryptionManager.getInstance().isEncryptionKeyInitialized()) {
                        // First-time path: no unlock is needed because there is no key yet.
                        encryptionManager.initializeEncryptionKey(enteredPasscode);

                    } else {

                        // An existing key that is locked must first be unlocked with the default
                        // passcode before it can be saved under the new one.
                        if (EncryptionManager.getInstance().isLocked()) {
                            boolean isUnlocked = EncryptionManager.getInstance().unlockWithDefaultPasscode();
                            if (!isUnlocked) {
                                // If that unlock fails, the alert's button opens
                                // PasscodeUnlockActivity and then closes this screen, either by
                                // dismissing the dialog or by finishing the activity, depending on
                                // the mode.
                                Alert.show(activity, R.string.error_passcodes_set_timeout_error, false,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    Intent unlockIntent = PasscodeUnlockActivity.createIntent(getActivity(), false);
                                                    startActivity(unlockIntent);
                                                    if (showAsDialog) {
                                                        dismiss();
                                                    } else {
                                                        //noinspection ConstantConditions
                                                        getActivity().finish();
                                                    }

                                                } catch (Exception e) {
                                                    logger.error("Exception in show lock screen", e);
                                                }

                                            }
                                        });

                                // Returning here skips the save and the success notification, so
                                // the listener hears nothing on this path.
                                return;
                            }
                        }

                        // This is the case of an initialized passcode where a change to the
                        // passcode is being made.
                        encryptionManager.saveEncryptionKey(enteredPasscode);
                    }

                    // Reached after either the first-time initialization or the save of the
                    // changed key.
                    logger.info("Passcode initialized successfully.");

                    // Notify listener - success
                    notifyListener(PasscodeResult.PASSCODE_OK);

                    // Only dialog mode dismisses itself; full-screen mode leaves the screen in
                    // place after notifying the listener.
                    if (showAsDialog) {
                        dismiss();
                    }
                } catch (Exception e) {
                    logger.error("Exception in unlock", e);
                }
            }
        }
    }

    /**
     * Used by the mismatch and policy alerts so the user re-enters both values, starting from the
     * first field.
     */
    private void clearAndSetFocus() {
        passcodeEditText.setText("");
        passcodeReEnterEditText.setText("");
        passcodeEditText.requestFocus();
    }


    private boolean passcodeReEnterEditTextOnEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean didExecute = false;
        // Only the Done action is consumed and returns true; other editor actions return false and
        // keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            setPasscodeButton.performClick();
            didExecute = true;
        }

        return didExecute;
    }

    private void updateBackgroundImage() {
        // Dialog mode keeps the white background set in onCreate, so nothing changes there.
        if (!showAsDialog) {
            if (UiUtility.INSTANCE.isLandscape()) {
                contentView.setBackgroundResource(R.drawable.bg_passcode_landscape);
            } else {
                contentView.setBackgroundResource(R.drawable.bg_passcode_portrait);
            }
        }
    }

    // Get the security key using default passcode encryption.
    private void handleSkipSetPasscode() {
        // default passcode
        EncryptionManager.getInstance().initializeEncryptionKeyWithDefaultPasscode();
        // The skip button is visible only in full-screen mode, so no dismiss follows; the listener
        // receives PASSCODE_OK, just as after a chosen passcode.
        notifyListener(PasscodeResult.PASSCODE_OK);
    }
}
