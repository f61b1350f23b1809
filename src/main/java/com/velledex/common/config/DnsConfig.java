/*
 * Holds the DNS settings: a method choosing between two named maps of per-protocol configs, a
 * default entry key, and enabled and available flags. setMethod and getEnabledConfig compare the
 * method exactly against enum constant names, while validate compares it ignoring case through
 * DnsMethods.matches. The map setters copy entries into the existing maps, and the map getters
 * return those live maps. validate requires the default entry to be a key of the map the method
 * names, and requires availability whenever the config is enabled.
 */
package com.velledex.common.config;

import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.TextUtils2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DnsConfig implements MoboConfigBase {

	private boolean enabled = false;
	
	private boolean available = false;
	
	public static enum DnsMethods
	{
		EXPLICIT("explicit"),
		CUSTOM("custom");
		
		
		private final String _name;
		
		private DnsMethods(String name)
		{
			_name = name;
		}
		
		/**
		 * Ignores case against the lowercase label, so Explicit matches EXPLICIT; toString, which
		 * setMethod and getEnabledConfig use, returns the constant name instead.
		 */
		public final boolean matches(String method)
		{
			return _name.equalsIgnoreCase(method);
		}
		
	};
	
	/**
	 * Empty until setMethod runs, and getEnabledConfig throws IllegalArgumentException while it is
	 * empty.
	 */
	private String method = "";
	
	/**
	 * Must be a key in the map the method selects, or validate throws.
	 */
	private String defaultEntry = "0";
	
	private Map<String, DnsProtocolConfig> explicit = new HashMap<String, DnsProtocolConfig>();
	
	private Map<String, DnsProtocolConfig> custom = new HashMap<String, DnsProtocolConfig>();
	
	
	public DnsConfig()
	{

	}
	
	public Map<String, DnsProtocolConfig> getEnabledConfig()
	{
		if(method.equals(DnsMethods.EXPLICIT.toString()))
		{
			return explicit;
		}
		else if(method.equals(DnsMethods.CUSTOM.toString()))
		{
			return custom;
		}
		else
		{
			throw new IllegalArgumentException("Unknown DNS method: " + method);
		}
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		boolean found = false;
		
		// Only a string equal to a constant's toString, such as EXPLICIT, is accepted; anything
		// else throws and leaves the current method unchanged.
		for(DnsMethods m : DnsMethods.values())
		{
			if(method.equals(m.toString()))
			{
				found = true;
				break;
			}
		}
		
		if(!found)	
		{
			throw new IllegalArgumentException("Unknown DNS method: " + method);
		}
		
		this.method = method;
	}
	
	public DnsProtocolConfig getExplicitConfig(int i)
	{
		// Keys are indexed in HashMap iteration order, not insertion order; an index outside 0 to
		// size minus 1 throws ArrayIndexOutOfBoundsException.
		String[] keys = explicit.keySet().toArray(new String[explicit.size()]);
		return explicit.get(keys[i]);
	}
	
	public Map<String, DnsProtocolConfig> getExplicit()
	{
		return explicit;
	}
	
	public Collection<DnsProtocolConfig> getExplicitConfigs()
	{
		return explicit.values();
	}
	
	public void setExplicit(Map<String, DnsProtocolConfig> explicit)
	{
		// Contents are replaced in place, so a map returned earlier by getExplicit sees the new
		// entries.
		this.explicit.clear();
		this.explicit.putAll(explicit);
	}
	
	public DnsProtocolConfig getCustom(String name) throws AgentNotFoundException
	{
		// The search ignores case, so with a key Dev, getCustom("dev") returns its config; with no
		// match it throws AgentNotFoundException.
		for(String configName : custom.keySet())
		{
			if (configName.equalsIgnoreCase(name))
			{
				return custom.get(configName);
			}
					
		}
		
		throw new AgentNotFoundException("No config for " + name);
	}
	
	public Collection<DnsProtocolConfig> getCustomConfigs()
	{
		return custom.values();
	}
	
	public Map<String, DnsProtocolConfig> getCustom()
	{
		return custom;
	}
	
	public void setCustom(Map<String, DnsProtocolConfig> custom)
	{
		this.custom.clear();
		this.custom.putAll(custom);
	}
	
	public String getDefaultEntry() {
		return defaultEntry;
	}

	public void setDefaultEntry(String defaultEntry) {
		this.defaultEntry = defaultEntry;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public void validate() throws IllegalArgumentException 
	{
		if(TextUtils2.hasText(method))
		{
			if(DnsMethods.EXPLICIT.matches(method) && !explicit.containsKey(defaultEntry))
			{
				throw new IllegalStateException(defaultEntry + " doesn't exist for " + method);
			}
			else if(DnsMethods.CUSTOM.matches(method) && !custom.containsKey(defaultEntry))
			{
				throw new IllegalStateException(defaultEntry + " doesn't exist for " + method);
			}
		}	
		
		// This runs after the default-entry check, so a missing default entry is reported first.
		if (enabled && !available)
		{
			throw new IllegalStateException("DnsConfig cannot be enabled and not available");
		}
	}
	
	
	
	
}
