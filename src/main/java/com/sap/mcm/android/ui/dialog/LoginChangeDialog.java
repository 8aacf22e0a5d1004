/*
 * Shows a login form either as a modal dialog or embedded as the activity's whole content. It
 * authenticates against a server by user name and password, by client certificate or by OAuth. A
 * login click checks the server URL and then either asks loginController to discover the server's
 * authorization modes, which answers through initializationSuccess or initializationFailure, or
 * goes straight to startLoginAction. Authentication runs through RepositoryManager, or for OAuth
 * through OAuthLoginActivity and onActivityResult, and reports back in onAuthenticateResponse,
 * which notifies the LoginChangeListener on success. The server value can also come from settings,
 * SAPITProviderUtil, a launch URI, settings events or AfariaAsyncTask. displayProgress keeps one
 * busy state for every path, and isNull lets late callbacks return once onDestroy has released the
 * views.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.AfariaAsyncTask;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.DataFromAfaria;
import com.sap.mcm.android.app.IAfariaSettingsFetcheristener;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.security.SecurityUtility;
import com.sap.mcm.android.security.oauth.IOAuthHandler;
import com.sap.mcm.android.security.oauth.OAuthAuthorizationProfile;
import com.sap.mcm.android.storageprovider.StorageProviderNotificationsFactory;
import com.sap.mcm.android.sync.AuthenticateResult;
import com.sap.mcm.android.sync.IAuthenticateHandler;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.RepositoryManager.AuthenticationRequestType;
import com.sap.mcm.android.ui.activity.DynamicReset;
import com.sap.mcm.android.ui.activity.OAuthLoginActivity;
import com.sap.mcm.android.ui.activity.actions.SupportLogsActionListener;
import com.sap.mcm.android.uri.IURIHandler;
import com.sap.mcm.android.uri.IURIHandlerListener;
import com.sap.mcm.android.uri.URIHandlerFactory;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.SAPITProviderUtil;
import com.sap.mcm.android.util.StringUtility;
import com.sap.mcm.android.util.UiUtility;
import com.sybase.afaria.SeedDataAPI;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

/**
 * Login change dialog - used for changing the different user credentials, or for login in
 * case not currently connected to a User ID and Server
 *
 */

public class LoginChangeDialog extends BaseDialog implements IAuthenticateHandler, EventSubscriber, IAfariaSettingsFetcheristener, IOAuthHandler,IURIHandlerListener, LoginController.ILoginControllerListener {

	private static final Logger logger = LogManager.getLogger(LoginChangeDialog.class);

	/**
	 * Events handled in onEvent. The same array is passed to every subscribe call (onCreate,
	 * onStart, onResume) and every unsubscribe call (onPause, dismiss), so both sides match.
	 */
	private static final EventType[] SUBSCRIBED_EVENTS = { EventType.SettingChanged, EventType.ApplicationStateChanged };

	/**
	 * Keys of the arguments Bundle that show writes and onCreate reads back. The fragment
	 * framework keeps that Bundle when the fragment is re-created.
	 */
	private static final String ARGUMENT_SHOW_AS_DIALOG = "showAsDialog";
	
	private static final String ARGUMENT_TRIGGER_AUTO_RELOGIN = "triggerAutoRelogin";
	
	private static final String ARGUMENT_AUTHENTICATION_REQUEST_TYPE = "authenticationRequestType";	
	
	private static final String ARGUMENT_BUTTON_TEXT_ID = "buttonTextId";
	
	private static final String ARGUMEN_INTENT_URI = "uriFromIntent";
	
	/**
	 * Package name probed in onCreate. When it is installed and the form is embedded, server
	 * values are fetched through AfariaAsyncTask and the launch URI is not used.
	 */
	private static final String AFARIA_PACKAGE_NAME = "com.Android.Afaria";

	/**
	 * Request code passed to startActivityForResult in startOAuthActivity. onActivityResult acts
	 * only on this code.
	 */
	private static final int REQUEST_CODE_GET_ACCESS_TOKEN = 1;
	
	/**
	 * Inflated once in onCreate, before either view callback runs. onCreateDialog wraps it in an
	 * AlertDialog in dialog mode, and onCreateView returns it directly in embedded mode.
	 */
	private View contentView;

	private EditText serverEditText;

	private EditText usernameEditText;

	private EditText passwordEditText;

	private EditText certificateEditText;

	private Button loginButton;

	private Button cancelButton;

	private View busyView;

	private ProgressBar progressBar;

	private RadioButton loginWithCertificateCheckBox;

	private RadioButton loginWithUserNameAndPasswordCheckBox;	
	
	private RadioButton loginWithOAuthCheckBox;
	
	private LinearLayout loginArea;
	
	private LinearLayout usernamePasswordLayout;
	
	/**
	 * Replaced by the controller's profile in initializationSuccess and filled from fetched data
	 * in notifyTaskCompletion. Its display name becomes the OAuth radio button label.
	 */
	private OAuthAuthorizationProfile oAuthProfile = new OAuthAuthorizationProfile();

	private LoginController loginController = new LoginController();

	private LoginChangeListener listener;

	private LoginWithCertificateCheckBoxListener loginWithCertificateCheckBoxListener = new LoginWithCertificateCheckBoxListener();

	private LoginWithOAuthCheckBoxListener loginWithOAuthCheckBoxListener = new LoginWithOAuthCheckBoxListener();

	private LoginWithUserNameAndPasswordCheckBoxListener loginWithUserNameAndPasswordCheckBoxListener = new LoginWithUserNameAndPasswordCheckBoxListener();

	/**
	 * Filled in onCreate from the repository, or by the showCertificateDialog success callback,
	 * then passed with privateKey to authenticateWithCertificate.
	 */
	private X509Certificate certificate;

	private PrivateKey privateKey;

	private File certificateFile;

	private boolean showAsDialog;
	
	/**
	 * When true, initializationSuccess starts the OAuth activity at once, whatever other modes the
	 * server reports.
	 */
	private Boolean triggerAutoLogin;

	private AuthenticationRequestType authenticationRequestType;
	
	private int buttonTextId;
	
	private Uri uriFromIntent;
	
	/**
	 * Result of the last fetch from AfariaAsyncTask. login() uses it to skip server discovery, and
	 * the user name and password screen uses it to prefill the user name.
	 */
	private DataFromAfaria dataFromAfaria;
	
