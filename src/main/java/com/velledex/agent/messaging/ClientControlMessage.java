/*
 * Adds client request handling on top of the common control message: a set of method-name
 * constants, a fixed lookup from each method name to the class of its payload, and typed accessors
 * for request headers. Every accessor reads or writes the inherited recognizedHeaders map, and
 * most setters store text that the matching getter parses back. Enum values go in as name() and
 * come out through valueOf, lists become comma-joined text, flags become "TRUE" or "FALSE",
 * numbers become decimal text, and dates go through the df pattern. A setter and its getter must
 * therefore agree on the text form, and any header text written elsewhere has to follow the same
 * form.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.BlacklistCategoryForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryRefreshForClient;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.Partner;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.agent.messaging.model.WifiSessionsResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientControlMessage extends CommonControlMessage {

	/**
	 * Product list
	 */
	public static final String METHOD_GET_PRODUCTS = "getProducts";

	/**
	 * Purchase product
	 */
	public static final String METHOD_PURCHASE_PRODUCT = "purchaseProduct";

	/**
	 * Cancel product
	 */
	public static final String METHOD_CANCEL_PRODUCT = "cancelProduct";

	/**
	 * Get active license
	 */
	public static final String METHOD_GET_ACTIVE_LICENSE = "getActiveLicense";

	/**
	 * Delete active license
	 */
	public static final String METHOD_DELETE_ACTIVE_LICENSE = "deleteActiveLicense";

	/**
	 * Change license exp date
	 */
	public static final String METHOD_CHANGE_EXPIRATION_DATE = "changeExpDate";

	/**
	 * Post Stats
	 */
	public static final String METHOD_POST_STATS = "postStats";

	/**
	 * Report FCM Token
	 */
	public static final String METHOD_FCM_TOKEN = "fcmToken";

	/**
	 * Send FCM Yaml
	 */
	public static final String METHOD_SEND_FCM_YAML = "sendFcmYaml";

	/**
	 * Delete all active licenses
	 */
	public static final String METHOD_DELETE_ALL_ACTIVE_LICENSES = "deleteAllActiveLicenses";

	/**
	 * Report purchases
	 */
	public static final String METHOD_REPORT_PURCHASES = "reportPurchases";

	/**
	 * Blacklist category available list
	 */
	public static final String METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST = "blacklistCategoryAvailableList";

	/**
	 * Blacklist category subscribed list
	 */
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST = "blacklistCategorySubscribedList";

	/**
	 * Blacklist category refresh
	 */
	public static final String METHOD_BLACKLIST_CATEGORY_REFRESH = "blacklistCategoryRefresh";

	/**
	 * Blacklist category subscribe
	 */
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBE = "blacklistCategorySubscribe";

	/**
	 * Blacklist category unsubscribe
	 */
	public static final String METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE = "blacklistCategoryUnsubscribe";

	/**
	 * Blacklist category delete subscription
	 */
	public static final String METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION = "blacklistCategoryDeleteSubscription";

	/**
	 * Post WiFi Sessions
	 */
	public static final String METHOD_POST_WIFI_SESSIONS = "postWifiSessions";

	/**
	 * Post Network Access Points
	 */
	public static final String METHOD_POST_NETWORK_ACCESS_POINTS = "postNetworkAccessPoints";

	/**
	 * message class for each method
	 */
	public static final Map<String, Class<?>> messageClasses;
	static {
		// The map is filled while still mutable and only wrapped at the end of the block. Several
		// method names share one payload class, such as the license methods that all map to
		// ProductLicenseForClient, so the values are not unique.
		Map<String, Class<?>> map = new HashMap<String, Class<?>>();

		map.put(METHOD_GET_PRODUCTS, ProductForClient.class);
		map.put(METHOD_PURCHASE_PRODUCT, ProductLicenseForClient.class);
		map.put(METHOD_CANCEL_PRODUCT, ProductLicenseForClient.class);
		map.put(METHOD_GET_ACTIVE_LICENSE, ProductLicenseForClient.class);
		map.put(METHOD_DELETE_ACTIVE_LICENSE, ProductLicenseForClient.class);
		map.put(METHOD_CHANGE_EXPIRATION_DATE, ProductLicenseForClient.class);
		map.put(METHOD_POST_STATS, DomainStatisticResult.class);
		map.put(METHOD_FCM_TOKEN, FcmFromClient.class);
		map.put(METHOD_SEND_FCM_YAML, FcmFromClient.class);
		map.put(METHOD_DELETE_ALL_ACTIVE_LICENSES, ProductLicenseForClient.class);
		map.put(METHOD_REPORT_PURCHASES, Purchase.class);
		map.put(METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST, BlacklistCategoryForClient.class);
		map.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST, BlacklistCategoryForClient.class);
		map.put(METHOD_BLACKLIST_CATEGORY_REFRESH, BlacklistCategoryRefreshForClient.class);
		map.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		map.put(METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		map.put(METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION, BlacklistCategoryForClient.class);
		map.put(METHOD_POST_WIFI_SESSIONS, WifiSessionsResult.class);
		map.put(METHOD_POST_NETWORK_ACCESS_POINTS, NetworkAccessPointResult.class);

		// After wrapping, any put or remove on messageClasses throws
		// UnsupportedOperationException, so a new method name needs its own put in the block
		// above.
		messageClasses = Collections.unmodifiableMap(map);
	}

	/**
	 * Content-Type
	 */
	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

	/**
	 * Content-Type
	 */
	public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";

	/**
	 * Content-Type
	 */
	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";

	/**
	 * date format for parsing header
	 */
	public final DateFormat df = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss");

	/**
	 * @return the productCategory
	 */
	public ProductCategory getProductCategory() {
		// The cast assumes this header holds text. A missing header gives null, but text that is
		// not an exact, case-sensitive constant name makes valueOf throw IllegalArgumentException.
		String category = (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_CATEGORY);
		
		if (category == null) return null;
		
		return ProductCategory.valueOf(category);
	}

	/**
	 * @param productCategory the productCategory to set
	 */
	public void setProductCategory(ProductCategory productCategory) {
		// Stores name(), which is the form getProductCategory passes to valueOf. A null argument
		// throws NullPointerException.
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_CATEGORY, productCategory.name());
	}

	/**
	 * Always writes a value, so after any call the header is present. The getter, however, treats
	 * "FALSE" and an absent header the same way.
	 */
	public void setIncludeInvisibleLicenses(boolean val) {
		if (val)
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "TRUE");
		else
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "FALSE");
	}

	public boolean isIncludeInvisibleLicenses() {
		// Only "true" in any letter case counts as set; a missing header or any other text gives
		// false.
		String val = (String) recognizedHeaders.get(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE);

		return (val != null)
				&& (val.equalsIgnoreCase("TRUE"));
	}

	/**
	 * @return the partner
	 */
	public Partner getPartner() {
		// A missing partner header gives null, while unrecognized text makes valueOf throw
		// IllegalArgumentException.
		String partner = (String) recognizedHeaders.get(AgentRequestHeader.PARTNER);
		if (partner == null) return null;
		
		return Partner.valueOf(partner);
	}

	/**
	 * @param partner the partner to set
	 */
	public void setPartner(Partner partner) {
		// Uses the same name() form that getPartner reads back, and throws NullPointerException
		// for a null partner.
		recognizedHeaders.put(AgentRequestHeader.PARTNER, partner.name());
	}

	/**
	 * @return the licenseExpirationDate, 0 if not set
	 */
	public Long getLicenseExpirationDate() {
		// An absent header reports 0 rather than null, so 0 cannot be told apart from an explicit
		// zero. Non-numeric text throws NumberFormatException.
		String ledStr = (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_EXPIRATION_DATE);

		if (ledStr == null)
			return 0L;
		else
			return Long.parseLong(ledStr);
	}

	/**
	 * @param expirationDate the licenseExpirationDate to set
	 */
	public void setLicenseExpirationDate(Long expirationDate) {
		recognizedHeaders.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE, expirationDate);
	}

	/**
	 * @return the verificationToken
	 */
	public String getVerificationToken() {
		return (String) recognizedHeaders.get(AgentRequestHeader.VERIFICATION_TOKEN);
	}

	/**
	 * @param verificationToken the verificationToken to set
	 */
	public void setVerificationToken(String verificationToken) {
		recognizedHeaders.put(AgentRequestHeader.VERIFICATION_TOKEN, verificationToken);
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return (String) recognizedHeaders.get(AgentRequestHeader.MSISDN);
	}

	/**
	 * @param msisdn the msisdn to set
	 */
	public void setMsisdn(String msisdn) {
		recognizedHeaders.put(AgentRequestHeader.MSISDN, msisdn);
	}

	/**
	 * @return the bokuKey
	 */
	public String getBokuKey() {
		return (String) recognizedHeaders.get(AgentRequestHeader.BOKU_KEY);
	}

	/**
	 * @param bokuKey the bokuKey to set
	 */
	public void setBokuKey(String bokuKey) {
		recognizedHeaders.put(AgentRequestHeader.BOKU_KEY, bokuKey);
	}

	/**
	 * @return the supportedBillingMethods
	 */
	public List<ProductBillingMethod> getSupportedBillingMethods() {
		// Null or empty header text gives null, never an empty list.
		String str = (String) recognizedHeaders.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS);

		if ((str == null) || (str.isEmpty()))
			return null;

		List<ProductBillingMethod> metdhods = new ArrayList<ProductBillingMethod>();

		// Text such as "X, Y" splits into "X" and " Y", and each part is trimmed before valueOf.
		// Trailing empty parts are dropped by split, but a leading comma yields an empty name, and
		// that makes valueOf throw IllegalArgumentException.
		if (str.contains(",")) {
			String[] strs = str.split(",");

			for (String s : strs)
				metdhods.add(ProductBillingMethod.valueOf(s.trim()));
		} else
			metdhods.add(ProductBillingMethod.valueOf(str.trim()));

		return metdhods;

	}

	/**
	 * @param methods the supportedBillingMethods to set
	 */
	public void setSupportedBillingMethods(List<ProductBillingMethod> methods) {
		// A null or empty list returns early and leaves any earlier header value in place; it does
		// not clear it.
		if ((methods == null) || (methods.isEmpty()))
			return;

		String str = "";
		// Joins constant names with bare commas, so two methods X and Y become "X,Y", which the
		// getter splits back into the same two values.
		for (ProductBillingMethod m : methods) {
			if (str.length() > 0)
				str += ",";

			str += m.name();
		}

		recognizedHeaders.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS, str);

	}

	/**
	 * @return the sprintClientId
	 */
	public String getSprintClientId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_ID);
	}

	/**
	 * @param sprintClientId the sprintClientId to set
	 */
	public void setSprintClientId(String sprintClientId) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_ID, sprintClientId);
	}

	/**
	 * @return the sprintClientSecret
	 */
	public String getSprintClientSecret() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_SECRET);
	}

	/**
	 * @param sprintClientSecret the sprintClientSecret to set
	 */
	public void setSprintClientSecret(String sprintClientSecret) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_SECRET, sprintClientSecret);
	}

	/**
	 * @return the purchaseDate
	 */
	public Date getPurchaseDate() {
		// Null or empty text gives null.
		String str = (String) recognizedHeaders.get(AgentRequestHeader.PURCHASE_DATE);
		if ((str == null) || (str.isEmpty()))
			return null;

		try {
			// DateFormat.parse(String) reads from the start of the text and can ignore trailing
			// characters, and df has the default lenient parsing.
			return df.parse(str);
		} catch (ParseException e) {
			// A malformed date also yields null, so callers cannot tell it apart from a missing
			// header.
			return null;
		}
	}

	/**
	 * @param purchaseDate the purchaseDate to set
	 */
	public void setPurchaseDate(Date purchaseDate) {
		// df has no time zone set, so the text uses the JVM default zone. A reader in another zone
		// would parse it to a different instant.
		recognizedHeaders.put(AgentRequestHeader.PURCHASE_DATE, df.format(purchaseDate));
	}

	/**
	 * @return the blacklistCategories
	 */
	public List<String> getBlacklistCategories() {
		// Works like getSupportedBillingMethods but keeps the trimmed strings as they are. A
		// doubled comma, as in "a,,b", leaves an empty entry in the middle.
		String str = (String) recognizedHeaders.get(AgentRequestHeader.BLACKLIST_CATEGORIES);

		if ((str == null) || (str.isEmpty()))
			return null;

		List<String> methods = new ArrayList<String>();

		if (str.contains(",")) {
			String[] strs = str.split(",");

			for (String s : strs)
				methods.add(s.trim());
		} else
			methods.add(str.trim());

		return methods;
	}

	/**
	 * @param blacklistCategories the blacklistCategories to set
	 */
	public void setBlacklistCategories(List<String> blacklistCategories) {
		// A null or empty list leaves the header untouched.
		if ((blacklistCategories == null) || (blacklistCategories.isEmpty()))
			return;

		String str = "";
		// Entries are joined without escaping, so a category that itself contains a comma is read
		// back as two categories.
		for (String s : blacklistCategories) {
			if (str.length() > 0)
				str += ",";

			str += s;
		}

		recognizedHeaders.put(AgentRequestHeader.BLACKLIST_CATEGORIES, str);
	}

	/**
	 * Absent or any text other than a case-insensitive "true" counts as false.
	 */
	public boolean isDeleteByToken() {
		String val = (String) recognizedHeaders.get(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN);

		return (val != null)
				&& (val.equalsIgnoreCase("TRUE"));

	}

	/**
	 * Always writes "TRUE" or "FALSE", matching the text isDeleteByToken compares against.
	 */
	public void setDeleteByToken(boolean val) {
		if (val)
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "TRUE");
		else
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "FALSE");
	}

	/**
	 * @return the resultCode
	 */
	public int getResultCode() {
		// An absent header reads as 0, the same as an explicit zero. Non-numeric text throws
		// NumberFormatException.
		String str = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_CODE);

		if (str != null)
			return Integer.parseInt(str);

		return 0;
	}

	/**
	 * @param resultCode the resultCode to set
	 */
	public void setResultCode(int resultCode) {
		// Stored as decimal text so that getResultCode can parse it with Integer.parseInt.
		recognizedHeaders.put(AgentRequestHeader.RESULT_CODE, String.valueOf(resultCode));
	}

	/**
	 * @return the systemCode
	 */
	public String getSystemCode() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SYSTEM_CODE);
	}

	/**
	 * @param systemCode the systemCode to set
	 */
	public void setSystemCode(String systemCode) {
		recognizedHeaders.put(AgentRequestHeader.SYSTEM_CODE, systemCode);
	}

	/**
	 * @return the resultMessage
	 */
	public String getResultMessage() {
		return (String) recognizedHeaders.get(AgentRequestHeader.RESULT_MESSAGE);
	}

	/**
	 * @param resultMessage the resultMessage to set
	 */
	public void setResultMessage(String resultMessage) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_MESSAGE, resultMessage);
	}
}
