package com.velledex.fcm;

import com.velledex.agent.messaging.model.FcmMessageType;
import com.velledex.cache.PrHelper;
import com.velledex.cache.PrSender;
import com.velledex.managementconsole.OdbOverride;
import com.velledex.cache.odb.OdbRegistry;
import com.velledex.cache.odb.OdbSettings;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.json.JsonArray;
import com.velledex.json.JsonObject;
import com.velledex.json.JsonParser;
import com.velledex.settings.DeviceInfo;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Map;

import org.slf4j.Logger;

public class FcmMessageHandler {
    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(FcmMessageHandler.class.getName());
    private JsonParser parser;
    private SettingsStore context;
    private ObjectStoreManager messageSender;
    private PrHelper settings;
    private CacheManager cacheManager;

    public FcmMessageHandler(JsonParser parser, SettingsStore context, ObjectStoreManager messageSender, PrHelper settings, CacheManager cacheManager) {
        this.parser = parser;
        this.context = context;
        this.messageSender = messageSender;
        this.settings = settings;
        this.cacheManager = cacheManager;
    }

    private OdbOverride yamlSource;

    /**
     * Handles one FCM data map. A TASK_LIST entry takes precedence over SEND_YAML. A null map, or
     * a map with neither key, does nothing.
     */
    public final void handleFcmMessage(final Map<String, String> notificationMap) {
        if (null != notificationMap) {
            if (notificationMap.containsKey(FcmTaskKey.TASK_LIST.key)) {
                // A missing or non-"true" IS_TRANSACTIONAL parses as false, so failures are only
                // logged and later tasks still run.
                final boolean isTransactional = Boolean.parseBoolean(notificationMap.get(FcmTaskKey.IS_TRANSACTIONAL.key));
                final String strTaskArray = notificationMap.get(FcmTaskKey.TASK_LIST.key);
                final JsonArray firstArray = parser.parseArray(strTaskArray);
                logger.warn("FCM: taskArray count: {}", firstArray.size());

                final JsonArray taskArray = parser.parseArray(strTaskArray);
                logger.warn("FCM: taskArray count: {}", taskArray.size());

                // Tasks run in array order. When transactional, the first failed PR send or YAML
                // update returns and skips the rest; tasks already run are not undone.
                // Notification tasks have no failure path. Each element is cast to JsonObject, so
                // a non-object element throws.
                for (int i = 0; i < taskArray.size(); i++) {
                    final JsonObject task = (JsonObject) taskArray.get(i);
                    // Each task is handled by the first key it has, in the order SEND_PR,
                    // UPDATE_YAML, DISPLAY_NOTIFICATION. A task with none of these keys is
                    // skipped.
                    if (task.has(FcmTaskKey.SEND_PR.key)) {
                        logger.warn("FCM:PR task");
                        final PrTask prTask = new PrTask(task.get(FcmTaskKey.SEND_PR.key));

                        String agentGuid = context.getString(PreferenceKey.MMC_AGENT_GUID);
                        String ownerGuid = context.getString(PreferenceKey.MMC_OWNER_GUID);

                        // Every occurrence is replaced with the stored GUID, e.g.
                        // "id=%AGENT_GUID%" becomes "id=" followed by the agent GUID.
                        if (prTask.prData.contains(PrTask.AGENT_GUID_PLACEHOLDER)) {
                            prTask.prData = prTask.prData.replace(PrTask.AGENT_GUID_PLACEHOLDER, agentGuid);
                        }

                        if (prTask.prData.contains(PrTask.OWNER_GUID_PLACEHOLDER)) {
                            prTask.prData = prTask.prData.replace(PrTask.OWNER_GUID_PLACEHOLDER, ownerGuid);
                        }

                        final boolean successPrResult = PrSender.send(prTask.prData, context, messageSender, settings, yamlSource);
                        if (!successPrResult) {
                            logger.warn("FCM: failed to send PR from FCM");
                            if (isTransactional) {
                                return;
                            }
                        }
                    } else if (task.has(FcmTaskKey.UPDATE_YML.key)) {
                        logger.warn("FCM:YML task");
                        final YmlTask ymlTask = new YmlTask(task.get(FcmTaskKey.UPDATE_YML.key));

                        final boolean successYmlUpdate = updateYaml(ymlTask.yamlPath);
                        if (!successYmlUpdate) {
                            logger.warn("FCM: failed to retrieve new YML");
                            if (isTransactional) {
                                return;
                            }
                        }
                    } else if (task.has(FcmTaskKey.DISPLAY_NOTIFICATION.key)) {
                        logger.warn("FCM:MSG task");
                        final NotificationMessage message = new NotificationMessage(task.get(FcmTaskKey.DISPLAY_NOTIFICATION.key));

                        int icon;
                        int flags;

                        // icon and flags are picked per platform
                        if (DeviceInfo.isIos()) {
                            icon = message.iconIos;
                            flags = message.iconAndroid;
                        } else {
                            icon = message.iconAndroid;
                            flags = message.flagsAndroid;
                        }

                        cacheManager.showNotification(CacheManager.NotificationType.FCM_MESSAGE, message.title, message.description, icon, flags, message.playSound);
                    }
                }
            } else if (notificationMap.containsKey(FcmMessageType.SEND_YAML.toString())) {
                logger.warn("Received FCM to get the YAML from S3");
                String yamlPath = notificationMap.get(FcmMessageType.SEND_YAML.toString());
                logger.info("yamlPath=" + yamlPath);
                this.updateYaml(yamlPath);

            }
        }
        return;
    }

    /**
     * Loads the YAML at yamlPath through the "OVERRIDE_ODB" registry entry after pointing it at
     * this handler's settings store. Returns the result of loadYaml.
     */
    private boolean updateYaml(String yamlPath) {
        logger.warn("handleNewYaml=" + yamlPath);

        final OdbSettings odbSettings = (OdbSettings) OdbRegistry.ENTRIES.get(
                "OVERRIDE_ODB").get();
        odbSettings.settingsStore = context;
        // When this handler has no yamlSource, the entry keeps whatever odbOverride it already
        // had.
        if (null != yamlSource) {
            odbSettings.odbOverride = yamlSource;
        }
        return odbSettings.loadYaml(yamlPath);
    }

}
