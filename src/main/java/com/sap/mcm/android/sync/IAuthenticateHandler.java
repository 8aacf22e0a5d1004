/*
 * Callback that receives one AuthenticateResult when an authentication attempt answers.
 */
package com.sap.mcm.android.sync;

public interface IAuthenticateHandler {
    void onAuthenticateResponse(AuthenticateResult result);
}
