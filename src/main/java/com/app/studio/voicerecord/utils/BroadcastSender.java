/*
 * Sends the stop-recording-and-save action as an in-process local broadcast, using the context
 * given at construction. Receivers must register for AppConstants.stopRecordSaveAction with the
 * local broadcast manager to get it.
 */
package com.app.studio.voicerecord.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastSender
{
    Context context;
    public BroadcastSender(Context context){
        this.context = context;
    }
    public void sendStopAndSaveBroadcast(){
        Intent intent = new Intent(AppConstants.stopRecordSaveAction);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
