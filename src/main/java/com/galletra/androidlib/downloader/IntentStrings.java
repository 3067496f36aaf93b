/*
 * Holds only string constants for the downloader's intents, grouped as download states, broadcast
 * names with the keys of their progress and result values, and keys for the settings a download is
 * started with. Each value is its constant's own name with any BROADCAST_ prefix dropped.
 */
package com.galletra.androidlib.downloader;

/**
 * Declared abstract and holding only static final String fields, so it cannot be instantiated
 * directly and its values are read as IntentStrings.NAME; as compile-time constants they are
 * inlined into the classes that use them, so changing a value means rebuilding those classes too.
 */
public abstract class IntentStrings {

	/** Download in progress. */
	public static final String DOWNLOAD_IN_PROGRESS = "DOWNLOAD_IN_PROGRESS";
	/** Download over wifi. */
	public static final String DOWNLOAD_OVER_WIFI = "DOWNLOAD_OVER_WIFI";
	/** Download failed. */
	public static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";



	/** Broadcast Download progress update. */
	public static final String BROADCAST_DOWNLOAD_PROGRESS_UPDATE = "DOWNLOAD_PROGRESS_UPDATE";
	/** Broadcast Download progress update. */
	public static final String BROADCAST_DOWNLOAD_PERCENTAGE = "DOWNLOAD_PERCENTAGE";
	/** Broadcast Download progress update. */
	public static final String BROADCAST_DOWNLOAD_CURRENT_MEGABYTES = "DOWNLOAD_CURRENT_MEGABYTES";
	/** Broadcast Download progress update. */
	public static final String BROADCAST_DOWNLOAD_TOTAL_MEGABYTES = "DOWNLOAD_TOTAL_MEGABYTES";
	/** Broadcast Download success. */
	public static final String BROADCAST_DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
	/** Broadcast Download success. */
	public static final String BROADCAST_DOWNLOAD_SUCCESS_ABSOLUTE_PATH = "DOWNLOAD_SUCCESS_ABSOLUTE_PATH";
	/** Broadcast Download success. */
	public static final String BROADCAST_DOWNLOAD_SUCCESS_PACKAGENAME = "DOWNLOAD_SUCCESS_PACKAGENAME";
	/** Broadcast Download failed. */
	public static final String BROADCAST_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
	/** Broadcast Download aborted. */
	public static final String BROADCAST_DOWNLOAD_ABORTED = "DOWNLOAD_ABORTED";


	/**
	 * Each value here repeats its constant name exactly, so a key seen in a logged intent bundle
	 * maps straight back to the constant that produced it.
	 */
	public static final String MAIN_CONTEXT = "MAIN_CONTEXT";
	public static final String INTENT_STRING_TITLE = "INTENT_STRING_TITLE";
	public static final String INTENT_STRING_URL = "INTENT_STRING_URL";
	public static final String INTENT_STRING_FILE_SIZE = "INTENT_STRING_FILE_SIZE";
	public static final String INTENT_STRING_SUCCESS_CLASS = "INTENT_STRING_SUCCESS_CLASS";
	public static final String INTENT_INT_ICON_RES = "INTENT_INT_ICON_RES";
	public static final String INTENT_STRING_PACKAGE_NAME = "INTENT_STRING_PACKAGE_NAME";
	public static final String INTENT_STRING_DLC_VERSION = "INTENT_STRING_DLC_VERSION";
	public static final String INTENT_STRING_APP_VERSION = "INTENT_STRING_APP_VERSION";
	public static final String INTENT_STRING_NEEDS_UNZIPPING = "INTENT_STRING_NEEDS_UNZIPPING";
	public static final String INTENT_STRING_DISTRIBUTION_CHANNEL = "INTENT_STRING_DISTRIBUTION_CHANNEL";
}
