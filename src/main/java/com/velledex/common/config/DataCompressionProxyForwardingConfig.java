package com.velledex.common.config;

import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpRequest;
import com.velledex.net.address.NetworkAddress;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.TextUtils2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/** Configuration for forwarding requests through the data compression proxy (DCP). */
public class DataCompressionProxyForwardingConfig implements MoboConfigBase
{
	private static final long serialVersionUID = -2737279692994673893L;
	private ServerRegion serverRegion = ServerRegion.AUTO;
    private boolean enableForwarding = true;
    private boolean enableForwardingCellularOnly = false;
    private boolean enableProxyAuth = false;
    private boolean enableMoboProxyAuth = true;
    /**
     * Hostname per region in normal compression mode. A region with no entry makes
     * getProxyHostname return null.
     */
    private Map<ServerRegion, String> proxyHostnameMap = new HashMap<ServerRegion, String>();
    private Map<ServerRegion, String> maxProxyHostnameMap = new HashMap<ServerRegion, String>();
    private int proxyPort = 80;
    private boolean useSSL = false;
    private boolean isMaxCompression = false;
    private String proxyAuthHeader = "PROXY_AUTH_HEADER_PLACEHOLDER";
    private String moboProxyAuthHeader = "MOBO_PROXY_AUTH_HEADER_PLACEHOLDER";
    private String moboDcpResponseHeader = "x-mobo-proxy";
    /** list of subnets that should not be intercepted */
    private String[] proxyBypass = new String [] {
    		"127.0.0.0/8", // local loopback
    		"10.0.0.0/8", // A block
    		"172.16.0.0/12", // B block
    		"192.168.0.0/16" // C block
    		};
    /**
     * Parsed form of proxyBypass. It stays null until setProxyBypassSubnets runs with a non-null
     * proxyBypass, which happens in setProxyBypass, validate and the copy constructor.
     */
    private List<NetworkAddress> proxyBypassSubnets;
    private int forwardingErrorBackoffMS = 30000;
    private int consecutiveErrorsForBackoff = 5;
    private RequestMatcherConfig[] excludes = {};
    private int accessibilityTestTimeoutMS = 5000;
    private int accessibilityTestIntervalMS = 60000;
    private String dcpTestUserAgent = "mobo-dcp-tester";
    private int testRetryDelayMS = 5000;
    private int testRetryMax = 6;
    /**
     * Each pattern must match the whole app name, because isExcludedRequest uses matches(). For
     * example "(?i)com\\.HBO" matches "com.hbo" but not "com.hbo.hbonow", which is why that name
     * has its own entry.
     */
    private String[] excludedApps = {
    		"(?i)org\\.zwanoo\\.android\\.speedtest", 
    		"(?i)com\\.birdstep\\.android\\.cm",
    		"(?i)com\\.HBO",
    		"(?i)com\\.hbo\\.hbonow",
    		"(?i)com\\.nperf\\.tester"
    };
    /**
     * Filled from excludedApps by createExcludedAppsRegEx. Patterns that fail to compile are left
     * out.
     */
    private List<Pattern> excludedAppsRegEx = new ArrayList<Pattern>();
    /**
     * By default only 504 causes a retry.
     */
    private int[] retryableStatusCodes = { 504 };
    /** Requests that may be offered a non-secure DCP retry prompt when SSL is used (may be null). */
    protected NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests = null;
    private boolean compressing;
    
    /**
     * Default constructor.
     */
    public DataCompressionProxyForwardingConfig()
    {
    	this.proxyHostnameMap = new HashMap<ServerRegion, String>();
    	this.proxyHostnameMap.put(ServerRegion.AUTO, "dcp.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.US_WEST, "dcp-usw.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.US_EAST, "dcp-use.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.EU, "dcp-eu.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.ASIA_PACIFIC, "dcp-ap.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.QA, "dcp-qa.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.DEV, "dcp-dev.compression.example");
    	this.proxyHostnameMap.put(ServerRegion.US, "dcp.compression.example");
    	this.maxProxyHostnameMap = new HashMap<ServerRegion, String>();
    	this.maxProxyHostnameMap.put(ServerRegion.AUTO, "dcp-max.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.US_WEST, "dcp-max-usw.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.US_EAST, "dcp-max-use.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.EU, "dcp-max-eu.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.ASIA_PACIFIC, "dcp-max-ap.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.QA, "dcp-max-qa.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.DEV, "dcp-max-dev.compression.example");
    	this.maxProxyHostnameMap.put(ServerRegion.US, "dcp-max.compression.example");
    }
    
