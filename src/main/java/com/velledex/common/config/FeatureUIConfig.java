/*
 * Groups the UI settings of four features and a displayOrder map from feature name to position.
 * Each feature's settings are a BaseFeatureUIConfig subclass that carries title, name and
 * description keys plus its own hide flags. getConfig maps each handled Feature constant to its
 * settings object, and validate uses it to require that every constant is handled. A position of 0
 * or more means the feature is shown and a negative one means hidden; the display methods and
 * validate all read the map by that rule. The text getters of the nested configs pass stored
 * values through LocalizedTextConfig.get on each read.
 */
package com.velledex.common.config;

import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.Feature;
import com.velledex.settings.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class FeatureUIConfig implements MoboConfigBase
{
    /**
     * Built with localization keys as title and name and no description; getConfig returns this
     * object for SECUREWIFI.
     */
    private SecureWifiFeatureUIConfig secureWifiFeatureUI = new SecureWifiFeatureUIConfig("secureFeatureTitle",
                                                                                          "secureFeatureName",
                                                                                          null);

    /**
     * Returned by getConfig for OPTIMIZE, with the same pattern of key arguments and a null
     * description.
     */
    private DataDoubleFeatureUIConfig dataDoublerFeatureUI = new DataDoubleFeatureUIConfig("optimizeFeatureTitle",
                                                                                           "optimizeFeatureName",
                                                                                           null);

    /**
     * Returned by getConfig for SAFEWEB; its extra labels keep their own field defaults.
     */
    private SafeWebFeatureUIConfig safeWebFeatureUI = new SafeWebFeatureUIConfig("blockFeatureTitle",
                                                                                 "blockFeatureName",
                                                                                 null);

    /**
     * Returned by getConfig for BONDING.
     */
    private WifiBoostFeatureUIConfig wifiBoostFeatureUI = new WifiBoostFeatureUIConfig("bondFeatureTitle",
                                                                                       "bondFeatureName",
                                                                                       null);

    /**
     * Double-brace initialization creates an anonymous HashMap subclass. Positions 0 to 3 put
     * SECUREWIFI first, then BONDING, OPTIMIZE and SAFEWEB. Keys are Feature toString values,
     * which isFeatureDisplayed matches ignoring case and validate parses with Feature.parse.
     */
    private Map<String, Integer> displayOrder = new HashMap<String, Integer>()
                                               {
                                                   {
                                                       this.put(Feature.SECUREWIFI.toString(),
                                                                0);
                                                       this.put(Feature.BONDING.toString(),
                                                                1);
                                                       this.put(Feature.OPTIMIZE.toString(),
                                                                2);
                                                       this.put(Feature.SAFEWEB.toString(),
                                                                3);
                                                   }
                                               };

    /**
     * Holds the label keys and flags shared by all four features. Title, name, description and
     * both button texts are stored raw and resolved through LocalizedTextConfig.get on every
     * getter call, so the stored value is never overwritten by its resolved form.
     */
    public static class BaseFeatureUIConfig implements MoboConfigBase
    {
        private String featureTitle;

        private String featureName;

        private boolean isClickable = true;

        /**
         * Null by default; all four defaults built by the outer class also pass null, so
         * getDescription hands null to LocalizedTextConfig.get unless a setter stores text.
         */
        private String description = null;

        private boolean hideDescOnHome = false;

        private boolean hideDescOnFeaturePage = false;

        /**
         * The button texts default to ON and OFF and are resolved like every other label here.
         */
        private String enabledButtonText = "ON";

        private String disabledButtonText = "OFF";

        public BaseFeatureUIConfig()
        {
        }

        /**
         * Only the three strings are set; clickability, the hide flags and the button texts keep
         * their field defaults.
         */
        public BaseFeatureUIConfig(String featureTitle,
                                   String featureName,
                                   String description)
        {
            this.featureTitle = featureTitle;
            this.featureName = featureName;
            this.description = description;
        }

        public String getFeatureTitle()
        {
            return LocalizedTextConfig.get(featureTitle);
        }

        public void setFeatureTitle(String featureTitle)
        {
            this.featureTitle = featureTitle;
        }

        public String getFeatureName()
        {
            return LocalizedTextConfig.get(featureName);
        }

        public void setFeatureName(String featureName)
        {
            this.featureName = featureName;
        }

        public boolean isClickable()
        {
            return isClickable;
        }

        public void setClickable(boolean isClickable)
        {
            this.isClickable = isClickable;
        }

        public String getDescription()
        {
            return LocalizedTextConfig.get(description);
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getEnabledButtonText()
        {
            return LocalizedTextConfig.get(enabledButtonText);
        }

        public void setEnabledButtonText(String enabledButtonText)
        {
            this.enabledButtonText = enabledButtonText;
        }

        public String getDisabledButtonText()
        {
            return LocalizedTextConfig.get(disabledButtonText);
        }

        public void setDisabledButtonText(String disabledButtonText)
        {
            this.disabledButtonText = disabledButtonText;
        }

        public boolean isHideDescOnHome()
        {
            return hideDescOnHome;
        }

        public void setHideDescOnHome(boolean hideDescOnHome)
        {
            this.hideDescOnHome = hideDescOnHome;
        }

        public boolean isHideDescOnFeaturePage()
        {
            return hideDescOnFeaturePage;
        }

        public void setHideDescOnFeaturePage(boolean hideDescOnFeaturePage)
        {
            this.hideDescOnFeaturePage = hideDescOnFeaturePage;
        }

        /**
         * No checks are made; any mix of labels and flags passes, including null strings.
         */
        @Override
        public void validate() throws IllegalArgumentException
        {
        }
    }

    /**
     * Adds two hide flags, both false by default, so nothing is hidden unless a config sets them.
     */
    public static class SecureWifiFeatureUIConfig extends BaseFeatureUIConfig
    {
        private boolean hideSettingProtectSecureWifis = false;

        private boolean hideSettingServerRegion = false;

        public SecureWifiFeatureUIConfig()
        {
            super();
        }

        public SecureWifiFeatureUIConfig(String featureTitle,
                                         String featureName,
                                         String description)
        {
            super(featureTitle,
                  featureName,
                  description);
        }

        public boolean isHideSettingProtectSecureWifis()
        {
            return hideSettingProtectSecureWifis;
        }

        public void setHideSettingProtectSecureWifis(boolean hideSettingProtectSecureWifis)
        {
            this.hideSettingProtectSecureWifis = hideSettingProtectSecureWifis;
        }

        public boolean isHideSettingServerRegion()
        {
            return hideSettingServerRegion;
        }

        public void setHideSettingServerRegion(boolean hideSettingServerRegion)
        {
            this.hideSettingServerRegion = hideSettingServerRegion;
        }
    }

    /**
     * Adds two hide flags of its own, both false by default.
     */
    public static class DataDoubleFeatureUIConfig extends BaseFeatureUIConfig
    {
        private boolean hideSettingDataSavingsLevel = false;

        private boolean hideSettingCacheUsage = false;

        public DataDoubleFeatureUIConfig()
        {
            super();
        }

        public DataDoubleFeatureUIConfig(String featureTitle,
                                         String featureName,
                                         String description)
        {
            super(featureTitle,
                  featureName,
                  description);
        }

        public boolean isHideSettingDataSavingsLevel()
        {
            return hideSettingDataSavingsLevel;
        }

        public void setHideSettingDataSavingsLevel(boolean hideSettingDataSavingsLevel)
        {
            this.hideSettingDataSavingsLevel = hideSettingDataSavingsLevel;
        }

        public boolean isHideSettingCacheUsage()
        {
            return hideSettingCacheUsage;
        }

        public void setHideSettingCacheUsage(boolean hideSettingCacheUsage)
        {
            this.hideSettingCacheUsage = hideSettingCacheUsage;
        }
    }

    /**
     * These five labels default to key strings named after their fields rather than null, so each
     * getter passes a non-null value to LocalizedTextConfig.get unless a setter stores null.
     */
    public static class SafeWebFeatureUIConfig extends BaseFeatureUIConfig
    {
        private String protectionLevelLabel = "protectionLevelLabel";

        private String protectionLevelValuePrefix = "protectionLevelValuePrefix";

        private String categoriesDialogTitle = "categoriesDialogTitle";

        private String internetSecurityLabel = "internetSecurityLabel";

        private String itemsBlockedSuffix = "itemsBlockedSuffix";

        private boolean hideSettingProtectionLevel = false;

        public SafeWebFeatureUIConfig()
        {
            super();
        }

        public SafeWebFeatureUIConfig(String featureTitle,
                                      String featureName,
                                      String description)
        {
            super(featureTitle,
                  featureName,
                  description);
        }

        public String getProtectionLevelLabel()
        {
            return LocalizedTextConfig.get(protectionLevelLabel);
        }

        public void setProtectionLevelLabel(String protectionLevelLabel)
        {
            this.protectionLevelLabel = protectionLevelLabel;
        }

        public String getInternetSecurityLabel()
        {
            return LocalizedTextConfig.get(internetSecurityLabel);
        }

        public void setInternetSecurityLabel(String internetSecurityLabel)
        {
            this.internetSecurityLabel = internetSecurityLabel;
        }

        public String getProtectionLevelValuePrefix()
        {
            return LocalizedTextConfig.get(protectionLevelValuePrefix);
        }

        public void setProtectionLevelValuePrefix(String protectionLevelValuePrefix)
        {
            this.protectionLevelValuePrefix = protectionLevelValuePrefix;
        }

        public String getCategoriesDialogTitle()
        {
            return LocalizedTextConfig.get(categoriesDialogTitle);
        }

        public void setCategoriesDialogTitle(String categoriesDialogTitle)
        {
            this.categoriesDialogTitle = categoriesDialogTitle;
        }

        public String getItemsBlockedSuffix()
        {
            return LocalizedTextConfig.get(itemsBlockedSuffix);
        }

        public void setItemsBlockedSuffix(String itemsBlockedSuffix)
        {
            this.itemsBlockedSuffix = itemsBlockedSuffix;
        }

        public boolean isHideSettingProtectionLevel()
        {
            return hideSettingProtectionLevel;
        }

        public void setHideSettingProtectionLevel(boolean hideSettingProtectionLevel)
        {
            this.hideSettingProtectionLevel = hideSettingProtectionLevel;
        }
    }

    /**
     * Adds one hide flag, false by default.
     */
    public static class WifiBoostFeatureUIConfig extends BaseFeatureUIConfig
    {
        private boolean hideSettingWifiBoostPolicy = false;

        public WifiBoostFeatureUIConfig()
        {
            super();
        }

        public WifiBoostFeatureUIConfig(String featureTitle,
                                      String featureName,
                                      String description)
        {
            super(featureTitle,
                  featureName,
                  description);
        }

        public boolean isHideSettingWifiBoostPolicy()
        {
            return hideSettingWifiBoostPolicy;
        }

        public void setHideSettingWifiBoostPolicy(boolean hideSettingWifiBoostPolicy)
        {
            this.hideSettingWifiBoostPolicy = hideSettingWifiBoostPolicy;
        }
    }

    public FeatureUIConfig()
    {
    }

    public SecureWifiFeatureUIConfig getSecureWifiFeatureUI()
    {
        return secureWifiFeatureUI;
    }

    public void setSecureWifiFeatureUI(SecureWifiFeatureUIConfig secureWifiFeatureUI)
    {
        // Stored as given, including null; getConfig later returns exactly this object for
        // SECUREWIFI.
        this.secureWifiFeatureUI = secureWifiFeatureUI;
    }

    public DataDoubleFeatureUIConfig getDataDoublerFeatureUI()
    {
        return dataDoublerFeatureUI;
    }

    public void setDataDoublerFeatureUI(DataDoubleFeatureUIConfig dataDoublerFeatureUI)
    {
        this.dataDoublerFeatureUI = dataDoublerFeatureUI;
    }

    public SafeWebFeatureUIConfig getSafeWebFeatureUI()
    {
        return safeWebFeatureUI;
    }

    public void setSafeWebFeatureUI(SafeWebFeatureUIConfig safeWebFeatureUI)
    {
        this.safeWebFeatureUI = safeWebFeatureUI;
    }

    /**
     * @return the wifiBoostFeatureUI
     */
    public WifiBoostFeatureUIConfig getWifiBoostFeatureUI()
    {
        return wifiBoostFeatureUI;
    }

    /**
     * @param wifiBoostFeatureUI the wifiBoostFeatureUI to set
     */
    public void setWifiBoostFeatureUI(WifiBoostFeatureUIConfig wifiBoostFeatureUI)
    {
        this.wifiBoostFeatureUI = wifiBoostFeatureUI;
    }

    public String[] getDisplayOrderList()
    {
        // Keeps only entries with positions of 0 or more, then orders them with
        // MapUtils.sortByValue. For example, the defaults with SAFEWEB set to -1 leave three
        // names. Null positions are skipped rather than listed.
        Map<String, Integer> displayedOrder = new HashMap<>();
        if ((displayOrder != null) && !displayOrder.isEmpty())
        {
            for (String keyVal : displayOrder.keySet())
            {
                // The null check runs first, so the comparison never unboxes a null Integer.
                if ((displayOrder.get(keyVal) != null) && (displayOrder.get(keyVal) >= 0))
                {
                    displayedOrder.put(keyVal, displayOrder.get(keyVal));
                }
            }
        }

        return MapUtils.sortByValue(displayedOrder).keySet().toArray(new String[] {});
    }

    /**
     * Returns the live map, so a caller that changes it changes what the display methods and
     * validate see.
     */
    public Map<String, Integer> getDisplayOrder()
    {
        return displayOrder;
    }

    public void setDisplayOrder(Map<String, Integer> displayOrder)
    {
        // Stored as given; a null map makes isFeatureDisplayed false for every feature and
        // getNumberFeaturesDisplayed return 0, so validate then throws No displayed features.
        this.displayOrder = displayOrder;
    }

    public boolean isFeatureDisplayed(Feature feature)
    {
        if ((displayOrder == null) || displayOrder.isEmpty())
        {
            return false;
        }

        String keyVal = feature.toString();
        // This is a linear scan ignoring case, so a key that differs from feature.toString() only
        // in case still matches. A position of 0 gives true and a position of -1 gives false. If
        // two keys differ only in case, whichever the HashMap yields first decides.
        for (String key : displayOrder.keySet())
        {
            if (keyVal.equalsIgnoreCase(key))
            {
                return displayOrder.get(key) >= 0;
            }
        }

        // A feature missing from the map is treated like one with a negative position.
        return false;
    }

    /**
     * Counts the same entries that getDisplayOrderList keeps: non-null positions of 0 or more. The
     * defaults give 4, and setting SAFEWEB to -1 gives 3. Duplicate positions each count, so two
     * features both at 0 give 2.
     */
    public int getNumberFeaturesDisplayed()
    {
        int numFeaturesDisplayed = 0;
        if ((displayOrder != null) && !displayOrder.isEmpty())
        {
            for (String keyVal : displayOrder.keySet())
            {
                // As in getDisplayOrderList, null is checked before unboxing, so a null position
                // is skipped rather than throwing.
                if ((displayOrder.get(keyVal) != null) && (displayOrder.get(keyVal) >= 0))
                {
                    ++numFeaturesDisplayed;
                }
            }
        }

        return numFeaturesDisplayed;
    }

    public BaseFeatureUIConfig getConfig(Feature feature) throws AgentNotFoundException
    {
        // Each of the four cases returns its field, even if a setter stored null there. A constant
        // with no case reaches default and throws, which validate converts to
        // IllegalArgumentException. A null feature throws NullPointerException from the switch.
        switch (feature)
        {
            case SECUREWIFI:
                return secureWifiFeatureUI;
            case OPTIMIZE:
                return dataDoublerFeatureUI;
            case SAFEWEB:
                return safeWebFeatureUI;
            case BONDING:
                return wifiBoostFeatureUI;
            default:
                throw new AgentNotFoundException("No config for feature " + feature);
        }
    }

    @Override
    public void validate() throws IllegalArgumentException
    {
        // Make sure a config exists for all features.
        for (Feature feature : Feature.values())
        {
            try
            {
                // The returned config is discarded; only whether getConfig throws matters here.
                getConfig(feature);
            }
            catch (AgentNotFoundException e)
            {
                throw new IllegalArgumentException("No config for feature " + feature);
            }
        }

        // Both guards must hold: the map must exist, and at least one position must be 0 or more;
        // otherwise the else branch throws. For example, all four defaults set to -1 give a count
        // of 0 and fail.
        if ((displayOrder != null) && (getNumberFeaturesDisplayed() != 0))
        {
            for (String key : displayOrder.keySet())
            {
                try
                {
                    // Every key is parsed, hidden ones included, so an unparseable key fails
                    // validation even when its position is negative.
                    Feature.parse(key);
                }
                catch (AgentNotFoundException e)
                {
                    throw new IllegalArgumentException("Invalid feature: " + key);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException("No displayed features");
        }
    }
}
