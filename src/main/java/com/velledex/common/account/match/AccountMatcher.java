/*
 * Keeps a set of accounts and answers whether a target URL matches the host and port of any of
 * them. Both methods lock the set, so additions and lookups from different threads do not
 * interleave.
 */
package com.velledex.common.account.match;

import com.velledex.common.data.account.Account;
import com.velledex.net.util.HostMatcher;
import com.velledex.settings.logging.LoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class AccountMatcher {

  private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(AccountMatcher.class.getName());
  /**
   * Guarded by synchronizing on the set itself, in both addAccount and matchesRequest.
   */
  private final Set<Account> accounts = new HashSet<Account>();

  public final void addAccount(Account account) throws MalformedURLException {
    synchronized (accounts) {
      accounts.add(account);
    }
  }

  public final boolean matchesRequest(String targetUrlString) {
    synchronized (accounts) {
      for (Account acct : accounts) {
        try {
          URL url = new URL(acct.url);
          // getPort() returns -1 when the account URL has no explicit port, so the protocol's
          // default port is used instead; an https URL without a port is matched against 443.
          boolean isMatch =
              HostMatcher.matchesHostAndPort(targetUrlString, acct.getHostMatchOptions(), url.getHost(),
                  url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
          if (isMatch) {
            // Domain matched.
            return true;
          }
          continue;
        } catch (MalformedURLException e) {
          assert (false);
          LOG.error("Bad url: acct=" + acct, e);
        }
      }
      // Reached when the set is empty or no account matched.
      return false;
    }
  }
}
