/*
 * Four proximity levels: Unknown, then Immediate, Near and Far.
 */
package com.sap.mcm.android.util;

public enum Proximity
{
    Unknown,
    Immediate,
    Near,
    Far,
}
