package com.velledex.settings;

import com.velledex.common.config.MoboConfigInstance;

import java.util.Collections;

/**
 * The one settings-key type: each constant names a stored preference and its default, of the type
 * that callers read it as (Boolean, Integer, Long, String or Set of String).
 */
public enum PreferenceKey {
    ACCESS_COARSE_LOCATION_PROMPTED("access_coarse_location_prompted", false),
    ACCESS_FINE_LOCATION_PROMPTED("access_fine_location_prompted", false),
    ACTIVATE_SECURE_WIFI_PURCHASING("activate_secure_wifi_purchasing", false),
    ACTIVATION_EMAIL_SENT("activation_email_sent", false),
    ADMIN_URL("admin_url", ""),
    AGENT_NAI("agent_nai", ""),
    AGENT_UTIL_TASK_RESULT_QUEUE("agent_util_task_result_queue", null),
    ALLOW_DISABLE("allow_disable", false),
    ALLOW_WIFI_COMPRESSION("allow_wifi_compression", false),
    AOID("aoid", -1L),
    APP_VERSION("app_version", ""),
    AUTO_EXCLUDED_APPS("auto_excluded_apps", Collections.<String>emptySet()),
    AUTO_WHITELIST_SECURE_WIFIS("auto_whitelist_secure_wifis", false),
    BACKGROUND_EXECUTION_LIMITS_DETECTED("background_execution_limits_detected", false),
    BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED("background_execution_limits_mmc_reported", false),
    BILLING_METHOD("billing_method", ""),
    BILLING_PROVIDER_INITIALIZED_LICENSES("billing_provider_initialized_licenses", Collections.<String>emptySet()),
    BLACKLIST_ENABLED("blacklist_enabled", false),
    BLACKLIST_LEVEL("blacklist_level", 0),
    BOND_SWITCH_RESETHANDLERS("bond_switch_resethandlers", false),
    BP_QUERY_INTERVAL("bp_query_interval", 0L),
    BP_QUERY_INTERVAL_OVERRIDDEN("bp_query_interval_overridden", false),
    BP_QUERY_INTERVAL_STRING("bp_query_interval_string", ""),
    BSSID("bssid", ""),
    CACHE_CLEAR_FLAG("cache_clear_flag", false),
    CACHE_PERCENT("cache_percent", null),
    CACHE_PERCENTAGE_NEW("cache_percentage_new", "50"),
    CHROME_DCP_CACHING_ENABLE("enableChromeDCPCaching", false),
    CLEAR_BLOCKED_SITES("clear_blocked_sites", false),
    CLEAR_MAX_KBPS("clear_max_kbps", false),
    COPY_APPDATA("copy_appdata", false),
    DATA_SAVINGS_LEVEL_UI("data_savings_level_ui", "0"),
    DATA_WHITELIST_CONFIG_HASH("data_whitelist_config_hash", 0),
    DCP_MAX_SERVER_QUOTA("dcp_max_server_quota", 0L),
    DCP_POLLING_ENABLED("dcp_polling_enabled", false),
    DCP_SERVER_REGION("dcp_server_region", "AUTOSELECT"),
    DEBUG_MODE("debug_mode", "0"),
    DEPRECATED_BYAPP("deprecated_byapp", false),
    DEPRECATED_USE_CHROME_DCP_FORWARDING("deprecated_use_chrome_dcp_forwarding", false),
    DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY("deprecated_use_chrome_dcp_forwarding_cellular_only", false),
    DEVELOPER_MODE("developer_mode", 0),
    DISABLED_EXCESSIVE_RESTARTS("disabled_excessive_restarts", false),
    DISPLAY_USER_ACTIVITY("display_user_activity", false),
    DNS_EXPLICIT("dns_explicit", false),
    DNS_PRIMARY_DNS_IP("dns_primary_dns_ip", ""),
    DNS_PRIMARY_DNS_IP6("dns_primary_dns_ip6", ""),
    DNS_SAFE_DNS_LEVEL("dns_safe_dns_level", "0"),
    DNS_SECONDARY_DNS_IP("dns_secondary_dns_ip", ""),
    DNS_SECONDARY_DNS_IP6("dns_secondary_dns_ip6", ""),
    DNS_USE_SAFE_DNS("dns_use_safe_dns", false),
    DOUBLE_TAP("double_tap", false),
    DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD("double_tap_good_wifi_connections_threshold", 0),
    DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD("double_tap_good_wifi_reads_threshold", 0),
    DOUBLE_TAP_MINRSSI("double_tap_minrssi", "-65"),
    DOWNLOAD_URL("download_url", ""),
    DUPLICATE_RESPONSE("duplicate_response", false),
    EMBEDDED_YML_FILENAME("embedded_yml_filename", "mobo_config.yml"),
    ENABLED("enabled", false),
    ENABLE_ON_REBOOT("enable_on_reboot", true),
    EULA_NAVIGATED("eula_navigated", false),
    FCM_TOKEN("fcm_token", ""),
    FORCE_UPDATE_LICENSE("force_update_license", false),
    FORWARD_ALL_CELLULAR_TRAFFIC("forward_all_cellular_traffic", false),
    GUI_NOTIFICATION_ICON_SHOW("gui_notification_icon_show", false),
    GUI_PER_SITE_SHOWING("gui_per_site_showing", false),
    HASVPN("hasvpn", false),
    LAST_NETWORK_TYPE("last_network_type", -1),
    LAST_PROTECTED_WIFI_SSID("last_protected_wifi_ssid", ""),
    LAST_PROTECTED_WIFI_TIME("last_protected_wifi_time", 0L),
    LAST_PR_RESULT("last_pr_result", ""),
    LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED("last_secure_wifi_single_expiration_checked", 0L),
    LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED("last_secure_wifi_sub_expiration_checked", 0L),
    LAST_SHUTDOWN_TIMESTAMP("last_shutdown_timestamp", 0L),
    LAST_UNLICENSED_PROMPT_MILLS("last_unlicensed_prompt_mills", 0L),
    LICENSES_SERVER_REACHABLE("licenses_server_reachable", false),
    LICENSES_TO_RESUBSCRIBE("licenses_to_resubscribe", Collections.<String>emptySet()),
    LICENSE_ACTIVE("license_active", false),
    LOG_LEVEL("log_level", ""),
    MMC_ADDRESS("mmc_address", ""),
    MMC_AGENT_GUID("mmc_agent_guid", ""),
    MMC_CLIENT_DISABLED("mmc_client_disabled", false),
    MMC_OWNER_GUID("mmc_owner_guid", ""),
    MMC_REQUEST_INTERVAL("mmc_request_interval", 0L),
    MMC_REQUEST_INTERVAL_OVERRIDDEN("mmc_request_interval_overridden", false),
    MMC_REQUEST_INTERVAL_STRING("mmc_request_interval_string", ""),
    MMC_WAITING_FOR_REGISTRATION("mmc_waiting_for_registration", false),
    NETWORK_ACCESS_POINT_ID("network_access_point_id", 0L),
    NEVER_ASK_READ_PHONE_STATE_PERMISSION("never_ask_read_phone_state_permission", false),
    NOTIFY_OPEN_WIFI("notify_open_wifi", false),
    OPTIMIZATION_LEVEL("optimization_level", "0"),
    OPTIMIZE_OPTED_IN("optimize_opted_in", false),
    OVERRIDE_SURVEY_REMINDER_SCHEDULES("override_survey_reminder_schedules", false),
    PAUSE_APP("pause_app", null),
    PLACE_SHIFTING("place_shifting", false),
    PROTECT_SECURE_WIFIS("protect_secure_wifis", false),
    PROXY_STATE("proxy_state", 0),
    PROXY_USE_GLOBALPROXY("proxy_use_globalproxy", false),
    PURCHASE_TO_MMC_STATE_KNOWN("purchase_to_mmc_state_known", false),
    READ_PHONE_STATE_PROMPTED("read_phone_state_prompted", false),
    RESTRICT_NETWORK_ENABLED("restrict_network_enabled", false),
    RESUBSCRIBE_COMM_ERROR("resubscribe_comm_error", false),
    RESUBSCRIBE_TIME("resubscribe_time", 0L),
    SAVE_TO_SDCARD("savetosd", false),
    SCHEDULED_SURVEY_REMINDERS_ID("scheduled_survey_reminders_id", Collections.<String>emptySet()),
    SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID("scheduled_survey_reminders_notification_id", Collections.<String>emptySet()),
    SECURITY_DIALOG_SHOWN("security_dialog_shown", false),
    SERVICE_PLAN_VERIFY_DATE("service_plan_verify_date", 0L),
    SETUP_WIFI_STATE_IGNORED("setup_wifi_state_ignored", false),
    SETUP_WIZARD_NEEDS_PROBLEM_REPORT("setup_wizard_needs_problem_report", false),
    SETUP_WIZARD_STEPS_COMPLETED("setup_wizard_steps_completed", Collections.<String>emptySet()),
    SET_UNDERLYING_NETWORK("set_underlying_network", false),
    SHOW_BANDWIDTH_OVERLAY("show_bandwidth_overlay", false),
    SSID("ssid", ""),
    STATS_BY_APP("stats_by_app", false),
    STATS_ENABLED("stats_enabled", "false"),
    STATS_POST_USAGE("stats_post_usage", false),
    SURVEY_COMPLETED("survey_completed", Collections.<String>emptySet()),
    SWF_TEMPORARILY_DISABLED_FOR_SSID("swf_temporarily_disabled_for_ssid", false),
    TETHERING_DISALLOWED("tethering_disallowed", false),
    THROTTLING_MAX_KBPS("throttling_max_kbps", ""),
    THROTTLING_MAX_KBPS_OVERRIDE("throttling_max_kbps_override", ""),
    THROW_RUNTIME_EXCEPTION("throw_runtime_exception", false),
    TRACE_DUMP("trace_dump", false),
    TRACE_PACKETS("trace_packets", false),
    UNEXPECTED_INITIALIZATION_TIMES("unexpected_initialization_times", Collections.<String>emptySet()),
    UNEXPECTED_SHUTDOWN_REASON("unexpected_shutdown_reason", ""),
    UNLICENSED_PROMPT_TEST("unlicensed_prompt_test", false),
    UPGRADE_SERVICE_PLAN_FIX("upgrade_service_plan_fix", false),
    UPGRADE_TO_BLACKLIST("upgrade_to_blacklist", false),
    USERS_EMAIL("users_email", ""),
    USERS_FULL_NAME("users_full_name", ""),
    VPN_MTU("vpn_mtu", "1500"),
    VPN_REVOKED("vpn_revoked", false),
    WHITELIST_CHECKBOX("whitelist_checkbox", false),
    WHITELIST_SHOWN("whitelist_shown", false),
    WIFI_BONDING_POLICY("wifi_bonding_policy", ""),
    WIFI_LOADBAL_ENABLED("wifi_loadbal_enabled", false),
    WIFI_LOADBAL_PERCENT("wifi_loadbal_percent", ""),
    WIFI_LOADBAL_ROAMING("wifi_loadbal_roaming", false),
    WIFI_LOADBAL_WIFITHRESHOLD("wifi_loadbal_wifithreshold", 0),
    WIFI_NETWORKS_TO_SECURE("wifi_networks_to_secure", ""),
    WIFI_PRIVACY("wifi_privacy", false),
    WIFI_RSSI_AUTOSWITCH("wifi_rssi_autoswitch", false);

    public final String key;
    public final String keyName;
    private final Object defaultValue;

    PreferenceKey(String key, Object defaultValue) {
        this.key = key;
        this.keyName = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String key() {
        return key;
    }

    public Object getDefaultValue() {
        // The data savings level defaults to the config's optimize level, as the settings screen
        // reads its default.
        if (this == DATA_SAVINGS_LEVEL_UI) {
            return String.valueOf(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel());
        }
        return defaultValue;
    }

    /** The constant stored under this key string, or null. */
    public static PreferenceKey fromKey(String key) {
        for (PreferenceKey k : values()) {
            if (k.key.equals(key)) {
                return k;
            }
        }
        return null;
    }
}
