/*
 * Holds the six branding colors as hex strings, each with a default, and validate checks every one
 * of them against HEX_PATTERN.
 */
package com.velledex.common.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrandingConfig implements MoboConfigBase{
	
	//Hex pattern can be 6 or 3
	public static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
	
	
	/**
	 * Every default matches HEX_PATTERN, so a freshly built instance passes validate.
	 */
	private String backgroundColorHex = "#000000";
	private String foregroundColorHex = "#FFFFFF";
	private String buttonEnabledBackgroundColorHex = "#2CB023";
	private String buttonDisabledBackgroundColorHex = "#E0E0E0";

	private String buttonEnabledTextColorHex = "#FFFFFF";
	private String buttonDisabledTextColorHex = "#FFFFFF";
	
	public String getButtonEnabledBackgroundColorHex() {
		return buttonEnabledBackgroundColorHex;
	}

	public void setButtonEnabledBackgroundColorHex(
			String buttonEnabledBackgroundColorHex) {
		this.buttonEnabledBackgroundColorHex = buttonEnabledBackgroundColorHex;
	}

	public String getButtonDisabledBackgroundColorHex() {
		return buttonDisabledBackgroundColorHex;
	}

	public void setButtonDisabledBackgroundColorHex(
			String buttonDisabledBackgroundColorHex) {
		this.buttonDisabledBackgroundColorHex = buttonDisabledBackgroundColorHex;
	}

	public String getButtonEnabledTextColorHex() {
		return buttonEnabledTextColorHex;
	}

	public void setButtonEnabledTextColorHex(String buttonEnabledTextColorHex) {
		this.buttonEnabledTextColorHex = buttonEnabledTextColorHex;
	}

	public String getButtonDisabledTextColorHex() {
		return buttonDisabledTextColorHex;
	}

	public void setButtonDisabledTextColorHex(String buttonDisabledTextColorHex) {
		this.buttonDisabledTextColorHex = buttonDisabledTextColorHex;
	}

	public String getBackgroundColorHex() {
		return backgroundColorHex;
	}
	public void setBackgroundColorHex(String backgroundColorHex) {
		this.backgroundColorHex = backgroundColorHex;
	}
	public String getForegroundColorHex() {
		return foregroundColorHex;
	}
	public void setForegroundColorHex(String foregroundColorHex) {
		this.foregroundColorHex = foregroundColorHex;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		Pattern pattern = Pattern.compile(HEX_PATTERN);
		// Unlike BillingConfig, every color is checked even when empty, and an empty string fails
		// the pattern. A null color reaches pattern.matcher, which throws NullPointerException
		// rather than IllegalArgumentException.
		for(String color :new String[]{backgroundColorHex,foregroundColorHex, 
				buttonEnabledBackgroundColorHex, buttonDisabledBackgroundColorHex, 
				buttonEnabledTextColorHex, buttonDisabledTextColorHex}) {
			
			Matcher m = pattern.matcher(color);
			if (!m.matches()) {
				//color hex in incorrect format
				String message = 
						BrandingConfig.class.getSimpleName() + " - item=" +
								color + " is not valid color hex string";
				// The first color that does not match stops validation, and the message names the
				// class and the offending value.
				throw new IllegalArgumentException(message);
			}
		}
	}

}
