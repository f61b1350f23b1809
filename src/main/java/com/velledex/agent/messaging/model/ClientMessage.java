package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * The envelope of a zipped post: its items.
 */
public class ClientMessage {

    private List<? extends Message> itemList;

    public void setItemList(List<? extends Message> itemList) {
        this.itemList = itemList;
    }
}
