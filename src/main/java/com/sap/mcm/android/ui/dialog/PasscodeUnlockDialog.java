/*
 * Shows a passcode entry screen that unlocks the encryption manager, either as a popup dialog or
 * embedded as a fragment that takes over the host activity's content. show() records the mode in
 * the fragment arguments and hands over a listener. onCreate inflates and wires one content view,
 * which onCreateView or onCreateDialog then hosts depending on the mode. A button click or the
 * keyboard Done action runs the unlock path. That path reports success to the listener, redirects
 * to passcode setup when a correct passcode breaks policy, or updates the failed-attempt counter,
 * wiping user data once the limit is reached.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.PasscodePolicy;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.ImageBrandingManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.ui.activity.PasscodeInitializeActivity;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;

import org.slf4j.Logger;

/**
 * Dialog for Unlocking the application
 */
public class PasscodeUnlockDialog extends BaseDialog implements EventSubscriber {
  private static final Logger logger = LogManager.getLogger(PasscodeUnlockDialog.class);
	/**
	 * Fragment argument key for the display mode; the mode survives recreation through the
	 * arguments, unlike the listener, which is only a plain field.
	 */
	private static final String ARGUMENT_SHOW_AS_DIALOG = "showAsDialog";
	public enum PasscodeResult { PASSCODE_CANCELLED, PASSCODE_OK }
	
  private EditText passcodeEditText;
  private Button unlockButton;
  private View contentView;
  private boolean showAsDialog;
  private PasscodeUnlockListener listener;

  private TextView failedAttemptsTextView;
  /**
   * True when an encryption key exists but the user has no passcode and none is required; the
   * entry field is then hidden and onStart unlocks without input.
   */
  private boolean usingDefaultPassword;

  /**
   * Shows passcode unlock UI on supplied activity
   *
   * @param activity
   */

  public static void show(Activity activity, boolean showAsDialog, PasscodeUnlockListener listener) {
    // In embedded mode the activity's whole content is replaced by a frame layout and the fragment
    // is added into its content_frame, so earlier views of the activity are discarded.
    Bundle argument = new Bundle();
    argument.putBoolean(ARGUMENT_SHOW_AS_DIALOG, showAsDialog);

    PasscodeUnlockDialog dialog = new PasscodeUnlockDialog();
    dialog.setArguments(argument);

    // Set directly on the instance rather than in the arguments, so it is lost if the system
    // recreates the fragment; every use of the listener checks for null.
    dialog.listener = listener;

    String tag = PasscodeUnlockDialog.class.getName();
    if (showAsDialog) {
      dialog.show(activity.getFragmentManager(), tag);
    } else {
      activity.setContentView(R.layout.frame_main_content);

      FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
      transaction.add(R.id.content_frame, dialog, tag);
      transaction.commit();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);

  	showAsDialog = getArguments().getBoolean(ARGUMENT_SHOW_AS_DIALOG);
    contentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_passcode_unlock, null, false);

    passcodeEditText = (EditText)contentView.findViewById(R.id.edit_passcode);
    unlockButton = (Button)contentView.findViewById(R.id.button_unlock);
    failedAttemptsTextView = (TextView)contentView.findViewById(R.id.text_failed_attempts);

    usingDefaultPassword = EncryptionManager.getInstance().isEncryptionKeyInitialized()
      && !SettingsManager.getInstance().isPasscodeRequired()
      && !SettingsManager.getInstance().isPasscodeSet();

    if (usingDefaultPassword) {
      passcodeEditText.setVisibility(View.GONE);
    }

    unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				unlockButtonOnClick(view);
			}
		});

    passcodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return passcodeEditTextOnEditorAction(v, actionId, event);
			}
		});

    // Evaluated at creation, so a stored count that already reaches the limit triggers the wipe
    // before any input is made.
    updateFailedAttemptsUI();

    // Dialog mode gives the view a plain white background with black counter text and hides the
    // app name; embedded mode uses the branded or orientation-specific full-screen image.
    if (showAsDialog) {
    	contentView.setBackgroundColor(Color.WHITE);
    	contentView.findViewById(R.id.text_appname).setVisibility(View.INVISIBLE);

    	failedAttemptsTextView.setTextColor(Color.BLACK);

    	contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
  	  this.setBackgroundImage();
    }

    BrandingManager.getInstance().brandView(contentView);
    // onEvent checks contentView because onDestroy clears it.
    EventManager.getDefault().subscribe(this, EventType.UIUpdateBrandingImage);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  	// Embedded mode returns the prepared view as the fragment's UI; dialog mode defers to
  	// BaseDialog because onCreateDialog places the same view inside an AlertDialog.
  	return (showAsDialog) ? super.onCreateView(inflater, container, savedInstanceState) : contentView;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog;

    if (showAsDialog) {
    	Context context = getActivity();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setView(contentView);

    	AlertDialog builderdialog = builder.create();
    	dialog = builderdialog;

    	initializeDialog(builderdialog, R.string.title_passcode_unlock_dialog);
    } else {
    	dialog = super.onCreateDialog(savedInstanceState);
    }

    return dialog;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Re-chooses the background so the embedded screen switches between the landscape and portrait
    // images after rotation.
    this.setBackgroundImage();
  }

  @Override
  public void onStart() {
  	super.onStart();

    if (usingDefaultPassword) {
      // Unlocks with the generated passcode as soon as the screen starts.
      unlockButton.performClick();
    }

    if (showAsDialog) {
    	this.setSoftInputVisible(true);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Clears the typed passcode whenever the screen is paused so it does not stay in the field.
    passcodeEditText.setText("");
  }

  @Override
  public void onDestroy() {
  	super.onDestroy();

  	// Drops view and listener references; later callbacks such as onEvent and onCancel check for
  	// null.
  	contentView = null;
  	listener = null;
  	passcodeEditText = null;
  	unlockButton = null;
  	failedAttemptsTextView = null;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
  	logger.info("[USER INTERACTION] Dialog cancelled (PasscodeUnlockDialog Dialog)");
  	// Uses the listener set by show(); it is null after onDestroy or when restored by the system.
  	if (listener != null) {
  	  listener.onPasscodeResult(PasscodeUnlockDialog.this, PasscodeResult.PASSCODE_CANCELLED);
  	}
  }

  /**
   * Runs one unlock attempt inside a "Passcode Unlock" performance step; each path below stops the
   * step before leaving.
   */
  private void unlockButtonOnClick(View view) {
	  //start performance step
		PerformanceManager.getInstance().startInteractionStep("Passcode Unlock");
		logger.info("[USER INTERACTION] Passcode Unlock button clicked.");
		
    EncryptionManager encryptionManager = EncryptionManager.getInstance();

    // If password is auto-generated, use it to unlock
    if (!SettingsManager.getInstance().isPasscodeRequired() && !SettingsManager.getInstance().isPasscodeSet()) {
      boolean isPasscodeCorrect = encryptionManager.unlockWithDefaultPasscode();
      if (isPasscodeCorrect) {
        this.onPasscodeSuccessful();
        //stop performance step
      	PerformanceManager.getInstance().stopInteractionStep("Passcode Unlock");	
        return;
      }
    }
    
    Activity activity = getActivity();
    String passcode = passcodeEditText.getText().toString();
    // An empty entry counts as a failed attempt: the counter is incremented here and then
    // re-evaluated, which may trigger the wipe.
    if (StringUtility.isEmpty(passcode)) {
      Alert.show(activity, R.string.error_passcode_not_entered, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					passcodeEditText.setText("");
					passcodeEditText.requestFocus();
				}
			});
      //stop performance step
    	PerformanceManager.getInstance().stopInteractionStep("Passcode Unlock");  
      
      SettingsManager.getInstance().incrementFailedPasscodeAttempts();
      updateFailedAttemptsUI();
    } else {
    	try {
        boolean isPasscodeCorrect = encryptionManager.unlock(passcode);
        if (isPasscodeCorrect) {
        	logger.debug("Passcode is correct");

        	// Check the correct passcode still meets the passcode policy
        	PasscodePolicy passcodeSettings = PasscodePolicy.getPasscodePolicy();
        	// A non-empty message means the correct passcode no longer satisfies the current
        	// policy rules.
        	String errorMessage = passcodeSettings.doesPotentialPasscodePassRules(activity, passcode);
        	if (!StringUtility.isEmpty(errorMessage)) {
        		logger.debug("Passcode does not pass policy - " + errorMessage);
        		
        		// After the alert is acknowledged the user is sent to set a new passcode; the
        		// listener is not told of success on this path.
        		Alert.show(activity, R.string.error_passcode_correct_but_does_not_meet_policy, false, new DialogInterface.OnClickListener() {
         			@Override
         			public void onClick(DialogInterface arg0, int arg1) {
         				redirectToPasscodeInitializeActivity();
         			}
         		});
        	} else {
        		this.onPasscodeSuccessful();
        	}
        } else {
        	logger.debug("Passcode incorrect");
        	 
        	Alert.show(activity, R.string.error_passcode_incorrect, new DialogInterface.OnClickListener() {
          	@Override
						public void onClick(DialogInterface dialog, int which) {
          		passcodeEditText.setText("");
          		passcodeEditText.requestFocus();
          	}
          });
          // Only refreshes the counter display; this method does not increment the count on this
          // path.
          updateFailedAttemptsUI();
        }
    	} catch (Exception e) {
    		// Any exception from unlock or the policy check shows a generic error and leaves the
    		// failed-attempt counter unchanged.
    		Alert.show(activity, R.string.error_passcodes_unlock_unknown_error);
        logger.error("Exception in unlock", e);
      }
    	
    	//stop performance step
    	PerformanceManager.getInstance().stopInteractionStep("Passcode Unlock");    	
      
    }
  }

  /**
   * Leaves this screen after starting passcode setup: a dialog is dismissed, while in embedded
   * mode the host activity is finished because this fragment fills its content.
   */
  private void redirectToPasscodeInitializeActivity() {
  	Activity activity = getActivity();

  	Intent intent = PasscodeInitializeActivity.createIntent(activity);
		startActivity(intent);

		if (showAsDialog) {
			dismiss();
		} else {
			activity.finish();
		}
	}

  /**
   * A limit or count of 0 clears the label. With a limit of 5, a count of 2 shows the formatted
   * counter with 2 and 5, while a count of 5 or more wipes user data and shows an alert whose
   * button stops the application. A negative limit with a non-zero count leaves the label as it
   * was.
   */
  private void updateFailedAttemptsUI() {
    int maxAllowedFailedAttempts = SettingsManager.getInstance().getInt("passcode.failedAttempts.maximum");
    int currentFailedAttempts = SettingsManager.getInstance().getFailedPasscodeAttempts();
    if ((maxAllowedFailedAttempts == 0) || (currentFailedAttempts == 0)) {
      failedAttemptsTextView.setText("");
    } else if (maxAllowedFailedAttempts > 0) {
      if (currentFailedAttempts >= maxAllowedFailedAttempts) {
        ApplicationManager.getInstance().wipeUserData();
        Alert.show(getActivity(), R.string.error_passcodes_exceeded_failed_passcode_attempts, false, new DialogInterface.OnClickListener() {
         	@Override
         	public void onClick(DialogInterface arg0, int arg1) {
         		ApplicationManager.getInstance().stopApplication();
          }
        });
      } else {
        failedAttemptsTextView.setText(getString(R.string.passcode_failed_attempts_counter, currentFailedAttempts, maxAllowedFailedAttempts));
      }
    }
  }

  private boolean passcodeEditTextOnEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean result;
    // Done triggers the same click path as the button and returns true to consume the action;
    // other actions return false and get default handling.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      unlockButton.performClick();
      result = true;
    } else {
    	result = false;
    }

    return result;
  }

  /**
   * Only dialog mode dismisses itself; in embedded mode removing the screen is left to the
   * listener.
   */
  private void onPasscodeSuccessful() {
    if (listener != null) {
      listener.onPasscodeResult(PasscodeUnlockDialog.this, PasscodeResult.PASSCODE_OK);
    }

    if (showAsDialog) {
    	dismiss();
    }
	}
  
  /**
   * A branding image named lockscreen wins when the fragment is attached to an activity. Otherwise
   * embedded mode picks the landscape or portrait resource, and dialog mode keeps its existing
   * background, the white set in onCreate.
   */
  private void setBackgroundImage() {
  	Drawable passcodeImage = null;

    if (getActivity() != null && getActivity().getApplicationContext() != null) {
    	passcodeImage = ImageBrandingManager.getInstance().getBackgroundImage("lockscreen");
    }
    
  	if (passcodeImage != null) {
    	contentView.setBackground(passcodeImage);
    } else if (!showAsDialog) {
    	if (UiUtility.INSTANCE.isLandscape()) {
    		contentView.setBackgroundResource(R.drawable.bg_passcode_landscape);
    	} else {
    		contentView.setBackgroundResource(R.drawable.bg_passcode_portrait);
    	}
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onEvent(Event event) {
      EventType eventType = event.getEventType();
      if (eventType == EventType.UIUpdateBrandingImage && contentView != null) {
      	this.setBackgroundImage();
      }
  }
  
  /**
   * Receives PASSCODE_OK after a successful unlock and PASSCODE_CANCELLED when the dialog is
   * cancelled.
   */
  public interface PasscodeUnlockListener {
  	public void onPasscodeResult(PasscodeUnlockDialog dialog, PasscodeResult result);
  }
}
