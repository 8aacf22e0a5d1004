/*
 * Shows the login dialog as soon as the activity is created, and when the dialog reports a
 * successful login it starts MainActivity and closes itself. A URI stored in the dialog's
 * arguments is passed on to MainActivity as a view request. A performance interaction step is
 * started in onCreate and stopped when the dialog reports any result.
 */
package com.sap.mcm.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.dialog.LoginChangeDialog;

import org.slf4j.Logger;

/**
 * Login activity is used for server connection handling.
 */
public class LoginActivity extends ActivityBase
{

    /**
     * Key used to read the URI back out of the login dialog's arguments in setUriFromIntent.
     */
    private static final String ARGUMEN_INTENT_URI = "uriFromIntent";
    private static final Logger logger = LogManager.getLogger(LoginActivity.class);
    

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Started before super.onCreate so the timed step also covers activity setup and the whole
        // dialog interaction.
        PerformanceManager.getInstance().startInteractionStep("Login Process");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        BrandingManager.getInstance().brandActivity(this);

        if(getActionBar() != null)
        {
            getActionBar().hide();
        }

        // Show login popup
        LoginChangeDialog.LoginChangeListener loginChangeListener = new LoginChangeDialog.LoginChangeListener()
        {
            @Override
            public void onLoginResult(LoginChangeDialog dialog, LoginChangeDialog.LoginChangeResult result)
            {
                onLoginChangeDialogResult(dialog, result);
            }
        };
        
        // Hands over the data URI this activity was launched with, which may be null.
        LoginChangeDialog.show(this,
                false,
                RepositoryManager.AuthenticationRequestType.AUTHENTICATE_AND_SYNC,
                R.string.button_next,
                loginChangeListener,
                getIntent().getData(),
                false);
    }

    /**
     * Starts the main activity once the login succeeded.
     * 
     * @param dialog the login dialog
     * @param result the login result
     */
    private void onLoginChangeDialogResult(LoginChangeDialog dialog, LoginChangeDialog.LoginChangeResult result)
    {
        // Stopped for every result, but only LOGIN_OK leaves this screen; any other result keeps
        // the activity open.
        PerformanceManager.getInstance().stopInteractionStep("Login Process");
        if (result == LoginChangeDialog.LoginChangeResult.LOGIN_OK)
        {
            try
            {
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                setUriFromIntent(dialog, mainActivityIntent);

                startActivity(mainActivityIntent);
                // Finishing removes the login screen from the back stack, so Back from
                // MainActivity does not return here.
                finish();
            }
            catch (Exception e)
            {
                // A failed launch is only logged, and the login activity stays open.
                logger.error("Exception in starting MainActivity", e);
            }
        }        
    }

    /**
     * Passes the URI stored in the dialog arguments on to the main activity intent.
     * 
     * @param dialog the login dialog
     * @param mainActivityIntent the intent starting the main activity
     */
    private void setUriFromIntent(LoginChangeDialog dialog, Intent mainActivityIntent)
    {
        Uri uriFoundInIntent;
        
        if (dialog != null && dialog.getArguments() != null)
        {
            uriFoundInIntent = (Uri) dialog.getArguments().getParcelable(ARGUMEN_INTENT_URI);
    
            // With no stored URI the intent carries neither data nor ACTION_VIEW.
            if (uriFoundInIntent != null)
            {
                mainActivityIntent.setData(uriFoundInIntent);
                mainActivityIntent.setAction(Intent.ACTION_VIEW);
            }
        }
    }
}
