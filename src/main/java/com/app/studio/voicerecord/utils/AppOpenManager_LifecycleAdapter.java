package com.app.studio.voicerecord.utils;

import androidx.lifecycle.k_2;

public class AppOpenManager_LifecycleAdapter implements androidx.lifecycle.c_2 {

  final AppOpenManager owner;

  AppOpenManager_LifecycleAdapter(AppOpenManager owner) {
    this.owner = owner;
  }

  @Override
  public void a(androidx.lifecycle.h_2 owner, androidx.lifecycle.d_2.a_2 event, boolean onAny,
      k_2 logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == androidx.lifecycle.d_2.a_2.ON_START) {
      if (!hasLogger || logger.a("onStart", 1)) {
        this.owner.onStart();
      }
      return;
    }
  }
}
