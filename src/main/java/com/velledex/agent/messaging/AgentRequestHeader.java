/*
 * Maps each agent request header to the token string used for it and turns raw header text into a
 * typed value. Each constant stores its token; the static block builds TOKEN_MAP once, so a header
 * can be found by its token, and it rejects any repeated token when the class loads. parseValue
 * returns the text unchanged unless a constant overrides it.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Http request headers sent by the agent.
 *
 */
public enum AgentRequestHeader
{
    AGENT_GUID("agentGuid"),
    IP_ADDRESS("ipAddress"),
    OWNER_GUID("ownerGuid"),
    HOST_NAME("hostName"),

    FORCE_UPDATE("forceUpdate"),

    AGENT_BUILD("agentBuild"),
    /**
     * An empty string gives 0 instead of a parse error; other text goes through Integer.parseInt,
     * so "12" gives 12 and "abc" throws NumberFormatException.
     */
    AGENT_VERSION("agentVersion") { @Override public final Object parseValue(String value) { return value.equals("") ? 0 : Integer.parseInt(value); } },
    AGENT_LICENSE_INFO("agentLicenseInfo"),

    /**
     * Unlike AGENT_VERSION there is no empty-string check here, so "" throws
     * NumberFormatException.
     */
    CONTENT_LENGTH("contentLength") { @Override public final Object parseValue(String value) { return Integer.valueOf(value); } },
    CONTENT_TYPE("contentType"),

    SERVER_PROPERTY_HASH("serverPropertyHash"),
    UPDATED("updated"),

    PHONE_NUMBER("phoneNumber"),
    DEVICE_GUID("deviceGuid"),

    CONNECTION_TYPE("connectionType"),

    AUTO_DISABLED("autoDisabled"),
    PRODUCT_CATEGORY("productCategory"),
    SPRINT_NAI("sprintNai"),

    PRODUCT_ID("productId"),
    LICENSE_ID("licenseId"),
    LICENSE_EXPIRATION_DATE("licenseExpirationDate"),
    VERIFICATION_TOKEN("verificationToken"),
    BLACKLIST_VERSION("blacklistVersion"),
    MSISDN("msisdn"),
    BOKU_KEY("bokuKey"),

    AGENT_OID("agentOid"),

    BILLING_SUBSCRIBER_ID("billingSubscriberId"),
    BILLING_SUBSCRIBER_BILLING_METHOD("billingSubscriberBillingMethod"),
    SUPPORTED_BILLING_METHODS("supportedBillingMethods"),

    SPRINT_CLIENT_ID("sprintClientId"),
    SPRINT_CLIENT_SECRET("sprintClientSecret"),
    FCM_TOKEN("fcmToken"),

    RESULT_CODE("resultCode"),
    SYSTEM_CODE("systemCode"),
    RESULT_MESSAGE("resultMessage"),

    PACKAGE_NAME("packageName"),
    PRODUCT_BRAND("productBrand"),
    PARTNER("partner"),

    CONTENT_FORMAT("contentFormat"),
    PURCHASE_DATE("purchaseDate"),
    BLACKLIST_CATEGORIES("blacklistCategories"),
    DELETE_ACTIVE_LICENSES_BY_TOKEN("deleteByToken"),
    INCLUDE_INVISIBLE_LICENSE("includeInvisibleLicenses"),
    /**
     * Empty text gives false; otherwise the result is true only for "true" in any case, so "TRUE"
     * gives true and "yes" gives false.
     */
    IS_ENABLED("isEnabled") { @Override public final Object parseValue(String value) { return ((value.isEmpty()) ? false : (value.equalsIgnoreCase("true"))); } },
    OPTIMIZATION_LEVEL("optimizationLevel"),
    WIFI_PRIVACY("wifiPrivacy"),
    PROTECT_SECURE_WIFIS("protectSecureWifis"),
    SAFE_WEB_ENABLED("safeWebEnabled"),
    SAFE_WEB_LEVEL("safeWebLevel"),
    WIFI_BONDING_ENABLED("wifiBondingEnabled");

    public static final Map<String, AgentRequestHeader> TOKEN_MAP;

    static
    {
        final Map<String, AgentRequestHeader> tokenMap = new HashMap<String, AgentRequestHeader>();

        for (final AgentRequestHeader header : values())
        {
            // put returns the earlier mapping for the key, so a non-null result means two
            // constants share a token; throwing here makes class initialization fail.
            if (tokenMap.put(header.getToken(), header) != null)
            {
                throw new IllegalArgumentException("Duplicate token value: " + header.getToken());
            }
        }

        // Wrapped as read-only, so callers can look tokens up but cannot add or remove entries.
        TOKEN_MAP = Collections.unmodifiableMap(tokenMap);
    }

    private final String token;

    AgentRequestHeader(final String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    /**
     * Default parsing used by every constant without its own body.
     */
    public Object parseValue(String value) { return value; }
}