    /**
     * Create a DataCompressionProxyForwardingConfig from another instance.
     * @param config source instance
     */
    public DataCompressionProxyForwardingConfig(DataCompressionProxyForwardingConfig config)
    {
    	// The field initializers give this instance empty maps of its own, so entries are copied
    	// in. The hostname strings are shared, but the maps are not.
    	for(ServerRegion region : config.proxyHostnameMap.keySet())
    	{
    		this.proxyHostnameMap.put(region, config.proxyHostnameMap.get(region));
    	}
    	for(ServerRegion region : config.maxProxyHostnameMap.keySet())
    	{
    		this.maxProxyHostnameMap.put(region, config.maxProxyHostnameMap.get(region));
    	}
    	this.serverRegion = config.getServerRegion();
        this.enableForwarding = config.enableForwarding;
        this.enableProxyAuth = config.enableProxyAuth;
        this.enableMoboProxyAuth = config.enableMoboProxyAuth;
        this.proxyPort = config.proxyPort;
        this.useSSL = config.useSSL;
        this.isMaxCompression = config.isMaxCompression;
        this.enableForwardingCellularOnly = config.enableForwardingCellularOnly;
        this.proxyAuthHeader = config.proxyAuthHeader;
        this.moboProxyAuthHeader = config.moboProxyAuthHeader;
        this.moboDcpResponseHeader = config.moboDcpResponseHeader;
        // Copying the text and reparsing gives this instance its own NetworkAddress list instead
        // of sharing the source's.
        if (config.proxyBypass != null)
        {
        	this.proxyBypass = new String[config.proxyBypass.length];
        	System.arraycopy(config.proxyBypass, 0, this.proxyBypass, 0, config.proxyBypass.length);
        }
        this.setProxyBypassSubnets();
        this.forwardingErrorBackoffMS = config.forwardingErrorBackoffMS;
        this.consecutiveErrorsForBackoff = config.consecutiveErrorsForBackoff;
        // When the source has null excludes, this instance keeps its default empty array.
        if (config.excludes != null)
        {
        	this.excludes = new RequestMatcherConfig[config.excludes.length];
        	System.arraycopy(config.excludes, 0, this.excludes, 0, config.excludes.length);
        }
        this.accessibilityTestTimeoutMS = config.accessibilityTestTimeoutMS;
        this.accessibilityTestIntervalMS = config.accessibilityTestIntervalMS;
        this.dcpTestUserAgent = config.dcpTestUserAgent;
        this.testRetryDelayMS = config.testRetryDelayMS;
        this.testRetryMax = config.testRetryMax;
        if (config.excludedApps != null)
        {
        	this.excludedApps = new String[config.excludedApps.length];
        	System.arraycopy(config.excludedApps, 0, this.excludedApps, 0, config.excludedApps.length);
        }
        // Compiled from the copied text into this instance's own pattern list.
        this.createExcludedAppsRegEx();
        if (config.nonSecureRetryRequests != null)
        {
        	this.nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[config.nonSecureRetryRequests.length];
        	// This is a shallow copy, so the prompt config objects are shared with the source.
        	System.arraycopy(config.nonSecureRetryRequests, 0, this.nonSecureRetryRequests, 0, config.nonSecureRetryRequests.length);
        }
        this.compressing = config.compressing;
        this.retryableStatusCodes = config.retryableStatusCodes == null ? null : config.retryableStatusCodes.clone();
    }
    
