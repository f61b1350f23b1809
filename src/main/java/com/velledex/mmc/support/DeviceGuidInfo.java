package com.velledex.mmc.support;

import com.velledex.cache.TelephonyManager2;
import com.velledex.settings.SettingsStore;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device's GUID for the console: a name-based UUID of the device id, else of the phone
 * number, else of the build; guidType tells which.
 */
public final class DeviceGuidInfo {

    public enum GuidType { DEVICE_ID, PHONE_NUMBER, BUILD }

    public final String guid;
    public final GuidType guidType;

    private DeviceGuidInfo(String guid, GuidType guidType) {
        this.guid = guid;
        this.guidType = guidType;
    }

    public static DeviceGuidInfo resolve(TelephonyManager2 telephonyManager, SettingsStore settings) {
        return resolveFromIds(telephonyManager.getDeviceId(), telephonyManager.getPhoneNumber(true), settings);
    }

    public static DeviceGuidInfo resolveFromIds(String deviceId, String phoneNumber, SettingsStore settings) {
        if (isPresent(deviceId)) {
            return new DeviceGuidInfo(uuid("device:" + deviceId), GuidType.DEVICE_ID);
        }
        if (isPresent(phoneNumber)) {
            return new DeviceGuidInfo(uuid("phone:" + phoneNumber), GuidType.PHONE_NUMBER);
        }
        return new DeviceGuidInfo(uuid("build:" + android.os.Build.FINGERPRINT), GuidType.BUILD);
    }

    private static boolean isPresent(String id) {
        return id != null && !id.isEmpty() && !TelephonyManager2.MISSING.equals(id);
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