	/**
	 * Attached to the user name and password fields, so every keystroke re-evaluates the login
	 * button. resetLoginDetailsUIToDefault detaches it while it clears the password.
	 */
	private final TextWatcher loginButtonTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			enableOrDisableLogin();

		}
	};

	/**
	 * Shows the Login Change Dialog
	 * 
	 * @param activity
	 *            - the activity that creates the dialog
	 * @param showAsDialog
	 * 			  - to indicate if this dialog to be shown as dialog of activity
	 * @param authenticationRequestType
	 * 			  - the type of authentication request to be performed
	 * @param buttonTextId
	 * 			  - resource id of button text to be set on the dialog (login or change user)
	 * @param listener
	 *            - login change listener
	 * @param uriFromIntent
	 * 			  - the uri which was sent to the application
	 * @param triggerAutoLogin
	 * 			  - to indicate if the OAuth login should be started automatically
	 */
	public static void show(Activity activity, boolean showAsDialog,AuthenticationRequestType authenticationRequestType,int buttonTextId, LoginChangeListener listener,Uri uriFromIntent, boolean triggerAutoLogin) {
	    // Add parameters
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_SHOW_AS_DIALOG, showAsDialog);
        arguments.putBoolean(ARGUMENT_TRIGGER_AUTO_RELOGIN, triggerAutoLogin);
        // The request type is stored as its string form and rebuilt with valueOf in onCreate, so
        // that string must equal the enum constant's name.
        arguments.putString(ARGUMENT_AUTHENTICATION_REQUEST_TYPE, authenticationRequestType.toString());
        arguments.putInt(ARGUMENT_BUTTON_TEXT_ID, buttonTextId);
        arguments.putParcelable(ARGUMEN_INTENT_URI, uriFromIntent);
        
        LoginChangeDialog fragment = new LoginChangeDialog();
        fragment.setArguments(arguments);
        // The listener is kept only in this field, not in the arguments Bundle; onCancel and
        // onAuthenticateResponse skip it when it is null.
        fragment.listener = listener;

        String tag = LoginChangeDialog.class.getName();
        
        // Embedded mode replaces the activity's content with frame_main_content and adds the
        // fragment into content_frame, so the form fills the screen.
        if(showAsDialog)
        {
    		// Show the fragment
    		fragment.show(activity.getFragmentManager(), tag);
        }
        else
        {
        	activity.setContentView(R.layout.frame_main_content);
        	FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, tag);
            ft.commit();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);		
		showAsDialog = getArguments().getBoolean(ARGUMENT_SHOW_AS_DIALOG);
		DynamicReset resetManager = DynamicReset.getInstance();
		// The logged-in flag given to DynamicReset is the showAsDialog argument itself: dialog
		// mode counts as logged in, embedded mode as not.
		resetManager.setUserLoggedIn(showAsDialog);
		triggerAutoLogin = getArguments().getBoolean(ARGUMENT_TRIGGER_AUTO_RELOGIN);
		authenticationRequestType = AuthenticationRequestType.valueOf(getArguments().getString(ARGUMENT_AUTHENTICATION_REQUEST_TYPE));
		buttonTextId = getArguments().getInt(ARGUMENT_BUTTON_TEXT_ID);
		uriFromIntent = getArguments().getParcelable(ARGUMEN_INTENT_URI);
		
		// Inflated without a parent because the view is later handed either to the AlertDialog
		// builder or returned from onCreateView.
		contentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_login, null, false);

		progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
		usernameEditText = (EditText) contentView.findViewById(R.id.edit_username);
		passwordEditText = (EditText) contentView.findViewById(R.id.edit_password);
		certificateEditText = (EditText) contentView.findViewById(R.id.edit_certificate);
		loginWithCertificateCheckBox = (RadioButton) contentView.findViewById(R.id.check_login_with_certificate);
		loginWithUserNameAndPasswordCheckBox = (RadioButton) contentView.findViewById(R.id.check_login_with_username_password);
		usernamePasswordLayout = (LinearLayout) contentView.findViewById(R.id.layout_username_password);
		loginWithOAuthCheckBox = (RadioButton) contentView.findViewById(R.id.check_login_with_oauth);
		loginArea = (LinearLayout) contentView.findViewById(R.id.login_area);
		serverEditText = (EditText) contentView.findViewById(R.id.edit_server);
		loginButton = (Button) contentView.findViewById(R.id.button_login);
		cancelButton = (Button) contentView.findViewById(R.id.button_cancel);		
		busyView = contentView.findViewById(R.id.busy_view);
		
		SettingsManager settings = SettingsManager.getInstance();
		
		// Provider values are applied first. The stored ServerURL setting below can overwrite the
		// server text they set.
		setValuesFromConnectionProvider();
		
		try {
			
			// With an authenticated session the stored user name is shown. Otherwise the
			// support-logs action is made visible and wired on both the icon and its frame.
			if(RepositoryManager.getInstance().isAuthenticated())
				usernameEditText.setText(RepositoryManager.getInstance().getUserName());
			else
			{
				ImageView supportLogsContextualActionsImageView = (ImageView) contentView.findViewById(R.id.login_support_logs_contextual_actions);
				supportLogsContextualActionsImageView.setOnClickListener(new SupportLogsActionListener());
					
				View supportLogsContextualActionsFrameLayout = contentView.findViewById(R.id.frame_login_support_logs_contextual_actions);
				supportLogsContextualActionsFrameLayout.setVisibility(View.VISIBLE);
				supportLogsContextualActionsFrameLayout.setOnClickListener(new SupportLogsActionListener());
			}
			
			if (settings.settingExists("Password"))
				passwordEditText.setText(settings.getEncryptedString("Password"));				

			if (settings.settingExists("ServerURL"))
				serverEditText.setText(loginController.trimFullServerUrl(SettingsManager.getInstance().getString("ServerURL")));
		} catch (ApplicationLockedException ale) {
			// A locked application skips the stored name, password and server, but the server
			// still falls back to server.default below.
			logger.error("Unable to retrieve username or password.", ale);
		}
		// Example: with no provider host and no ServerURL setting the field is still empty here,
		// so the server.default setting is shown.
		if (serverEditText.getText().length() == 0)
			serverEditText.setText(SettingsManager.getInstance().getString("server.default"));

		// Make the certificate field read-only

		certificateEditText.setKeyListener(null);

		boolean isUsingCertificate = RepositoryManager.getInstance().isUsingCertificate();
		loginWithCertificateCheckBox.setChecked(isUsingCertificate);
		// Called directly with the user-action flag false, and before the check box listeners are
		// attached, so the certificate field's visibility is set without opening the certificate
		// picker.
		loginWithCertificateCheckBoxOnCheckedChanged(null, isUsingCertificate, false);

		if (isUsingCertificate) {
			certificate = RepositoryManager.getInstance().getCertificate();
			if (certificate != null)
				certificateEditText.setText(SecurityUtility.getCommonName(certificate.getSubjectDN()));
		}

		boolean usingOAuth = RepositoryManager.getInstance().isUsingOAuth();
		// In dialog mode the OAuth option appears, preselected, only when the repository already
		// uses OAuth. In embedded mode it appears when the current profile is valid. Otherwise it
		// keeps the visibility from the layout.
		if (showAsDialog && usingOAuth ) {
			loginWithOAuthCheckBox.setVisibility(View.VISIBLE);
			loginWithOAuthCheckBox.setChecked(usingOAuth);
		}
		else if (!showAsDialog ) {
			if(oAuthProfile.isValid()) {
				loginWithOAuthCheckBox.setVisibility(View.VISIBLE);
			}
		}
		
		updateLoginButtonText(buttonTextId);
		
		serverEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				return serverEditTextOnEditorAction(v, actionId, event);
			}
		});				

		// Text listeners are added only after the fields are prefilled, so those setText calls
		// neither re-enable the button nor collapse the login area.
		addListenersForUserNameAndPasswordFields();			
		serverEditText.addTextChangedListener(new ServerEditTextListener());
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				login();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				cancelLogin();
			}
		});

		certificateEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showCertificateDialog();
			}
		});

		// Starts idle: progress and Cancel are hidden, Login is shown and every input is enabled.
		displayProgress(false);
		enableOrDisableLogin();
		
		// Dialog mode disables the server field here, but any later displayProgress(false) sets it
		// enabled again.
		if(showAsDialog) {
			contentView.setBackgroundColor(Color.WHITE);
			contentView.findViewById(R.id.textView2).setVisibility(View.GONE);
			contentView.findViewById(R.id.edit_server).setEnabled(false);
			contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else {
			updateBackgroundImage();
		}
		
		// Only one source runs: the fetch when the package is installed and the form is embedded,
		// the launch URI otherwise.
		boolean isAfariaInstalled = isPackageInstalled(AFARIA_PACKAGE_NAME,getActivity());
		if(isAfariaInstalled && !showAsDialog) {
			setValuesFromAfariaServer();
		} 
		else {
			initializeUIFromConfigureURL(uriFromIntent);
		}
		
		// Attached last, so none of the setChecked calls made above run the mode handlers.
		addListenersToCheckBoxes();
		initializeOAuthCheckBoxLabel(this.oAuthProfile.oauthProvideDisplayName);
		
		BrandingManager.getInstance().brandView(contentView);
	}

	private void addListenersToCheckBoxes() {

		loginWithCertificateCheckBox.setOnCheckedChangeListener(loginWithCertificateCheckBoxListener);
		loginWithOAuthCheckBox.setOnCheckedChangeListener(loginWithOAuthCheckBoxListener);
		loginWithUserNameAndPasswordCheckBox.setOnCheckedChangeListener(loginWithUserNameAndPasswordCheckBoxListener);
		
	}
	
	/**
	 * Used by resetLoginDetailsUIToDefault, so that unchecking all options doesn't run handlers
	 * that hide fields, clear the password or open the certificate picker.
	 */
	private void removeListenersToCheckBoxes() {

		loginWithCertificateCheckBox.setOnCheckedChangeListener(null);
		loginWithOAuthCheckBox.setOnCheckedChangeListener(null);
		loginWithUserNameAndPasswordCheckBox.setOnCheckedChangeListener(null);
		
	}
	
	private void addListenersForUserNameAndPasswordFields() {

		usernameEditText.addTextChangedListener(loginButtonTextWatcher);
		passwordEditText.addTextChangedListener(loginButtonTextWatcher);
		
	}
	

	private void removeListenersForUserNameAndPasswordFields() {

		usernameEditText.removeTextChangedListener(loginButtonTextWatcher);
		passwordEditText.removeTextChangedListener(loginButtonTextWatcher);
		
	}
	
	/**
	 * Passes the launch URI to a handler from URIHandlerFactory, and success comes back through
	 * onURIHandlerSuccess. A null URI, or no handler for it, leaves the form unchanged.
	 */
	private void initializeUIFromConfigureURL(Uri uri) {
		
		if(uri!=null) {		
			IURIHandler uriHandler = URIHandlerFactory.getURIHandler(uri, getActivity(),this);
			if (uriHandler != null)
				uriHandler.executeAction(uri);
		}
	}
	
	/**
	 * Applies ConnectionSettingProvider values only when that class is on the class path. Each
	 * value is applied only when it is non-null, so missing values keep the layout defaults.
	 */
	private void setValuesFromConnectionProvider() {
		
		if(SAPITProviderUtil.ConnectionSettingProvider.isInClassPath()) {
			
			if(SAPITProviderUtil.ConnectionSettingProvider.getHostName()!=null) {
				serverEditText.setText(SAPITProviderUtil.ConnectionSettingProvider.getHostName());
			}	
			
			if(SAPITProviderUtil.ConnectionSettingProvider.getUserTextHint()!=null) {
				usernameEditText.setHint(SAPITProviderUtil.ConnectionSettingProvider.getUserTextHint());
			}
			
			if(SAPITProviderUtil.ConnectionSettingProvider.getPasswordTextHint()!=null) {
				passwordEditText.setHint(SAPITProviderUtil.ConnectionSettingProvider.getPasswordTextHint());
			}
		}
		
	}
	/**
	 * Embedded mode returns the view built in onCreate. Dialog mode returns the base result, and
	 * the form is shown through the dialog built in onCreateDialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;

		if (showAsDialog) {
			displayProgress(false);
			view = super.onCreateView(inflater, container, savedInstanceState);
		}
		else {
			view = contentView;
		}
		
		return view;
	}

	/**
	 * In dialog mode the dialog wraps the shared contentView, and initializeDialog sets its title.
	 * Embedded mode keeps the base dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
			
		Dialog dialog;
		
		if(showAsDialog)
		{	
			final Context context = getActivity();
			
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setView(contentView);
					
			// Create the AlertDialog object and return it
			dialog = builder.create();
			
			initializeDialog((AlertDialog)dialog, R.string.title_login_change_dialog);	
		} else {
			dialog = super.onCreateDialog(savedInstanceState);
		}
	
		return dialog;
		
	}

	@Override
	public void onResume() {

		// Subscribes again because onPause unsubscribes, so settings and state events resume after
		// the fragment comes back.
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		updateBackgroundImage();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
		
		if (showAsDialog) {
			
			setSoftInputVisible(true);
		} 
	}

	/**
	 * Clearing the views makes isNull return true, so displayProgress and onAuthenticateResponse
	 * return early when an async callback arrives after destruction.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		contentView = null;
		usernameEditText = null;
		passwordEditText = null;
		certificateEditText = null;
		loginWithCertificateCheckBox = null;
		serverEditText = null;
		loginButton = null;	
		cancelButton = null;
		progressBar = null;
		busyView = null;
		listener = null;
		certificate = null;
		privateKey = null;
		certificateFile = null;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		
		logger.info("[USER INTERACTION] Dialog cancelled (Login Change Dialog)");
		
		// Notify the listener of the result
		if (listener != null)
			listener.onLoginResult(this, LoginChangeResult.LOGIN_CANCELLED);
	}

	/**
	 * Once the views are released the response is ignored. Otherwise progress is hidden and
	 * cancelling re-allowed first for every result. On success, progress is
	 * shown again and Cancel hidden, so the form stays busy while the listener takes over.
	 */
	public void onAuthenticateResponse(AuthenticateResult result) {

		Activity activity = getActivity();

		if (isNull())
			return;

		displayProgress(false);

		setCancelable(true);
		
		logger.info("Received Authentication Response:"+result);

		if (result == AuthenticateResult.Success) {

			displayProgress(true);			
			cancelButton.setVisibility(View.GONE);
			// Delete out old certificate file if needed
			if (loginWithCertificateCheckBox.isChecked() && certificateFile != null){
				logger.debug("Deleting imported certificate file");
				FileUtility.deleteFile(certificateFile.getPath());
			}

			if (listener != null)
				listener.onLoginResult(this, LoginChangeResult.LOGIN_OK);			
			// Runs after the listener has been told LOGIN_OK, and asks
			// StorageProviderNotificationsFactory to notify the root through the activity's
			// content resolver.
			StorageProviderNotificationsFactory.notifyRoot(getActivity().getContentResolver());
			
		} else if (result == AuthenticateResult.ConnectError || result == AuthenticateResult.UnknownHost) {
			// Connection failures are split by network state: no network gives an alert, while a
			// network that is up gives a short toast about a bad server.
			if (!ApplicationManager.getInstance().isNetworkConnected()) {
				Alert.show(activity, R.string.error_login_authenticate_no_network);
			} else {
				Toast.makeText(getActivity(), R.string.error_login_authenticate_bad_server, Toast.LENGTH_SHORT).show();
			}
		} else if (result == AuthenticateResult.InvalidCredentials) {
			// Invalid credentials get a certificate-specific message or a user name and password
			// message. For the latter, dialog mode explicitly enables the user name field again.
			if (loginWithCertificateCheckBox.isChecked())
				Alert.show(activity, R.string.error_login_authenticate_bad_certificate_or_server);
			else {
				Alert.show(activity, R.string.error_login_authenticate_bad_user_or_password_or_server);
				if (showAsDialog)
					usernameEditText.setEnabled(true);
			}
			
		}else if (result == AuthenticateResult.Cancelled) {
			// A cancelled certificate login clears the displayed certificate name. Other modes
			// keep their fields.
			if(loginWithCertificateCheckBox != null && loginWithCertificateCheckBox.isChecked())
				certificateEditText.getText().clear();
		}
		else {
			// Every other result is reported like bad credentials, unless the network is down.
			if (!ApplicationManager.getInstance().isNetworkConnected()) {
				Alert.show(activity, R.string.error_login_authenticate_no_network);
			} else {
				Alert.show(activity, R.string.error_login_authenticate_bad_user_or_password_or_server);
				if (showAsDialog)
					usernameEditText.setEnabled(true);
			}

		}
	}

	/**
	 * Only IME_ACTION_GO from the keyboard is consumed. Returning false for other actions leaves
	 * them to the editor's default handling.
	 */
	private boolean serverEditTextOnEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean handled = false;		
			
		// IME_ACTION_GO is sent from the software keyboard
		if (actionId == EditorInfo.IME_ACTION_GO) {
			
			// Looks the button up again and clicks it, which runs login() through the click
			// listener set in onCreate.
			loginButton = (Button) contentView.findViewById(R.id.button_login);
			loginButton.performClick();		
			handled = true;
		}
		return handled;
	}
	
	/**
	 * OAuth cancels the controller's discovery task and returns to idle at once. Certificate or
	 * password mode cancels the repository's authentication task. With nothing checked, nothing
	 * happens.
	 */
	private void cancelLogin(){
		
		UIInteractionLogger.INSTANCE.info(logger, "User clicked '" +getString(R.string.button_cancel)+ "'");

		if (loginWithOAuthCheckBox.isChecked()) {
			loginController.cancelSMDAuthConfigFacadeAsyncTask();
			displayProgress(false);
		}
		else if(loginWithCertificateCheckBox.isChecked() || loginWithUserNameAndPasswordCheckBox.isChecked()) {
			RepositoryManager repositoryManager = RepositoryManager.getInstance();
			repositoryManager.cancelAuthenticateAsyncTask();
		}
	}
	
	/**
	 * Order: validate the server URL, check the network, then either log in directly or first
	 * discover the server's authorization modes.
	 */
	private void login() {	
		UIInteractionLogger.INSTANCE.info(logger, "User clicked '" +getString(R.string.button_login)+ "'");
		
		String serverURL = getFullServerURL();
		
		if(validateServerURL()) {
			
			Activity activity = getActivity();
			

			if (!ApplicationManager.getInstance().isNetworkConnected()) {
				Alert.show(activity, R.string.error_login_authenticate_no_network);
			} else if(dataFromAfaria!=null && dataFromAfaria.getPreferredAuthorization()!=null && serverEditText.getText().toString().trim().contains(dataFromAfaria.serverURL)) {
				startLoginAction(serverURL);
			}else {
				// Otherwise discovery runs for a URL the controller does not yet report as
				// initialized, and its result arrives in initializationSuccess or
				// initializationFailure. A later click with an initialized URL goes straight to
				// startLoginAction.
				if(!loginController.isInitialized(serverURL)) {
					displayProgress(true);
					if (showAsDialog)
						usernameEditText.setEnabled(true);
					loginController.initializeUsingSMDAuthConfigRestAPI(serverURL, this);
				}else {
					startLoginAction(serverURL);
				}
			} 
		}
	}
	
	/**
	 * Returns null for a missing field or blank text. Otherwise it returns the trimmed text
	 * expanded by loginController.getFullServerUrl.
	 */
	private String getFullServerURL(){
		
		if(serverEditText!=null){		 
			String serverText = serverEditText.getText().toString();
			
			if(serverText!=null && serverText.trim().length() >0){	
				Editable serverEditAsEditableText = serverEditText.getText();	
				String serverEditTextAsString = serverEditAsEditableText.toString().trim();
				return loginController.getFullServerUrl(serverEditTextAsString);
			}
		}  
		return null;
	}
	
	/**
	 * Picks the authentication path from the checked option after validateInput passes. With no
	 * option checked it restarts server discovery instead.
	 */
	private void startLoginAction(String serverURL) {
	
		if(validateInput())
		{
			displayProgress(true);
			
			// Blocks dismissal while the request runs. It is allowed again in
			// onAuthenticateResponse, in onActivityResult's failure branch and in the catch below.
			setCancelable(false);		
	
			if (showAsDialog) {
				setSoftInputVisible(false);
			} 
			else {
				hideSoftKeyboard();
			}
			
			try {
				
				RepositoryManager repositoryManager = RepositoryManager.getInstance();
				// Records on the controller whether this attempt is OAuth, before any branch runs.
				loginController.setOAuthFlowInAction(loginWithOAuthCheckBox.isChecked());
				
				if (loginWithCertificateCheckBox.isChecked())
				{					
					repositoryManager.authenticateWithCertificate(serverURL, certificateEditText.getText().toString(), certificate, privateKey,authenticationRequestType,this);
				} else if(loginWithOAuthCheckBox.isChecked()){
					startOAuthWorkflowToGetToken(oAuthProfile);
				} else if(loginWithUserNameAndPasswordCheckBox.isChecked()){	
					// Only embedded mode deletes the stored certificate before a user name and
					// password login; dialog mode leaves it in place.
					if(!showAsDialog)
					{
						// Delete any stored certificate before logging in with user name and password
						RepositoryManager.getInstance().deleteCertificate();
					}
					repositoryManager.authenticate(serverURL,usernameEditText.getText().toString(), passwordEditText.getText().toString(), authenticationRequestType,this);				
				} else {
					loginController.initializeUsingSMDAuthConfigRestAPI(serverURL, this);
				}
					
			} catch (Exception exception) {
				// Any exception, such as ApplicationLockedException from the OAuth start, returns
				// the form to idle and allows dismissal again.
				setCancelable(true);
				displayProgress(false);
				logger.error("Exception in authenticate", exception);
			}	
		}		
	}
	
	/**
	 * A resultCode of -1 is Activity.RESULT_OK. On success, only Cancel is hidden; the progress
	 * shown by startOAuthActivity stays while onOAuthSuccess authenticates. A successful result
	 * under any other request code changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Check for valid data returned from subactivity execution
		if ((-1 == resultCode) && (null != data)) {
			switch (requestCode) {
			case REQUEST_CODE_GET_ACCESS_TOKEN:
				cancelButton.setVisibility(View.GONE);
				onOAuthSuccess();
				break;
			default:
				// This request does not belong to that handler
				break;
			}
		} else {
			// Subactivity was canceled or returned no data
			setCancelable(true);
			displayProgress(false);
		}
	}

	
	private void startOAuthWorkflowToGetToken(OAuthAuthorizationProfile oAuthProfile)  throws ApplicationLockedException {
		startOAuthActivity(oAuthProfile);
	}
	
	/**
	 * Shows progress, then launches OAuthLoginActivity with the profile, the full server URL and
	 * OPERATION set to LOGIN. The outcome returns to onActivityResult under
	 * REQUEST_CODE_GET_ACCESS_TOKEN.
	 */
	private void startOAuthActivity(OAuthAuthorizationProfile profile) {
		
		displayProgress(true);
		
		String fullServerUrl = getFullServerURL();
	
		// Start the OAuth login activity to obtain an access token
		Intent loginIntent = new Intent(getActivity()
				.getApplicationContext(), OAuthLoginActivity.class);
		loginIntent.putExtra("OAUTH_PROFILE",	profile);
		loginIntent.putExtra("SERVER_URL",
				fullServerUrl);
		loginIntent
		.putExtra("OPERATION", "LOGIN");

		startActivityForResult(loginIntent, REQUEST_CODE_GET_ACCESS_TOKEN);
	}
		
	/**
	 * Shows the certificate field only while the option is checked, and unchecks the other two
	 * options; their attached handlers then hide their own fields. The picker opens only when the
	 * user-action flag is true.
	 */
	private void loginWithCertificateCheckBoxOnCheckedChanged(CompoundButton buttonView, boolean isChecked,boolean triggerredByUserAction){
		certificateEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		
		if (isChecked) {
			certificateEditText.requestFocus();					
			loginWithUserNameAndPasswordCheckBox.setChecked(false);
			loginWithOAuthCheckBox.setChecked(false);
		}
		
		if(isChecked && triggerredByUserAction) {		
			hideSoftKeyboard();		
			showCertificateDialog();		 
		}	
	}
	
	/**
	 * Unchecking OAuth does nothing. Checking it unchecks the other two options and, when the user
	 * made the change, hides the keyboard.
	 */
	private void loginWithOAuthCheckBoxOnCheckedChanged(CompoundButton buttonView, boolean isChecked,boolean triggerredByUserAction){
		
		if(isChecked) {
			loginWithUserNameAndPasswordCheckBox.setChecked(false);
			loginWithCertificateCheckBox.setChecked(false);
			
			if(isChecked && triggerredByUserAction) {		
				hideSoftKeyboard();		
			}
		}
	}
	
	/**
	 * Checking this option always clears the password and focuses the user name, so switching back
	 * to this mode asks for the password again.
	 */
	private void loginWithUserNameAndPasswordCheckBoxOnCheckedChanged(CompoundButton buttonView, boolean isChecked,boolean isSelectedByUser){
		
		usernamePasswordLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		
		if (isChecked) {
			usernameEditText.requestFocus();
			passwordEditText.setText("");
			loginWithOAuthCheckBox.setChecked(false);
			loginWithCertificateCheckBox.setChecked(false);
		}
		
	}
	
	/**
	 * Busy swaps Login for Cancel and disables every input and option; idle reverses all of it.
	 * Does nothing once isNull reports released views.
	 */
	private void displayProgress(boolean isLoading) {
		
		if(!isNull()) {
			if (isLoading)
			{
				busyView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.GONE);
				
				serverEditText.setEnabled(false);
				usernameEditText.setEnabled(false);
				passwordEditText.setEnabled(false);
				loginWithCertificateCheckBox.setEnabled(false);
				loginWithOAuthCheckBox.setEnabled(false);
				loginWithUserNameAndPasswordCheckBox.setEnabled(false);
			} else {
				busyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);	
				loginButton.setVisibility(View.VISIBLE);
				
				loginWithCertificateCheckBox.setEnabled(true);
				loginWithOAuthCheckBox.setEnabled(true);
				loginWithUserNameAndPasswordCheckBox.setEnabled(true);
				serverEditText.setEnabled(true);
				usernameEditText.setEnabled(true);
				passwordEditText.setEnabled(true);			
			}
		}
	}
	
	/**
	 * True when any of the seven views that displayProgress touches is null, which is the case for
	 * all of them after onDestroy.
	 */
	private boolean isNull() {
		
		return (busyView == null || progressBar == null || cancelButton == null || loginButton == null || serverEditText == null || usernameEditText == null || passwordEditText==null);
		
	}
	
	/**
	 * Runs on each server text change. If the login area is showing, it clears the password,
	 * unchecks all options with listeners detached, relabels the button Next, hides the area and
	 * clears the controller's authorization profile.
	 */
	private void resetLoginDetailsUIToDefault(){
		
		if(loginArea.getVisibility()==View.VISIBLE) {
			
			removeListenersToCheckBoxes();
			removeListenersForUserNameAndPasswordFields();
			
			passwordEditText.setText("");			
			loginWithCertificateCheckBox.setChecked(false);
			loginWithOAuthCheckBox.setChecked(false);
			loginWithUserNameAndPasswordCheckBox.setChecked(false);

			addListenersForUserNameAndPasswordFields();
			addListenersToCheckBoxes();
			
			loginButton.setText(R.string.button_next);
			loginArea.setVisibility(View.GONE);
			this.loginController.setAuthorizationProfile(null);
		}
	}
	
	/**
	 * Enables the login button whenever it is visible. While progress hides it, the button is left
	 * as it is.
	 */
	private void enableOrDisableLogin() {
		
		if(loginButton.getVisibility()==View.VISIBLE) {
			loginButton.setEnabled(true);
		}
	}

	/**
	 * 
	 * @return Boolean - indicating whether the input data is valid and whether the client should continue with authentication,
	 */
	private boolean validateInput()
	{
		// Checks run in order: a certificate name when that option is checked, then OAuth, which
		// passes at once, then user name before password. Each failure alerts, focuses the field
		// and returns false, and an option counts only if it is checked and visible. At the end
		// the result is true only if Login is visible, so with no option checked and Login shown,
		// startLoginAction falls through to discovery.
		boolean valid = false;
		
		Activity activity = getActivity();

		String username;
		String password;

		LoginInputsValidation loginValidation = new LoginInputsValidation();

		if (loginWithCertificateCheckBox.isChecked() && loginWithCertificateCheckBox.getVisibility()==View.VISIBLE)
		{
			String usernameFromCertificate = certificateEditText.getText().toString();
			boolean usernameFromCertificateIsCorrect = loginValidation.isValidUsernameFromCertificate(usernameFromCertificate);
			if (!usernameFromCertificateIsCorrect) {
				Alert.show(activity, R.string.error_login_certificate_required);
				return valid;
			}				
		}
		else {
			if (loginWithOAuthCheckBox.isChecked() && loginWithOAuthCheckBox.getVisibility()==View.VISIBLE) {
				valid = true;
				return true; //when login with OAuth no further validation necessary
			}			
			
			if (loginWithUserNameAndPasswordCheckBox.isChecked() && loginWithUserNameAndPasswordCheckBox.getVisibility()==View.VISIBLE) {
				username = usernameEditText.getText().toString();
				boolean isUsernameCorrect = loginValidation.isUsernameEmpty(username);
				if (!isUsernameCorrect) {
					Alert.show(activity, R.string.error_login_username_required);
					usernameEditText.requestFocus();
					return valid;

				} 
				password = passwordEditText.getText().toString();
				boolean isPasswordCorrect = loginValidation.isPasswordEmpty(password);	
				if (!isPasswordCorrect) {
					Alert.show(activity, R.string.error_login_password_required);
					passwordEditText.requestFocus();
					return valid;
				}
			}		
		}		
		
		if(loginButton.getVisibility()==View.VISIBLE) valid = true;
	
		return valid;
	
	}
	
	/**
	 * Empty text asks for a server, and text failing either validation check gets the bad-server
	 * toast. Text that passes must still parse as a java.net.URL with a non-empty host. For
	 * example, a protocol java.net.URL does not know throws MalformedURLException, which is
	 * reported as a missing server.
	 */
	private boolean validateServerURL() {
		
		boolean valid = false;
		
		Activity activity = getActivity();

		String serverURL = serverEditText.getText().toString();

		LoginInputsValidation loginValidation = new LoginInputsValidation();
		

		if (loginValidation.isServerURLEmpty(serverURL)) {
			Alert.show(activity, R.string.error_login_server_required);	
			serverEditText.requestFocus();
		} else if ((loginValidation.isValidServerURL(serverURL)) && (loginValidation.isValidServerURI(serverURL))) {
			// Check for proper host
			String urlStr = serverEditText.getText().toString().trim();
			URL url;
			try {
				url = new URL(urlStr);
				if ((url.getHost() == null) || url.getHost().isEmpty()) {
					Alert.show(activity, R.string.error_login_server_required);	
					serverEditText.requestFocus();
				} else {
					valid = true;
				}
			} catch (MalformedURLException e) {
				Log.d("LoginChangeDialog", e.getMessage(), e);
				Alert.show(activity, R.string.error_login_server_required);	
				serverEditText.requestFocus();
			}
		} else {
			Toast.makeText(getActivity(), R.string.error_login_authenticate_bad_server, Toast.LENGTH_SHORT).show();
			serverEditText.requestFocus();
		}
		
		return valid;
	}
		
	/**
	 * Initialises SSOAccountManager with the activity before each request, using the current full
	 * server URL. A failure is only logged, and the certificate field keeps its text.
	 */
	private void showCertificateDialog() {
		
		String serverUrl = getFullServerURL();
		
		SSOAccountManager.init(getActivity());

		SSOAccountManager.get().login(getActivity(),serverUrl, new SSOAccountManager.Callback() {
			public void onLoginFailed(Exception e) {
				logger.error("Login failed",e);
			}

			public void onLoginSuccess(String account, final X509Certificate certificate, final PrivateKey privateKey) {

				// Stores the certificate and key and shows the certificate's common name on the UI
				// thread, through runOnUiThread.
				getActivity().runOnUiThread(new Runnable() {

					public void run() {

						
						String certificateUser = SecurityUtility.getCommonName(certificate.getSubjectDN());
						logger.info("Log On with Certificated authentication is successfull");
						// Store the certificate and private key
						LoginChangeDialog.this.certificate = certificate;
						LoginChangeDialog.this.privateKey = privateKey;
						// Display the cert user name
						certificateEditText.setText(certificateUser);
					}
				});
			}
		});
	}

	/**
	 * Hides the keyboard for whichever view has focus. Without an activity, an input method
	 * service or a focused view, nothing happens.
	 */
	private void hideSoftKeyboard() {

		Activity activity = getActivity();

		if (activity != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				View v = getActivity().getCurrentFocus();
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Embedded mode only. Chooses landscape or portrait artwork, and runs again from
	 * onConfigurationChanged.
	 */
	private void updateBackgroundImage() {

		if (!showAsDialog) {	
			if (UiUtility.INSTANCE.isLandscape()) {
				contentView.setBackgroundResource(R.drawable.bg_passcode_landscape);
			} else {
				contentView.setBackgroundResource(R.drawable.bg_passcode_portrait);
			}
		}
	}

	/**
	 * When a setting whose name contains server.default changes, the server text is replaced;
	 * ServerEditTextListener then collapses any visible login area.
	 */
	public void onEvent(Event event) {

		// Handle setting changed event
		if (event.getEventType() == EventType.SettingChanged) {
			
			SettingChangedEvent settingsChangedEvent = (SettingChangedEvent)event;

			String settingChangedName = settingsChangedEvent.getName();

			if (settingChangedName != null) {
				// If a default server is set then change the UI
				if (settingChangedName.contains("server.default") && (serverEditText != null)) {
					serverEditText.setText(SettingsManager.getInstance().getString("server.default"));				
				}				
			}
		}
		
		// Handle application state changed event
		if (event.getEventType() == EventType.ApplicationStateChanged) {

			ApplicationStateChangedEvent applicationStateChangedEvent = (ApplicationStateChangedEvent)event;
			
			// On invalid credentials it offers to choose a certificate again, but only when
			// DynamicReset holds an alias, certificate login is selected and the version check
			// passes. Confirming rechecks the option and opens the picker.
			if (applicationStateChangedEvent.getApplicationState().equals(ApplicationState.InvalidCredentials)) {
				
				DynamicReset resetManager = DynamicReset.getInstance();
				
				if (resetManager.getmAlias() != null && loginWithCertificateCheckBox.isChecked() && (ApplicationManager.getInstance().getApplicationVersionCode() >= 1.2)) {
					Alert.show(getActivity(),R.string.certificate_handling_on_app_upgrade, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							loginWithCertificateCheckBox.setChecked(true);
								
							showCertificateDialog();
					        
						}
					});
				}
				
			}
		}
	}
	
	

	@Override
	public void onPause() {

		super.onPause();
		
		// Unsubscribes both here and in dismiss. onResume and onStart subscribe again.
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
	}

	@Override
	public void dismiss() {
		
		super.dismiss();
		
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
	}
	
	/**
	 * Tests for the package with getPackageInfo: NameNotFoundException means it is not installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Shows progress and a long toast, then starts AfariaAsyncTask with this fragment as its
	 * listener. The result arrives in notifyTaskCompletion, which hides the progress.
	 */
	private void setValuesFromAfariaServer(){

		displayProgress(true);
		hideSoftKeyboard();
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.afaria_retreiving_settings), Toast.LENGTH_LONG).show();
		
		AfariaAsyncTask asyncTask = new AfariaAsyncTask(getActivity(),this);
		asyncTask.execute("", "");   
	}
	
	/**
	 * Stores the data first, so login() and the user name and password screen can use it later,
	 * even when an error is reported.
	 */
	@Override
	public void notifyTaskCompletion(DataFromAfaria dataFromAfaria) {

		displayProgress(false);
		logger.debug("Afaria default URL: " +dataFromAfaria.serverURL );

		this.dataFromAfaria = dataFromAfaria;

		SeedDataAPI.SeedDataAPIException seedDataAPIExeption = dataFromAfaria.getSeedDataAPIException();

		if(seedDataAPIExeption!=null)
		{
			// Only error codes 110 and 111 lead anywhere: they open AfariaLoginDialog with this
			// fragment as its listener. Any other error code leaves the form idle.
			if(seedDataAPIExeption.getErrorCode() == 111 || seedDataAPIExeption.getErrorCode() == 110)
			{
				logger.debug("Retreiving afaria URL: User not found hence opening the dialog");
	    		AfariaLoginDialog.show(getActivity(), R.layout.dialog_afaria_login,true,this);
			}
		}
		else
		{
			// Replacing the server text also collapses the login area through
			// ServerEditTextListener.
			if(!StringUtility.isEmpty(dataFromAfaria.serverURL)) {
				serverEditText.setText(dataFromAfaria.serverURL);
			}

			if(!StringUtility.isEmpty(dataFromAfaria.preferredAuthorization))
			{
				AuthorizationModeEnum preferredAuthorization = dataFromAfaria.getPreferredAuthorization();
				
				if(preferredAuthorization.getType().equalsIgnoreCase(AuthorizationModeEnum.OAUTH.getType())) {
					dataFromAfaria.mapToOAuthProfile(this.oAuthProfile);
					// With an OAuth preference, OAuth starts at once only when a single preferred
					// authorization is configured. Otherwise the mapped profile waits for the
					// user.
					if(!dataFromAfaria.isMultiplePrefferedAuthorizationConfigured()) {
						try {
							loginController.setOAuthFlowInAction(true);
							startOAuthWorkflowToGetToken(oAuthProfile);
						}catch(ApplicationLockedException e) {
							displayProgress(false);
							logger.error(e.getLocalizedMessage(), e);
						}
					}
				}
			}

			String message = "Retreived afaria URL: Setting values in UI server UI text:"+dataFromAfaria.serverURL +" User Name:"+dataFromAfaria.userName;
			logger.debug(message);	
		}
	}
	
	/**
	 * Hides every option and field, then shows only the modes the controller lists, with the
	 * preferred one checked. The check box listeners are attached at this point, so checking the
	 * certificate option opens the picker and checking user name and password clears the password.
	 */
	private void initializeUIForAuthorizationMode(AuthorizationModeEnum prefferredAuthorizationMode, DataFromAfaria dataFromAfaria) {
		
			loginArea.setVisibility(View.VISIBLE);	
			
			loginWithUserNameAndPasswordCheckBox.setVisibility(View.GONE);
			loginWithCertificateCheckBox.setVisibility(View.GONE);
			loginWithOAuthCheckBox.setVisibility(View.GONE);
			
			usernamePasswordLayout.setVisibility(View.GONE);
			certificateEditText.setVisibility(View.GONE);
			
			AuthorizationModeEnum authorizationModesSupported[] = this.loginController.getAuthorizationModesSupported();
			
			for(AuthorizationModeEnum authorizationModeEnum:authorizationModesSupported) {
				
				boolean isPrefferredAuthorizationMode = authorizationModeEnum.equals(prefferredAuthorizationMode);
				
				if(authorizationModeEnum == AuthorizationModeEnum.BASIC) {
					this.setLoginScreenForUserNameAndPassword(isPrefferredAuthorizationMode, dataFromAfaria);
				}else if(authorizationModeEnum == AuthorizationModeEnum.OAUTH) {
					this.setLoginScreenForOAuth(isPrefferredAuthorizationMode);
				}else if(authorizationModeEnum == AuthorizationModeEnum.CERTIFICATE) {
					this.setLoginScreenForCertificate(isPrefferredAuthorizationMode);
				}	
			}					
	}

	private void setLoginScreenForOAuth(boolean isPrefferredAuthorizationMode) {
		
		loginWithOAuthCheckBox.setVisibility(View.VISIBLE);
		loginWithOAuthCheckBox.setChecked(isPrefferredAuthorizationMode);
	}

	private void setLoginScreenForCertificate(boolean isPrefferredAuthorizationMode) {
		
		loginWithCertificateCheckBox.setVisibility(View.VISIBLE);
		loginWithCertificateCheckBox.setChecked(isPrefferredAuthorizationMode);
		certificateEditText.setVisibility(isPrefferredAuthorizationMode?View.VISIBLE:View.GONE);
	}

	/**
	 * Prefills the user name from fetched data when one is present and moves focus to the
	 * password. In every case it then empties the password.
	 */
	private void setLoginScreenForUserNameAndPassword(boolean isPrefferredAuthorizationMode, DataFromAfaria dataFromAfaria) {
		
		loginWithUserNameAndPasswordCheckBox.setVisibility(View.VISIBLE);
		loginWithUserNameAndPasswordCheckBox.setChecked(isPrefferredAuthorizationMode);
		usernamePasswordLayout.setVisibility(isPrefferredAuthorizationMode?View.VISIBLE:View.GONE);
		if(dataFromAfaria !=null &&  !StringUtility.isEmpty(dataFromAfaria.userName))
		{
			usernameEditText.setText(dataFromAfaria.userName);
			//if username is retrieved from Afaria set the focus to password
			passwordEditText.requestFocus();
		}
		passwordEditText.setText("");
	}
	
	/**
	 * Puts the provider name into the OAuth label's format string. onCreate passes oAuthProfile's
	 * name, and initializationSuccess passes the controller's name when it has one.
	 */
	private void initializeOAuthCheckBoxLabel(String authProvideDisplayName) {
		
		loginWithOAuthCheckBox.setText(getActivity().getResources().getString(R.string.check_login_with_oauth,authProvideDisplayName));
		
	}
	
	/**
	 * Runs after the OAuth activity returns a result. It authenticates with the current full
	 * server URL and the stored request type, and the outcome arrives in onAuthenticateResponse.
	 */
	@Override
	public void onOAuthSuccess() {
		
		RepositoryManager repositoryManager = RepositoryManager.getInstance();
		repositoryManager.authenticateWithOAuth(getFullServerURL(),this.authenticationRequestType,this);
	}


	/**
	 * A missing access token or an expired refresh token restarts the OAuth activity, which shows
	 * progress again. Any other error leaves the form idle.
	 */
	@Override
	public void onOAuthError(IOAuthHandler.OAuthErrorCode errorCode, String errorText) {	

		displayProgress(false);

		if (errorCode == IOAuthHandler.OAuthErrorCode.MISSING_ACCESS_TOKEN || errorCode == IOAuthHandler.OAuthErrorCode.EXPIRED_REFRESH_TOKEN) {
			startOAuthActivity(this.oAuthProfile); 
		}
	}

	
	/**
	 * Only a non-empty URL replaces the server text.
	 */
	@Override
	public void onURIHandlerSuccess(String serverURL) {
		
		if(!StringUtility.isEmpty(serverURL)) {
				serverEditText.setText(serverURL);
		}
		
	}

	@Override
	public void onURIHandlerFailure() {	
		//nothing to do here
	}


	/**
	 * Reads the discovery result for the current server URL. If the controller does not report
	 * that URL as initialized, the progress is simply hidden.
	 */
	@Override
	public void initializationSuccess() {		
		
		String fullServerUrl = getFullServerURL();
		
		boolean initialized = loginController.isInitialized(fullServerUrl);
		
		if(initialized) {
			
			oAuthProfile = this.loginController.getOAuthAuthorizationProfile();
			
			// OAuth starts straight away when a profile exists and OAuth is the only mode, or when
			// triggerAutoLogin is set. Otherwise the options are laid out with the preferred mode
			// checked, and the button reads Login.
			if((oAuthProfile!=null && loginController.isOnlyOAuthAvailable()) || triggerAutoLogin) {			
				try {
					//first-preference for OAuth
					loginController.setOAuthFlowInAction(true);
					startOAuthWorkflowToGetToken(oAuthProfile);
				}catch(ApplicationLockedException e) {
					displayProgress(false);
					logger.error(e.getLocalizedMessage(), e);
				}						
			}
			else{
				
				loginController.setOAuthFlowInAction(false);
				AuthorizationModeEnum preferredAuthorizationMode = this.loginController.getPreferredAuthorizationMode();
				initializeUIForAuthorizationMode(preferredAuthorizationMode,dataFromAfaria);
			
				boolean oAuthSupported = this.loginController.isOAuthSupported();
				
				OAuthAuthorizationProfile oAuthEndPoint = this.loginController.getOAuthAuthorizationProfile();
				
				if(oAuthSupported && oAuthEndPoint!=null) {
					String oauthProvideDisplayName = oAuthEndPoint.oauthProvideDisplayName;						
					if(oauthProvideDisplayName!=null) {							
						initializeOAuthCheckBoxLabel(oauthProvideDisplayName);						
					}
				}	
				
				updateLoginButtonText(R.string.button_login);	
			}					
		}
		
		// Runs on every path, including right after the OAuth activity has been started.
		displayProgress(false);	
	}

	private void updateLoginButtonText(int buttontextID) {
		this.loginButton.setText(buttontextID);
	}

	/**
	 * Status codes 200, 404, 401 and 403 fall back to a user name and password screen with the
	 * button reading Login. Any other code, for example 500, only shows the bad-server toast.
	 */
	@Override
	public void initializationFailure(int statusCode) {
		
		displayProgress(false);
		
		switch(statusCode) {			
			case 200:				
			case 404:
			case 401: //this may be unexpected
			case 403: //this may be unexpected
					initializeUIForAuthorizationMode(AuthorizationModeEnum.BASIC,dataFromAfaria);
					updateLoginButtonText(R.string.button_login);		
				break;
			default:
					Toast.makeText(getActivity(), R.string.error_login_authenticate_bad_server, Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * Each option listener passes true as the user-action flag, so setChecked calls made by code
	 * while the listeners are attached are handled as user changes.
	 */
	private final class LoginWithCertificateCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			loginWithCertificateCheckBoxOnCheckedChanged(buttonView, isChecked, true);
		}
	}
	
	private final class LoginWithUserNameAndPasswordCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			loginWithUserNameAndPasswordCheckBoxOnCheckedChanged(buttonView, isChecked, true);			
		}
	}
	
	private final class LoginWithOAuthCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			loginWithOAuthCheckBoxOnCheckedChanged(buttonView, isChecked, true);
		}
	}
	
	/**
	 * Every server edit re-enables the login button and collapses any visible login area.
	 */
	private final class ServerEditTextListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {			
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			enableOrDisableLogin();
			resetLoginDetailsUIToDefault();
		}		
	}
		
	public static enum LoginChangeResult {
		LOGIN_OK, LOGIN_CANCELLED
	}

	/**
	 * Told LOGIN_OK after a successful authentication, and LOGIN_CANCELLED when the dialog is
	 * cancelled.
	 */
	public interface LoginChangeListener {
		
		void onLoginResult(LoginChangeDialog loginChangeDialog, LoginChangeResult result);
	}
}
