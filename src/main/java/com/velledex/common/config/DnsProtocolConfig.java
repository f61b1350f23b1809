/*
 * Describes one DNS resolver entry: its protocol, the addresses or endpoint for that protocol, a
 * timeout, authentication settings and localized labels. Several setters check the current
 * protocol before storing a value, so setProtocol must run before them. With the default protocol
 * DOH, server, uri and contentType can be set, while servers4 and servers6 need the protocol to
 * equal IP exactly. validate performs no checks.
 */
package com.velledex.common.config;

public class DnsProtocolConfig implements MoboConfigBase {
	
	public static enum SupportedProtocols
	{
		IP("ip"),
		DOH("doh"),
		DOT("dot");
		
		private final String _name;
		
		private SupportedProtocols(String name)
		{
			_name = name;
		}
		
		/**
		 * Ignores case against the lowercase label, so DoH, doh and DOH all match DOH.
		 */
		public final boolean matches(String protocol)
		{
			return _name.equalsIgnoreCase(protocol);
		}
	};;
	
	public static enum CustomProtocolTypes
	{
		DEV("dev"),
		QA("qa"),
		PROD("prod");
		
		private final String _name;
		
		private CustomProtocolTypes(String name)
		{
			_name = name;
		}
		
		public final boolean matches(String protocol)
		{
			return _name.equalsIgnoreCase(protocol);
		}
	};;
	
	

	private String provider = "";
	
	/**
	 * Holds the constant name DOH, which DOH.matches accepts, so the DOH-only setters work without
	 * a prior setProtocol call.
	 */
	private String protocol = SupportedProtocols.DOH.toString();
	
	private String server;
	
	public static final String CONTENT_TYPE = "application/dns-message";
	
	private String uri;
	
	private String contentType = CONTENT_TYPE;
	
	private String[] servers4; 
	
	private String[] servers6; 
	
	/**
	 * 30 * 1000 milliseconds is 30 seconds; setTimeoutMillis stores any int without bounds.
	 */
	private int timeoutMillis = 30 * 1000;
	
	private AuthRequesterConfig auth = new AuthRequesterConfig();
	
	private String displayName;

	private String description;
	

	
	public DnsProtocolConfig()
	{

	}


	public String getProvider()
	{
		return provider;
	}
	
	
	
	public void setProvider(String provider)
	{
		this.provider = provider;
	}
	

	public String getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	public String[] getServers4() 
	{
		return servers4;
	}

	public void setServers4(String[] servers4)
	{
		// This check is case-sensitive: protocol must be exactly IP, so a protocol stored as ip
		// makes this setter throw.
		if(!protocol.equals(SupportedProtocols.IP.toString()))
		{
			throw new IllegalArgumentException("URI only applicable for DOH");
		}
		
		this.servers4 = servers4;
	}

	public String[] getServers6() 
	{
		return servers6;
	}

	public void setServers6(String[] servers6)
	{
		if(!protocol.equals(SupportedProtocols.IP.toString()))
		{
			throw new IllegalArgumentException("URI only applicable for DOH");
		}
		
		this.servers6 = servers6;
	}	
	
	public int getTimeoutMillis() 
	{
		return timeoutMillis;
	}

	public void setTimeoutMillis(int timeoutMillis) 
	{
		this.timeoutMillis = timeoutMillis;
	}	
	
	public AuthRequesterConfig getAuth() 
	{
		return auth;
	}

	public void setAuth(AuthRequesterConfig auth) 
	{
		this.auth = auth;
	}
	
	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		// Unlike the servers4 and servers6 setters, this check ignores case through matches.
		if(!SupportedProtocols.DOH.matches(protocol))
		{
			throw new IllegalArgumentException("URI only applicable for DOH");
		}
		
		this.server = server;
	}
	
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		if(!SupportedProtocols.DOH.matches(protocol))
		{
			throw new IllegalArgumentException("URI only applicable for DOH");
		}
		
		this.uri = uri;
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		if(!SupportedProtocols.DOH.matches(protocol))
		{
			throw new IllegalArgumentException("Content-Type only applicable for DOH");
		}
		
		this.contentType = contentType;
	}
	
	public String getDisplayName() 
	{
		// The raw value is stored, and each read resolves it through LocalizedTextConfig.get.
		return LocalizedTextConfig.get(displayName);
	}

	public void setDisplayName(String displayName) 
	{
		this.displayName = displayName;
	}

	public String getDescription() 
	{
		return LocalizedTextConfig.get(description);
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}


	/**
	 * No checks are made; an entry is accepted whatever its protocol and fields hold.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
			
	}


}
