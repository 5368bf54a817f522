/*
 * Stand-in for PhoneGap's old plugin package, kept by Cordova of the DroidGap era for older
 * plugins; no registry serves it.
 */
package com.phonegap.api;

public abstract class Plugin extends org.apache.cordova.api.Plugin {
}
