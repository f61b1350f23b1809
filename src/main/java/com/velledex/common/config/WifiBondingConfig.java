package com.velledex.common.config;

import com.velledex.settings.exceptions.AgentNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi Boost: the bonding policies (each a Wi-Fi threshold and a load-balancing percent), the
 * connection test and the DNS heartbeat.
 */
public class WifiBondingConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  public static class DNSHeartbeatConfig implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private long dnsHeartbeatIntervalMS = 30000;
    private long connectIdleThresholdMS = 60000;
    private long tcpIdleThresholdMS = 10000;
    private String dnsHeartbeatQuery = "localhost";

    public boolean isEnabled()
    {
      return enabled;
    }

    public long getDnsHeartbeatIntervalMS()
    {
      return dnsHeartbeatIntervalMS;
    }

    public long getConnectIdleThresholdMS()
    {
      return connectIdleThresholdMS;
    }

    public long getTcpIdleThresholdMS()
    {
      return tcpIdleThresholdMS;
    }

    public String getDnsHeartbeatQuery()
    {
      return dnsHeartbeatQuery;
    }
  }

  /** The default policy's name. */
  private String policy;
  private String[] policyNames = {};
  private String[] policyDescriptionTitles = {};
  private String[] policyDescriptionTexts = {};
  /** Per policy name: {Wi-Fi threshold, load-balancing percent}. */
  private Map<String, List<String>> policyValues = new HashMap<String, List<String>>();
  private List<String> settingsDescriptions = new ArrayList<String>();
  private String[] cellularOnlyAgents = {};
  /** Remote addresses (matched within the address's text) whose connections are not reset. */
  private String[] resetConnectionBlacklist = {};
  private String connectionTestAddress;
  private int connectionTestPort = 80;
  private int connectionTestTimeoutMS = 5000;
  private DNSHeartbeatConfig dnsHeartbeatConfig = new DNSHeartbeatConfig();

  public String getPolicy()
  {
    return policy;
  }

  public String[] getPolicyNames()
  {
    return policyNames;
  }

  public String[] getPolicyDescriptionTitles()
  {
    return policyDescriptionTitles;
  }

  public String[] getPolicyDescriptionTexts()
  {
    return policyDescriptionTexts;
  }

  public String[] getPolicyValues(String policyName) throws AgentNotFoundException
  {
    List<String> values = policyValues.get(policyName);
    if (values == null)
    {
      throw new AgentNotFoundException("No bonding policy: " + policyName);
    }
    return values.toArray(new String[0]);
  }

  public int getPolicyIndex(String policyName) throws AgentNotFoundException
  {
    for (int i = 0; i < policyNames.length; i++)
    {
      if (policyNames[i].equals(policyName))
      {
        return i;
      }
    }
    throw new AgentNotFoundException("No bonding policy: " + policyName);
  }

  public List<String> getSettingsDescriptions()
  {
    return settingsDescriptions;
  }

  public String[] getCellularOnlyAgents()
  {
    return cellularOnlyAgents;
  }

  public boolean isResetConnectionBlacklistedDomain(String address)
  {
    for (String listed : resetConnectionBlacklist)
    {
      if (address.contains(listed))
      {
        return true;
      }
    }
    return false;
  }

  public String getConnectionTestAddress()
  {
    return connectionTestAddress;
  }

  public int getConnectionTestPort()
  {
    return connectionTestPort;
  }

  public int getConnectionTestTimeoutMS()
  {
    return connectionTestTimeoutMS;
  }

  public DNSHeartbeatConfig getDnsHeartbeatConfig()
  {
    return dnsHeartbeatConfig;
  }

  /**
   * Every named policy, the default one included, needs its two values.
   */
  @Override
  public void validate() throws IllegalArgumentException
  {
    for (String name : policyNames)
    {
      List<String> values = policyValues.get(name);
      if (values == null || values.size() != 2)
      {
        throw new IllegalArgumentException("Bonding policy needs a threshold and a percent: " + name);
      }
    }
    if (policy != null && !policyValues.containsKey(policy))
    {
      throw new IllegalArgumentException("Default bonding policy not defined: " + policy);
    }
  }
}
