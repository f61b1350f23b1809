package com.velledex.common.config;

import com.velledex.common.data.account.Account;
import com.velledex.net.util.HostMatcher;
import com.velledex.settings.exceptions.AgentNotFoundException;

public class AccountMatchConfig extends RequestMatcherConfig {

  /** what hosts match the account when matching with this config. */
  private boolean hostPort = false, _hostMatch = false;

  private static final long serialVersionUID = 580969513207867911L;

  /**
   * The first matching config is cast to AccountMatchConfig, so matchers that can match first must
   * be of that type.
   */
  public static AccountMatchConfig getFirstMatch(RequestMatcherConfig[] matchers, Account acct,
      boolean allowRegExp, String targetUrlString, String method, String ntlmData)
      throws AgentNotFoundException {
    // Find the first match.
    AccountMatchConfig config = (AccountMatchConfig) RequestMatcherConfig.getFirstMatch(matchers,
        allowRegExp, targetUrlString, method, ntlmData);
    // With both flags off the host is not checked. hostPort calls matchesHost with false as its
    // last argument and hostMatch with true; either failing throws instead of returning the
    // config.
    if ((config.getHostPort() && !HostMatcher.matchesHost(acct.url, acct.getHostMatchOptions(), targetUrlString, false))
        || (config.isHostMatch() && !HostMatcher.matchesHost(acct.url, acct.getHostMatchOptions(), targetUrlString, true))) {
      throw new AgentNotFoundException("Mismatch on the host/port: reqUrl=" + targetUrlString
          + " acctUrl=" + acct.url);
    }
    return config;
  }

  /**
   * @param v the hostPort to set
   */
  public void setHostPort(boolean v) {
    this.hostPort = v;
  }

  /** hosts have to match (with the port number). */
  public boolean getHostPort() {
    return hostPort;
  }

  /**
   * @param hostOnly the hostMatch to set
   */
  public void setHostMatch(boolean hostOnly) {
    this._hostMatch = hostOnly;
  }

  /** hosts have to match. */
  public boolean isHostMatch() {
    return _hostMatch;
  }
}
