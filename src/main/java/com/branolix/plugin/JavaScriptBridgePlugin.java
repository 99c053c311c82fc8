package com.branolix.plugin;

import org.apache.cordova.CordovaPlugin;

/**
 * Declares no members of its own, so all behaviour comes from CordovaPlugin.
 */
public class JavaScriptBridgePlugin extends CordovaPlugin {
}
