/*
 * Callback contract for consumers of stored data records: the keys it wants, plain data arrivals,
 * and reminder-typed events tied to a key.
 */
package com.velledex.settings;

import com.velledex.common.store.model.DataRecord;

import java.util.List;

public interface DataListener {

    /**
     * The keys this listener asks to be notified about.
     */
    List<String> listKeys();

    void onDataReceived(long timeStamp, DataRecord data);

    public void onEventReceived(ReminderType type, long timeStamp, String key, DataRecord data);
}
