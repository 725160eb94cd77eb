/*
 * Pairs a list of recordings with a position index in one serializable object. The list reference
 * is stored as given, not copied, so later changes to that list show through getItems.
 */
package com.app.studio.voicerecord.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemList implements Serializable {
    private List<RecordingItem> items = new ArrayList<>();
    private int position;

    public ItemList(List<RecordingItem> items, int position) {
        this.setItems(items);
        this.position = position;
    }

    public List<RecordingItem> getItems() {
        return items;
    }

    public int getPosition() {
        return position;
    }

    public void setItems(List<RecordingItem> items) {
        this.items = items;
    }
}
