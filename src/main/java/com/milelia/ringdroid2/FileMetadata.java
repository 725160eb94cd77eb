package com.milelia.ringdroid2;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * A sound file's tags as the media store has them. A file the store does not know keeps its
 * name, without the extension, as the title.
 */
public class FileMetadata {
    public String title;
    public String artist;
    public String album;
    /** The track number. */
    public int extra;
    public String year;

    public FileMetadata(Context context, String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        title = dot > 0 ? name.substring(0, dot) : name;
        artist = "";
        album = "";
        year = "";
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.getContentUriForPath(path),
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.YEAR},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            title = c.getString(0);
            artist = c.getString(1);
            album = c.getString(2);
            extra = c.getInt(3);
            year = c.getString(4);
        }
        c.close();
    }
}
