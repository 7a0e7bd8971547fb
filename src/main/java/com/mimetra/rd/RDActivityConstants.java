/*
 * Holds the intent extra key that requests a Unity reload.
 */
package com.mimetra.rd;

public interface RDActivityConstants
{
    public static final String EXTRAS_UNITY_RELOAD = "doUnityReload";
}