    /**
     * Returns the config that should be used to re-try the supplied URL and request (if necessary).
     * @param url relative or absolute URL
     * @param request original request
     * @return null if no config found that applies
     */
    public NonSecureDCPRetryPromptConfig getNonSecureRetryPromptConfig(String url, HttpRequest request)
    {
    	NonSecureDCPRetryPromptConfig result = null;
    	
    	// Retry prompts apply only when SSL is used. The first config in array order that yields
    	// prompt HTML wins.
    	if (this.useSSL && 
    		this.nonSecureRetryRequests != null)
    	{
    		for(NonSecureDCPRetryPromptConfig config : this.nonSecureRetryRequests)
    		{
    			if (config.getPromptHtmlForRequest(url, request) != null)
    			{
    				result = config;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }
    
    /** Gets the DCP proxy hostname for the current compression mode and server region. */
    public String getProxyHostname()
    {
    	// Max compression switches to the other map. The lookup returns null when the current
    	// region has no entry.
    	Map<ServerRegion, String> hostMap = isMaxCompression ? maxProxyHostnameMap : proxyHostnameMap;
    	return hostMap.get(this.serverRegion);
    }
    
    /** Sets the DCP proxy hostname map. */
    public void setProxyHostnameMap(Map<String, String> hostnameMap)
    {
    	// Entries are merged in, so regions missing from the input keep their current hostname.
    	// Keys must be names that ServerRegion.valueOf accepts.
    	for(String region : hostnameMap.keySet())
    	{
    		this.proxyHostnameMap.put(ServerRegion.valueOf(region), hostnameMap.get(region));
    	}
    }
    
    /** Sets the DCP proxy hostname map directly, don't use unless you know what you are doing. */
    public void setProxyHostnameMapDirectly(Map<ServerRegion, String> hostnameMap)
    {
    	// Stores the caller's map object itself, so later changes to it, including merges through
    	// setProxyHostnameMap, affect both sides.
    	this.proxyHostnameMap = hostnameMap;
    }
    
    /** Gets the max compression DCP proxy hostname. */
    public String getMaxProxyHostname()
    {
    	return this.maxProxyHostnameMap.get(this.serverRegion);
    }
    
    /** Sets the max compression DCP proxy hostname map. */
    public void setMaxProxyHostnameMap(Map<String, String> hostnameMap)
    {
    	for(String region : hostnameMap.keySet())
    	{
    		this.maxProxyHostnameMap.put(ServerRegion.valueOf(region), hostnameMap.get(region));
    	}
    }
    
    /** Gets the DCP server region. */
    public ServerRegion getServerRegion()
    {
        return this.serverRegion;
    }
    
    /** Sets the DCP server region. */
    public void setServerRegion(ServerRegion serverRegion)
    {
    	this.serverRegion = serverRegion;
    }
    
    /** Gets the DCP proxy port. */
    public int getProxyPort()
    {
        return this.proxyPort;
    }
    
    /** Sets the DCP proxy port. */
    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }
    
    /** Gets whether to use SSL with DCP. */
    public boolean isUseSSL()
    {
        return this.useSSL;
    }
    
    /** Sets whether to use SSL with DCP. */
    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = useSSL;
    }
    
    /** Gets whether DCP compression is in max mode. */
    public boolean isMaxCompression()
    {
        return this.isMaxCompression;
    }
    
    /** Sets whether DCP compression is in max mode. */
    public void setIsMaxCompression(boolean isMaxCompression)
    {
        this.isMaxCompression = isMaxCompression;
    }
    
    /** Gets the enableForwarding flag. */
    public boolean isEnableForwarding()
    {
        return this.enableForwarding;
    }
    
    /** Sets the enableForwarding flag. */
    public void setEnableForwarding(boolean enableForwarding)
    {
        this.enableForwarding = enableForwarding;
    }
    
    /** Gets the enableForwardingCellularOnly flag. */
    public boolean isEnableForwardingCellularOnly()
    {
        return this.enableForwardingCellularOnly;
    }
    
    /** Sets the enableForwardingCellularOnly flag. */
    public void setEnableForwardingCellularOnly(boolean enableForwardingCellularOnly)
    {
        this.enableForwardingCellularOnly = enableForwardingCellularOnly;
    }
    
    /** Gets how long (in MS) forwarding backs off after repeated errors. */
    public int getForwardingErrorBackoffMS()
    {
        return this.forwardingErrorBackoffMS;
    }
    
    /** Sets how long (in MS) forwarding backs off after repeated errors. */
    public void setForwardingErrorBackoffMS(int forwardingErrorBackoffMS)
    {
        this.forwardingErrorBackoffMS = forwardingErrorBackoffMS;
    }

    /**
     * Gets the maximum number of connection errors to occur on the DCP proxy before
     * forwarding will be suspended for the duration specified in forwardingErrorBackoffMS.
     */
    public int getConsecutiveErrorsForBackoff()
    {
        return this.consecutiveErrorsForBackoff;
    }
    
    /**
     * Sets the maximum number of connection errors to occur on the DCP proxy before
     * forwarding will be suspended for the duration specified in forwardingErrorBackoffMS.
     */
    public void setConsecutiveErrorsForBackoff(int errorsForBackoff)
    {
        this.consecutiveErrorsForBackoff = errorsForBackoff;
    }
    
    /** Gets the header sent for authentication to DCP proxy. */
    public String getProxyAuthHeader()
    {
    	return this.proxyAuthHeader;
    }
    
    /** Sets the header sent for authentication to DCP proxy. */
    public void setProxyAuthHeader(String header)
    {
    	this.proxyAuthHeader = header;
    }
    
    /** Gets whether to enable proxy authentication header. */
    public boolean isEnableProxyAuth()
    {
        return this.enableProxyAuth;
    }
    
    /** Sets whether to enable proxy authentication header. */
    public void setEnableProxyAuth(boolean val)
    {
    	this.enableProxyAuth = val;
    }
    
    /** Gets the Mobo proxy authorization header value. */
    public String getMoboProxyAuthHeader()
    {
    	return this.moboProxyAuthHeader;
    }
    
    /** Sets the Mobo proxy authorization header value. */
    public void setMoboProxyAuthHeader(String passcode)
    {
    	this.moboProxyAuthHeader = passcode;
    }
    
    /** Gets whether to enable the Mobo proxy authorization header. */
    public boolean isEnableMoboProxyAuth()
    {
        return this.enableMoboProxyAuth;
    }
    
    /** Sets whether to enable the Mobo proxy authorization header. */
    public void setEnableMoboProxyAuth(boolean val)
    {
    	this.enableMoboProxyAuth = val;
    }
    
    /** Gets the name of the header expected in responses from the Mobo DCP proxy. */
    public String getMoboDcpResponseHeader()
    {
    	return this.moboDcpResponseHeader;
    }
    
    /** Sets the name of the header expected in responses from the Mobo DCP proxy. */
    public void setMoboDcpResponseHeader(String header)
    {
    	this.moboDcpResponseHeader = header;
    }
    
    /** Gets the list of subnets that may not be intercepted through DCP. */
    public String[] getProxyBypass()
    {
        return this.proxyBypass;
    }
    
    /** Sets the list of subnets that may not be intercepted through DCP. */
    public void setProxyBypass(String[] subnets)
    {
        // A null list leaves the previously parsed subnets in place.
        this.proxyBypass = subnets;
        this.setProxyBypassSubnets();
    }

    /** Adds the subnet string to the list of subnets that may not be intercepted through DCP. */
    public void addProxyBypassSubnet(String subnet)
    {
    	// Requires proxyBypassSubnets to have been built already. The new subnet is added only to
    	// the parsed list, not to the proxyBypass text.
    	try
    	{
			this.proxyBypassSubnets.add(new NetworkAddress(subnet));
		}
    	catch (IllegalArgumentException e)
    	{
    		// invalid subnets are ignored
		}
    }

	/** Sets the list of subnets that may not be intercepted through DCP, using the proxyBypass text list. */
	private void setProxyBypassSubnets()
	{
        // Builds a fresh list each time, so entries added through addProxyBypassSubnet are dropped
        // on rebuild.
        if (this.proxyBypass != null)
        {
            this.proxyBypassSubnets = new ArrayList<NetworkAddress>();
            for(String subnet : this.proxyBypass)
            {
            	this.addProxyBypassSubnet(subnet);
            }
        }
	}
    
    /**
     * Returns true if the host address passed in matches an entry in the proxyBypassSubnets list.
     */
    public boolean isProxyBypassAddress(String hostname)
    {
    	// Returns false while the parsed subnet list has not been built.
    	if (this.proxyBypassSubnets != null)
    	{
    		for(NetworkAddress subnet : this.proxyBypassSubnets)
    		{
    			InetAddress addr = null;
    			
    			try
    			{
    				// If resolution throws IllegalArgumentException, only the current subnet is
    				// skipped and the loop continues with the next one.
    				addr = NetworkAddress.resolveHost(hostname);
    				boolean match = false;
    				// Address families are compared by class, so an IPv4 entry never matches an
    				// IPv6 address, and the reverse.
    				if (subnet.address.getClass().equals(addr.getClass()))
    				{
    					if (subnet.prefixLength < 0)
    					{
    						// no CIDR - just test for ip address equality
    						match = addr.equals(subnet.address);
    					}
    					else
    					{
    						// test within CIDR subnet
							byte[] addrBytes = addr.getAddress();
	    					byte[] subnetBytes = subnet.address.getAddress();
	    					
	    					int remainder = subnet.prefixLength % 8;
	    					
	    					byte[] mask = new byte[subnet.prefixLength / 8 + (remainder == 0 ? 0 : 1)];
	    					Arrays.fill(mask, 0, remainder == 0 ? mask.length : mask.length - 1, (byte)0xff);
	    					if (remainder != 0)
	    					{
	    						mask[mask.length - 1] = (byte)((1 << remainder) - 1 << (8 - remainder));
	    					}
	    					
	    					match = true; // initialize optimistically
	    	    			// Only the first mask.length bytes are compared. With a prefix of 0
	    	    			// the mask is empty, so any address of the same family matches.
	    	    			for(int i = 0; i < mask.length; ++i)
	    	    			{
	    	    				if ((addrBytes[i] & mask[i]) != (subnetBytes[i] & mask[i]))
	    	    				{
	    	    					match = false;
	    	    					break;
	    	    				}
	    	    			}
    					}
    				}
    				
    				if (match)
    				{
    					return true;
    				}
    			}
    			catch (IllegalArgumentException e)
    			{
    				// ignore addresses we can't resolve
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Gets the list of http requests to explicitly exclude from being
     *  forwarded through DCP.
     */
    public RequestMatcherConfig[] getExcludes()
    {
        return excludes;
    }
    
    /**
     * Sets the list of http requests to explicitly exclude from being
     *  forwarded through DCP.
     */
    public void setExcludes(RequestMatcherConfig[] excludes)
    {
        // The clone is shallow, so matcher objects are shared with the caller. A null argument
        // throws NullPointerException.
        this.excludes = excludes.clone();
    }
    
    /**
     * Gets name patterns to identify Android apps that should not be forwarded through DCP.
     */
    public String[] getExcludedApps()
    {
        // Returns the internal array. Editing its entries does not recompile the patterns until
        // setExcludedApps or validate runs.
        return excludedApps;
    }
    
    /**
     * Compiles the excluded app name patterns, skipping any that are invalid.
     */
    private void createExcludedAppsRegEx()
    {
    	this.excludedAppsRegEx = new ArrayList<Pattern>();
    	if (this.excludedApps != null)
    	{
    		for(String pattern : this.excludedApps)
        	{
        		try
				{
					this.excludedAppsRegEx.add(Pattern.compile(pattern));
				}
				catch (Throwable t)
				{
					// noop - just don't add pattern and continue
				}
        	}
    	}
    }
    
    /**
     * Sets the list of app name patterns to identify Android apps that should not be forwarded through DCP.
     */
    public void setExcludedApps(String[] excludedApps)
    {
        // Compiled patterns replace the contents of excludedAppsRegEx.
        this.excludedApps = excludedApps;
        this.createExcludedAppsRegEx();
    }
    
    /**
     * Returns true if a request is explicitly excluded by excludes config or the requesting application name matches one in the list to exclude.
     * @param hostname
     * @param request
     * @param appName name of Android application associated with request (or null)
     */
    public boolean isExcludedRequest(String hostname, HttpRequest request, String appName)
    {
    	// Request matchers are checked only when there is a request. App name patterns are still
    	// checked when request is null.
    	if (this.excludes != null && request != null)
    	{
    		for(RequestMatcherConfig matcher : this.excludes)
    		{
    			if (matcher.isMatch(true, hostname, request.getPath(false), request.getMethod()))
    			{
    				return true;
    			}
    		}
    	}
    	if (appName != null)
    	{
	    	for(Pattern pattern : this.excludedAppsRegEx)
	    	{
	    		// matches() requires the entire app name to match, not just a prefix or substring.
	    		if (pattern.matcher(appName).matches())
	    		{
	    			return true;
	    		}
	    	}
    	}
        return false;
    }
    
    /**
     * Gets the timeout (in MS) for the connection that tests whether the DCP proxy is accessible.
     */
    public int getAccessibilityTestTimeoutMS()
    {
        return accessibilityTestTimeoutMS;
    }
    
    /**
     * Sets the timeout (in MS) for the connection that tests whether the DCP proxy is accessible.
     */
    public void setAccessibilityTestTimeoutMS(int accessibilityTestTimeoutMS)
    {
        this.accessibilityTestTimeoutMS = accessibilityTestTimeoutMS;
    }
    
    /**
     * Gets the interval (in MS) between tests of whether the DCP proxy is accessible.
     */
    public int getAccessibilityTestIntervalMS()
    {
        return accessibilityTestIntervalMS;
    }
    
    /**
     * Sets the interval (in MS) between tests of whether the DCP proxy is accessible.
     */
    public void setAccessibilityTestIntervalMS(int accessibilityTestIntervalMS)
    {
        this.accessibilityTestIntervalMS = accessibilityTestIntervalMS;
    }
    
    /** Gets the value put in the user-agent header to identify only-for-test connections. */
    public String getDcpTestUserAgent()
    {
        return dcpTestUserAgent;
    }
    
    /** Sets the value put in the user-agent header to identify only-for-test connections. */
    public void setDcpTestUserAgent(String dcpTestUserAgent)
    {
        this.dcpTestUserAgent = dcpTestUserAgent;
    }
    
    /**
     * Throws an IllegalArgumentException if this object has not been properly initialized.
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
    	// Each exclude and retry prompt config must validate, or its IllegalArgumentException
    	// propagates out of this method.
    	if (this.excludes != null)
    	{
    		for(RequestMatcherConfig ex : this.excludes)
    		{
    			ex.validate();
    		}
    	}
        if (this.nonSecureRetryRequests != null)
        {
        	for(NonSecureDCPRetryPromptConfig retry : this.nonSecureRetryRequests)
        	{
        		retry.validate();
        	}
        }
        // rebuild the lists derived from the text settings
        this.setProxyBypassSubnets();
        this.createExcludedAppsRegEx();
    }
    
    /**
     * Adds the enabled proxy authorization headers to a DCP-forwarded request, where not already present.
     * @param request request to update (modified in place)
     * @return request passed in (modified in place)
     */
    public HttpRequest updateDcpRequest(HttpRequest request)
    {
    	// A header already on the request is never overwritten, so only missing auth headers are
    	// added.
    	if (isEnableMoboProxyAuth() &&
    		request.getHeaders().getHeader(HeaderName.MOBO_PROXY_AUTHORIZATION) == null)
    	{
    		request.getHeaders().setHeader(HeaderName.MOBO_PROXY_AUTHORIZATION, getMoboProxyAuthHeader());
    	}
    	
    	if (isEnableProxyAuth() && request.getHeaders().getHeader(HeaderName.CHROME_PROXY) == null)
    	{
    		request.getHeaders().setHeader(HeaderName.CHROME_PROXY, getProxyAuthHeader());
    	}
    	
    	return request;
    }
    
    private boolean isDcpTesterUserAgent(HttpRequest request)
    {
    	// Requests with no header object never count as test requests.
    	return request.getHeaders() != null && 
    		TextUtils2.nullToEmpty(request.getHeaders().getHeader(HeaderName.USER_AGENT)).equals(this.dcpTestUserAgent);
    }
    
    /**
     * Removes the proxy authorization headers from a non-DCP request, unless it is a DCP test request.
     * @param request request to update (modified in place)
     * @return request passed in (modified in place)
     */
    public HttpRequest cleanNonDcpRequest(HttpRequest request)
    {
    	// A null request is returned as is. Requests from the test user agent keep their auth
    	// headers.
    	if (request != null && !isDcpTesterUserAgent(request))
    	{
    		request.getHeaders().removeHeader(HeaderName.MOBO_PROXY_AUTHORIZATION);
    		request.getHeaders().removeHeader(HeaderName.CHROME_PROXY);
    	}
    	
    	return request;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("DCPConfig: ");
        sb.append("enableForwarding=");
        sb.append(enableForwarding);
        sb.append(" proxyHostname=");
        // Chooses the same hostname that getProxyHostname returns.
        sb.append(isMaxCompression ? maxProxyHostnameMap.get(this.serverRegion) : proxyHostnameMap.get(this.serverRegion));
        sb.append(" proxyPort=");
        sb.append(proxyPort);
        sb.append(" useSSL=");
        sb.append(useSSL);
        return sb.toString();
    }

	/** The amount of time between tests. */
	public int getTestRetryDelayMS()
	{
		return testRetryDelayMS;
	}

	/** The amount of time between tests. */
	public void setTestRetryDelayMS(int testRetryDelayMS)
	{
		this.testRetryDelayMS = testRetryDelayMS;
	}

	/** The number of times to test for accessibility before giving up. */
	public int getTestRetryMax()
	{
		return testRetryMax;
	}

	/** The number of times to test for accessibility before giving up. */
	public void setTestRetryMax(int testRetryMax)
	{
		this.testRetryMax = testRetryMax;
	}
	
	/** Returns true if the request has a cookie that can be used to bypass DCP-forwarding, or false otherwise. */
	public boolean requestHasBypassCookie(HttpRequest request)
	{
		boolean result = false;
		// The request must be non-null. The raw Cookie header text is searched for each configured
		// bypass cookie name.
		String cookies = request.getHeaders().getHeader(HeaderName.COOKIE);
		if (cookies != null &&
			this.nonSecureRetryRequests != null)
		{
			for(NonSecureDCPRetryPromptConfig retry : this.nonSecureRetryRequests)
			if (retry.getPromptHtml() != null && retry.getPromptHtml().getBypassCookieName() != null
				&& cookies.contains(retry.getPromptHtml().getBypassCookieName()))
			{
				return true;
			}
		}
		return result;
	}

	public NonSecureDCPRetryPromptConfig[] getNonSecureRetryRequests()
	{
		return nonSecureRetryRequests;
	}
	
	/**
	 * Writes data about the stored and computed preferences when debug-level logging is enabled.
	 */
	public void debugDump(Logger logger)
	{
		// Nothing is built unless debug logging is enabled. Only the map for the active
		// compression mode is dumped.
		if (logger.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder(toString());
			if (isMaxCompression)
			{
				sb.append(" serverRegion=");
				sb.append(this.serverRegion.toString());
				sb.append(" maxProxyHostnameMap keys=");
		        sb.append(Arrays.toString(this.maxProxyHostnameMap.keySet().toArray(new ServerRegion[0])));
		        sb.append(" maxProxyHostnameMap values=");
		        sb.append(Arrays.toString(this.maxProxyHostnameMap.values().toArray(new String[0])));
			}
			else // normal compression
			{
				sb.append(" serverRegion=");
				sb.append(this.serverRegion.toString());
		        sb.append(" proxyHostnameMap keys=");
		        sb.append(Arrays.toString(this.proxyHostnameMap.keySet().toArray(new ServerRegion[0])));
		        sb.append(" proxyHostnameMap values=");
		        sb.append(Arrays.toString(this.proxyHostnameMap.values().toArray(new String[0])));
			}
	        logger.debug(sb.toString());
		}
	}

	/** Gets the HTTP status codes that cause a request to be retried. */
	public int[] getRetryableStatusCodes()
	{
		return retryableStatusCodes;
	}

	/** Sets the HTTP status codes that cause a request to be retried. */
	public void setRetryableStatusCodes(int[] retryableStatusCodes)
	{
		this.retryableStatusCodes = retryableStatusCodes;
	}
	
	/**
	 * Determines if an http status code received should be retried.
	 * @param statusCode http status code received
	 * @return true if request should be retried
	 */
	public boolean isRetryableStatusCode(int statusCode)
	{
		// A null array means no status code is retried.
		if (this.retryableStatusCodes != null)
		{
			for(int code : retryableStatusCodes)
			{
				if (code == statusCode)
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/** Gets the proxy hostname map. */
	public Map<ServerRegion, String> getProxyHostnameMap()
	{
		return this.proxyHostnameMap;
	}
	
	/** Gets the max compression proxy hostname map. */
	public Map<ServerRegion, String> getMaxProxyHostnameMap()
	{
		return this.maxProxyHostnameMap;
	}
	
	public void setNonSecureRetryRequests(NonSecureDCPRetryPromptConfig[] configs)
	{
		this.nonSecureRetryRequests = configs;
	}
	
	public boolean isCompressing()
	{
		return this.compressing;
	}
	
	public void setCompressing(boolean compressing)
	{
		this.compressing = compressing;
	}
}
