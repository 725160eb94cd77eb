/*
 * Shared constants: integer codes for recorder and player states and menu actions, action and
 * extra names for local broadcasts, preference keys, and the list of selectable sample rates.
 */
package com.app.studio.voicerecord.utils;

public abstract class AppConstants
{
    /**
     * These fields are public, static and not final, so any class can reassign them. The integer
     * codes take distinct values between 0 and 13.
     */
    public static int recordingCode = 0;
    public static int playingCode = 2;
    public static int playbackStoppedCode = 3;
    public static int recordingStoppedCode = 6;
    public static int initialCode = 13;
    public static int renameCode = 7;
    public static int shareCode = 8;
    public static int openPlayerCode = 11;
    public static int deleteCode = 12;

    ///Broadcast tag
    public static String mediaChangeChooseAction = "BROADCAT_MEDIA_CHANGE_CHOOSE";
    public static String mediaChangeChooseExtra = "PUT_EXTRACT_MEDIA_CHANGE_CHOOSE_VALUE";
    public static String mediaFileLoadedExtra = "PUT_EXTRACT_MEDIA_FILE_LOADED";
    public static String modifyFileNewNameExtra = "BROADCAT_MODIFY_FILE_NEW_NAME";
    public static String renameMediaFileAction = "BROADCAT_RENAME_MEDIA_FILE";
    public static String deleteFileAction = "BROADCAT_DELETE_FILE";

    /**
     * Sample rates in Hz, in ascending order from 8 kHz to 44.1 kHz.
     */
    public static int[] sampleRates = {8000, 11025, 16000, 22050, 32000, 44100};
    public static String cloudFileKeyPref = "PREFERENCE_LIST_SHARE_CLOUD_FILE_KEY";
    public static String cloudFileValuePref = "PREFERENCE_LIST_SHARE_CLOUD_FILE_VALUE";

    public static String recorderMenuAction = "BROADCAT_ACTION_DIALOG_CHOOSE_MENU_RECORDER";
    public static String playerMenuAction = "BROADCAT_ACTION_DIALOG_CHOOSE_MENU_PLAYER";
    public static String cloudMenuAction = "BROADCAT_ACTION_DIALOG_CHOOSE_MENU_CLOUD";
    public static String actionMenuExtra = "BROADCAT_ACTION_DIALOG_CHOOSE_MENU_ACTION";
    public static String tabChangeAction = "BROADCAT_ACTION_TAB_CHANGE";

    public static String uploadFileAction = "BROADCAT_UPLOAD_FILE";
    /**
     * This action is sent by BroadcastSender.sendStopAndSaveBroadcast through the local broadcast
     * manager.
     */
    public static String stopRecordSaveAction = "BROADCAT_ACTION_STOP_RECORD_AND_SAVE_FILE";
    public static String uploadedFileAction = "BROADCAT_ACTION_UPLOADED_FILE";
    public static boolean debugFlag = false;

}
