package com.app.studio.voicerecord.utils;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender
{
    Context context;
    public BroadcastSender(Context context){
        this.context = context;
    }
    public void sendStopAndSaveBroadcast(){
        Intent intent = new Intent(AppConstants.stopRecordSaveAction);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
