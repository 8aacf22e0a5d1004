/*
 * Lists the outcomes an authentication attempt can report, from success to specific failures.
 */
package com.sap.mcm.android.sync;

public enum AuthenticateResult {
    UnknownError,
    Success,
    InvalidCredentials,
    ConnectError,
    UnknownHost,
    ApplicationLocked,
    Cancelled,
}
