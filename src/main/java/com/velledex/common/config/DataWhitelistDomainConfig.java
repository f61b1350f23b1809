/*
 * Keeps described domain entries whose names are regular expressions and reports whether a host
 * fully matches any of them. setDomains and validate both recompile the pattern list from the
 * current entries, so lookups follow the entries only after one of those calls. Matching and the
 * list swap share one lock. Equality and hashing cover the parent's state and the entries, but not
 * the compiled patterns.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataWhitelistDomainConfig extends DataWhitelistConfig
{
    private DataWhitelistDescribedItem[] domains = new DataWhitelistDescribedItem[0];
    private final Object domainsLock = new Object();
    /**
     * Derived from domains; a name that fails to compile gets no pattern, so this list can be
     * shorter than the array.
     */
    private final List<Pattern> domainPatterns = new ArrayList<>();

    public DataWhitelistDomainConfig()
    {
    }

    public DataWhitelistDescribedItem[] getDomains()
    {
        return domains;
    }

    public void setDomains(DataWhitelistDescribedItem[] domains)
    {
        this.domains = domains;

        initializePatterns();
    }
    
    public List<String> getDescriptions()
    {
    	List<String> descriptions = new ArrayList<>();
    	
    	if (domains != null)
    	{
	    	for (DataWhitelistDescribedItem domain : domains)
	    	{
	    		descriptions.add(domain.getDescription());
	    	}
    	}
    	
    	return descriptions;
    }

    @Override
    public void validate() throws IllegalArgumentException
    {
        super.validate();

        if (domains != null)
        {
            for (DataWhitelistDescribedItem domain : domains)
            {
                domain.validate();
            }
        }

        initializePatterns();
    }

    private void initializePatterns()
    {
        // Patterns are compiled into a local list first, so the lock is held only for the swap and
        // a concurrent lookup sees the old set or the new one, never a partial one.
        List<Pattern> _domainPatterns = new ArrayList<Pattern>();

        if (domains != null)
        {
            for (DataWhitelistDescribedItem domain : domains)
            {
                try
                {
                    _domainPatterns.add(Pattern.compile(domain.getName()));
                }
                catch (PatternSyntaxException e)
                {
                    // Invalid patterns are skipped
                }
            }
        }

        synchronized (domainsLock)
        {
            domainPatterns.clear();
            domainPatterns.addAll(_domainPatterns);
        }
    }

    public boolean isWhitelistedDomain(String host, HttpRequest request)
    {
        // The Host header is read only when host is null; a host passed in wins even if the header
        // differs.
        if (host == null && request != null && request.getHeaders() != null)
        {
            host = request.getHeaders().getHeader(HttpHeaders.HeaderName.HOST);
        }

        if (host != null)
        {
            synchronized (domainsLock)
            {
                for (Pattern p : domainPatterns)
                {
                    // matches() needs the whole host to fit the pattern: a pattern a\.b accepts
                    // a.b but not x.a.b.
                    if (p.matcher(host).matches())
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
    	return new HashCodeBuilder(17, 31).appendSuper(super.hashCode())
    								.append(domains)
    								.toHashCode();
    }

    @Override
	public boolean equals(Object obj) 
	{
    	boolean equals = false;
    	if (!(obj instanceof DataWhitelistDomainConfig))
    	{
    		equals = false;
    	}
    	else if (obj == this)
    	{
    		equals = true;
    	}
    	else
    	{
	    	 DataWhitelistDomainConfig that = (DataWhitelistDomainConfig) obj;
	    	 	 
	    	 // Arrays are compared element by element, so equal entries in the same order make
	    	 // equal configs even in distinct arrays; hashCode hashes the array the same way.
	    	 equals = new EqualsBuilder().appendSuper(super.equals(obj))
	    			 					 .append(domains, that.domains)
	    			 					 .isEquals();
    	}
    	return equals;
	}
}
