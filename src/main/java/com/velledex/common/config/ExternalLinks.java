/*
 * Keeps the customizable links shown to users, each with a default set at construction. The
 * constructor picks the online documentation link by platform through DeviceInfo.isIos. validate
 * requires every link, including that one, to parse as a URL.
 */
package com.velledex.common.config;

import com.velledex.settings.DeviceInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This mutable configuration class contains external links that can be customized.
 */
public class ExternalLinks implements MoboConfigBase 
{
	private String website = "http://www.vendor.example";
	
	private String faqs = "http://www.vendor.example/android-faqs/";
	
	private String privacyPolicy = "http://www.vendor.example/app-privacy-policy/";
	
	private String termsAndConditions = "http://www.vendor.example/app-terms-service";
	
	/**
	 * Starts as null, but the constructor always replaces it with a platform-specific value until
	 * setOnlineDocumentation changes it.
	 */
	private String onlineDocumentation = null;
	
	public ExternalLinks()
	{
		if(DeviceInfo.isIos())
		{
			onlineDocumentation = "http://www.vendor.example/ios-user-guide/";
		}
		else
		{
			onlineDocumentation = "http://www.vendor.example/android-user-guide/";
		}
	}

	public String getOnlineDocumentation()
	{
		return onlineDocumentation;
	}
	
	public void setOnlineDocumentation(String doc)
	{
		this.onlineDocumentation = doc;

	}
	
	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getFaqs() {
		return faqs;
	}

	public void setFaqs(String faqs) {
		this.faqs = faqs;
	}

	public String getPrivacyPolicy() {
		return privacyPolicy;
	}

	public void setPrivacyPolicy(String privacyPolicy) {
		this.privacyPolicy = privacyPolicy;
	}

	public String getTermsAndConditions() {
		return termsAndConditions;
	}

	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}

	@Override
	public void validate() throws IllegalArgumentException 
	{
		try
		{
			// Only parsing is checked here; the URL objects are discarded and no connection is
			// opened.
			new URL(website);
			new URL(faqs);
			new URL(privacyPolicy);
			new URL(termsAndConditions);
			new URL(onlineDocumentation);
		}
		catch(MalformedURLException e)
		{
			// A failure on any of the five links is rethrown as IllegalArgumentException with the
			// MalformedURLException kept as its cause.
			throw new IllegalArgumentException("website must be a valid URL: " + website, e);
		}		
	}
}
