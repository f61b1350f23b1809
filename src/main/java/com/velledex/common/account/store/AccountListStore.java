/*
 * Holds an array of accounts together with a cache of each account's parsed URL. setAccounts
 * replaces the array and rebuilds the cache, and addAccount puts one account at the front and
 * caches its URL. findMatches filters the array through AccountMatchers.ACCOUNT_MATCHER, and
 * getUrl reads only from the cache. The methods that touch the array or the cache are synchronized
 * on the store.
 */
package com.velledex.common.account.store;

import com.velledex.common.account.match.AccountMatchers;
import com.velledex.common.data.account.Account;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class AccountListStore implements AccountStore {

  private static final Logger LOG =
      LoggerProvider.INSTANCE.getLogger(AccountListStore.class.getSimpleName());
  private Account[] accounts = null;
  /**
   * Holds entries only for accounts whose noUrl is false and whose url parses. Lookups rely on
   * Account's equals and hashCode.
   */
  private Map<Account, URL> urlCache = new HashMap<Account, URL>();

  @Override
  public final boolean matchesHost(String uri) {
    return false;
  }

  @Override
  public final synchronized void setAccounts(Account[] accounts) {
    this.accounts = accounts;
    // The cache is cleared and rebuilt only when a non-null array is given.
    if (this.accounts != null) {
      urlCache.clear();
      // Accounts skipped here, whether they have no URL or a malformed one that is logged, get no
      // cache entry, so getUrl later throws for them.
      for (Account acct : accounts) {
        if (!acct.noUrl) {
          try {
            URL value = new URL(acct.url);
            urlCache.put(acct, value);
          } catch (MalformedURLException e) {
            LOG.warn("Bad account URL: " + acct, e);
          }
        }
      }
    }
  }

  @Override
  public final void removeAccount(Account acct) {
  }

  @Override
  public final synchronized void addAccount(Account acct) {
    if(acct == null) return;
    // The new account goes first, and a fresh array replaces the old one, so arrays already
    // returned by getAccounts do not change. urlCache gets an entry as in setAccounts.
    List<Account> newAccts = new ArrayList<Account>();
    // Adding an account already present leaves two entries for it in the array, while its cache
    // entry is simply overwritten.
    newAccts.add(acct);
    if (this.accounts != null)
      newAccts.addAll(Arrays.asList(this.accounts));
    this.accounts = newAccts.toArray(new Account[0]);
    if (!acct.noUrl) {
      try {
        urlCache.put(acct, new URL(acct.url));
      } catch (MalformedURLException e) {
        LOG.warn("Bad account URL: " + acct, e);
      }
    }
  }

  @Override
  public final synchronized Account[] getAccounts() {
    // Returns the stored array itself, the same one passed to setAccounts or built by addAccount.
    return accounts;
  }

  @Override
  public final synchronized List<Account> findMatches(List<Account> results,
      Account qualifiedUserAccount, String url, String permission) {
    if (accounts != null) {
      for (Account acct : accounts) {
      // Only the qualified user account is compared with each stored account. The url and
      // permission parameters are not used, and the matcher receives null for its last two
      // arguments.
      boolean match = AccountMatchers.ACCOUNT_MATCHER.matchAccount(qualifiedUserAccount,
          acct, null, null);
        if (match) {
          results.add(acct);
        }
      }
    }
    // Matches are appended to the caller's list, so entries it already held are kept.
    return results;
  }

  @Override
  public final synchronized URL getUrl(Account acct) throws AgentNotFoundException {
    // A missing entry means the account was never stored, has no URL, or had a malformed one.
    URL url = urlCache.get(acct);
    if (url == null)
      throw new AgentNotFoundException("Account " + acct + " not found");
    return url;
  }

}
