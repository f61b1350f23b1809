package com.velledex.fcm;

/**
 * Keys read from FCM data maps and task objects. The wire key for UPDATE_YML is "UPDATE_YAML".
 */
public enum FcmTaskKey {
    IS_TRANSACTIONAL("IS_TRANSACTIONAL"),
    TASK_LIST("TASK_LIST"),
    DISPLAY_INTERSTITIAL_UI("DISPLAY_INTERSTITIAL_UI"),
    SEND_PR("SEND_PR"),
    UPDATE_YML("UPDATE_YAML"),
    DISPLAY_NOTIFICATION("DISPLAY_NOTIFICATION")
    ;

    String key;

    FcmTaskKey(String key) {
        this.key = key;
    }
}
