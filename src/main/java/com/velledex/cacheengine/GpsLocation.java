package com.velledex.cacheengine;

import android.Manifest;
import android.content.Context;

import com.velledex.common.store.model.DataRecord;
import com.velledex.settings.DataListener;
import com.velledex.settings.ReminderType;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * The device's GPS location as a data source: its key is the location permission that must be
 * granted before it is read.
 */
public class GpsLocation implements DataListener {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(GpsLocation.class.getSimpleName());

    public GpsLocation(Context context) {
    }

    @Override
    public List<String> listKeys() {
        return Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onDataReceived(long timeStamp, DataRecord data) {
        log.debug("location data at {}: {}", timeStamp, data);
    }

    @Override
    public void onEventReceived(ReminderType type, long timeStamp, String key, DataRecord data) {
        log.debug("location event {} at {} for {}", type, timeStamp, key);
    }
}
