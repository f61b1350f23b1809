/*
 * Holds billing and subscription settings: grace periods, timeouts, the list of free features, and
 * the texts and colors of the subscribe, home-page and unsubscribe UI. Apart from plain getters
 * and setters, the only logic is validate, which rejects unknown feature names, a shown home-page
 * icon without a resource name, and any color that is set but is not a hex color string.
 */
package com.velledex.common.config;

import com.velledex.util.text.StringUtils;
import com.velledex.settings.Feature;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingConfig implements MoboConfigBase {
	/**
	 * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000. The long literal keeps
	 * the product in long arithmetic.
	 */
	private long subExpirationGracePeriodMS = 7L * 24 * 60 * 60 * 1000;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private long itunesSubExpirationGracePeriodMS = 24L * 60 * 60 * 1000;
	/**
	 * One minute in milliseconds, 60,000. The purchase timeout below has the same default.
	 */
	private long loadLicenseTimeoutMS = 60L * 1000;

	private long purchaseTimeoutMS = 60L * 1000;
	/**
	 * Null by default, in which case validate skips the feature check. Each entry must be a name
	 * that Feature.parse accepts.
	 */
	private List<String> freeFeatures;
	private String premiumFeaturesDividerTitle = null;

	private String subscribeButtonText = null;
	/**
	 * Both overrides are null by default. validate checks them against the hex color pattern only
	 * when they are not empty.
	 */
	private String subscribeButtonColorHexOverride = null,
			subscribeButtonTextColorHexOverride = null;
	private String homePageButtonLabelText = null;
	private String homePageButtonLabelColorHex = null;
	/**
	 * True by default, so no icon resource name is needed. Setting it to false makes validate
	 * require homePageIconResourceName.
	 */
	private boolean hideHomePageTextIcon = true;

	private String homePageIconResourceName = null;

	private String unsubscribeTitleText = null;
	private String unsubscribeMessageText = null;
	private String unsubscribeButtonText = null;

	public long getSubExpirationGracePeriodMS() {
		return subExpirationGracePeriodMS;
	}

	public void setSubExpirationGracePeriodMS(long subExpirationGracePeriodMS) {
		this.subExpirationGracePeriodMS = subExpirationGracePeriodMS;
	}

	/**
	 * The grace period for iTunes subscriptions.
	 */
	public long getItunesSubExpirationGracePeriodMS() {
		return itunesSubExpirationGracePeriodMS;
	}

	/**
	 * The grace period for iTunes subscriptions.
	 */
	public void setItunesSubExpirationGracePeriodMS(
			long itunesSubExpirationGracePeriodMS) {
		this.itunesSubExpirationGracePeriodMS = itunesSubExpirationGracePeriodMS;
	}

	public long getLoadLicenseTimeoutMS() {
		return loadLicenseTimeoutMS;
	}

	public void setLoadLicenseTimeoutMS(long loadLicenseTimeoutMS) {
		this.loadLicenseTimeoutMS = loadLicenseTimeoutMS;
	}

	public long getPurchaseTimeoutMS() {
		return purchaseTimeoutMS;
	}

	public void setPurchaseTimeoutMS(long purchaseTimeoutMS) {
		this.purchaseTimeoutMS = purchaseTimeoutMS;
	}

	public List<String> getFreeFeatures() {
		// Returns the stored list itself, or null if it was never set.
		return freeFeatures;
	}

	public void setFreeFeatures(List<String> freeFeatures) {
		this.freeFeatures = freeFeatures;
	}

	public String getPremiumFeaturesDividerTitle() {
		return premiumFeaturesDividerTitle;
	}

	public void setPremiumFeaturesDividerTitle(
			String premiumFeaturesDividerTitle) {
		this.premiumFeaturesDividerTitle = premiumFeaturesDividerTitle;
	}

	public String getSubscribeButtonColorHexOverride() {
		return subscribeButtonColorHexOverride;
	}

	public void setSubscribeButtonColorHexOverride(
			String subscribeButtonColorHexOverride) {
		this.subscribeButtonColorHexOverride = subscribeButtonColorHexOverride;
	}

	/**
	 * Configurable subscription button text.
	 */
	public String getSubscribeButtonText() {
		return subscribeButtonText;
	}

	/**
	 * Configurable subscription button text.
	 */
	public void setSubscribeButtonText(String subscribeButtonText) {
		this.subscribeButtonText = subscribeButtonText;
	}

	/**
	 * Configurable subscription button text color.
	 */
	public String getSubscribeButtonTextColorHexOverride() {
		return subscribeButtonTextColorHexOverride;
	}

	/**
	 * Configurable subscription button text color.
	 */
	public void setSubscribeButtonTextColorHexOverride(
			String subscribeButtonTextColorHexOverride) {
		this.subscribeButtonTextColorHexOverride = subscribeButtonTextColorHexOverride;
	}

	public String getHomePageButtonLabelText() {
		return homePageButtonLabelText;
	}

	public void setHomePageButtonLabelText(String homePageButtonLabelText) {
		this.homePageButtonLabelText = homePageButtonLabelText;
	}

	public String getHomePageButtonLabelColorHex() {
		return this.homePageButtonLabelColorHex;
	}

	public void setHomePageButtonLabelColorHex(
			String homePageButtonLabelColorHex) {
		this.homePageButtonLabelColorHex = homePageButtonLabelColorHex;
	}

	public boolean isHideHomePageTextIcon() {
		return hideHomePageTextIcon;
	}

	public void setHideHomePageTextIcon(boolean hideHomePageTextIcon) {
		this.hideHomePageTextIcon = hideHomePageTextIcon;
	}

	public String getHomePageIconResourceName() {
		return homePageIconResourceName;
	}

	public void setHomePageIconResourceName(String homePageIconResourceName) {
		this.homePageIconResourceName = homePageIconResourceName;
	}

	public String getUnsubscribeTitleText() {
		return unsubscribeTitleText;
	}

	public void setUnsubscribeTitleText(String unsubscribeTitleText) {
		this.unsubscribeTitleText = unsubscribeTitleText;
	}

	public String getUnsubscribeMessageText() {
		return unsubscribeMessageText;
	}

	public void setUnsubscribeMessageText(String unsubscribeMessageText) {
		this.unsubscribeMessageText = unsubscribeMessageText;
	}

	public String getUnsubscribeButtonText() {
		return unsubscribeButtonText;
	}

	public void setUnsubscribeButtonText(String unsubscribeButtonText) {
		this.unsubscribeButtonText = unsubscribeButtonText;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// ensure UIFeature enum names are valid
		if (freeFeatures != null) {
			for (String f : freeFeatures) {
				try {
					// Feature.parse signals an unknown name with AgentNotFoundException, which is
					// turned into an IllegalArgumentException, so validate fails on the first bad
					// name.
					Feature.parse(f);
				} catch (AgentNotFoundException e) {
					throw new IllegalArgumentException(
							"Declared free feature not a UIFeature" + f);
				}
			}
		}
		// Only the shown-icon case, where the flag is false, needs a resource name.
		if (hideHomePageTextIcon == false
				&& StringUtils
						.isEmpty(homePageIconResourceName)) {
			throw new IllegalArgumentException(
					"Showing icon but the homePageIconResourceName is empty");
		}

		// Hex pattern can be 6 or 3
		final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
		// The pattern needs a '#' followed by exactly three or six hex digits in either case, so
		// "#2CB023" and "#fff" pass while "2CB023" and "#2CB0" fail.
		Pattern pattern = Pattern.compile(HEX_PATTERN);
		// Only colors that are set are collected, so null or empty overrides are allowed.
		List<String> hexList = new ArrayList<String>();
		if (!StringUtils
				.isEmpty(homePageButtonLabelColorHex)) {
			hexList.add(homePageButtonLabelColorHex);
		}
		if (!StringUtils
				.isEmpty(subscribeButtonTextColorHexOverride)) {
			hexList.add(subscribeButtonTextColorHexOverride);
		}
		if (!StringUtils
				.isEmpty(subscribeButtonColorHexOverride)) {
			hexList.add(subscribeButtonColorHexOverride);
		}
		// Colors are checked in the order label color, button text color, button color, and the
		// first mismatch throws.
		for (String hex : hexList) {
			Matcher m = pattern.matcher(hex);
			if (!m.matches()) {
				// color hex in incorrect format
				String message = BillingConfig.class.getSimpleName()
						+ " - item=" + hex
						+ " is not valid color hex string";
				throw new IllegalArgumentException(message);
			}
		}
	}
}
