/*
 * Serializable model for one recording. The constructor sets its file, display name, favorite flag
 * and synced flag; length and count are set afterward through setters and stay 0 until then.
 * title, subtitle and favorite have no accessors in this class.
 */
package com.app.studio.voicerecord.utils;

import java.io.File;
import java.io.Serializable;

public class RecordingItem implements Serializable {

  private String title = "";
  private String subtitle = "";
  private File file;
  private long length = 0;
  private String displayName;
  private boolean favorite;
  private boolean synced;
  private int count = 0;

  public RecordingItem(File file, boolean favorite, String displayName, boolean synced) {
    this.file = file;
    this.favorite = favorite;
    this.displayName = displayName;
    this.synced = synced;
  }

  public int getCount() {
    return count;
  }

  public long getLength() {return length;}

  public File getFile() {
    return file;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isSynced() {
    return synced;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
