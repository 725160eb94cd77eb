package com.app.studio.voicerecord.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemList implements Serializable {
    private List items = new ArrayList();
    private int position;

    public ItemList(List items, int position) {
        this.setItems(items);
        this.position = position;
    }

    public List getItems() {
        return items;
    }

    public int getPosition() {
        return position;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
