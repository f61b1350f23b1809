package com.velledex.fcm;

import com.velledex.json.JsonObject;
import com.velledex.json.JsonString;
import com.velledex.json.JsonValue;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Display-notification payload read from one FCM task object. A field whose value is not a JSON
 * string keeps its Java default (null, 0 or false).
 */
public class NotificationMessage {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(NotificationMessage.class.getName());

    public static String TITLE_KEY = "title";
    public static String DESCRIPTION_KEY = "description";
    public static String FLAGS_ANDROID_KEY = "flagsAndroid";
    public static String FLAGS_IOS_KEY = "flagsIos";
    public static String ICON_ANDROID_KEY = "iconAndroid";
    public static String ICON_IOS_KEY = "iconIos";
    public static String PLAY_SOUND_KEY = "playSound";

    String title;
    String description;
    int iconIos;
    private int flagsIos;
    int iconAndroid = 0;
    int flagsAndroid;
    boolean playSound;

    /**
     * A task that is not an object leaves every field at its default. Icons, flags and playSound
     * are expected as JSON strings, not JSON numbers or booleans.
     */
    public NotificationMessage(JsonValue task) {
        if (task.isObject()) {
            final JsonObject jsonObject = (JsonObject) task;
            JsonValue descriptionValue = jsonObject.get(DESCRIPTION_KEY);
            if (descriptionValue.isString()) {
                this.description = ((JsonString) descriptionValue).asString();
            }

            JsonValue titleValue = jsonObject.get(TITLE_KEY);
            if (titleValue.isString()) {
                this.title = ((JsonString) titleValue).asString();
            }

            // The numeric and boolean fields share one try. A failure on one field skips the
            // fields after it, while fields already read keep their values. Title and description
            // are read outside it.
            try {

                JsonValue flagsAndroidValue = jsonObject.get(FLAGS_ANDROID_KEY);
                if (flagsAndroidValue.isString()) {
                    this.flagsAndroid = ((JsonString) flagsAndroidValue).asInt();
                }

                JsonValue flagsIosValue = jsonObject.get(FLAGS_IOS_KEY);
                if (flagsIosValue.isString()) {
                    this.flagsIos = ((JsonString) flagsIosValue).asInt();
                }

                JsonValue iconAndroidValue = jsonObject.get(ICON_ANDROID_KEY);
                if (iconAndroidValue.isString()) {
                    this.iconAndroid = ((JsonString) iconAndroidValue).asInt();
                }

                JsonValue iconIosValue = jsonObject.get(ICON_IOS_KEY);
                if (iconIosValue.isString()) {
                    this.iconIos = ((JsonString) iconIosValue).asInt();
                }

                JsonValue playSoundValue = jsonObject.get(PLAY_SOUND_KEY);
                if (playSoundValue.isString()) {
                    this.playSound = ((JsonString) playSoundValue).asBoolean();
                }

            } catch (final Exception e) {
                log.warn("FCM: usrmsg parsing failed: {}", e);
            }
        }

    }

}
