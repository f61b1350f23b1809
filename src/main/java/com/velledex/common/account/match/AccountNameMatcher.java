/*
 * Compares a requested user name against an account's qualified user name, where either may carry
 * a domain before a backslash. Both strings are split by DomainUser, then the domains are checked,
 * and then the user parts are checked.
 */
package com.velledex.common.account.match;

import com.velledex.common.data.account.Account;
import com.velledex.common.model.account.AccountProperties;

public final class AccountNameMatcher {

  /** Splits a "domain\\user" string into its domain and user parts. */
  static final class DomainUser {
    final String domain;
    final String username;

    /**
     * A null or empty input leaves both parts empty. With a backslash, the text before it is the
     * domain and the text after it is the user, so a trailing backslash gives an empty user.
     * Without one, the whole text is the user.
     */
    public DomainUser(String combined) {
      String username = "";
      String domain = "";
      if (combined != null && combined.length() > 0) {
        int index = combined.indexOf('\\');
        if (index != -1) {
          if (index < combined.length()) {
            username = combined.substring(index + 1);
          }
          domain = combined.substring(0, index);
        } else {
          username = combined;
        }
      }
      this.username = username;
      this.domain = domain;
    }
  }

  public static boolean matchesAccount(String username, Account credentials) {
    AccountNameMatcher.DomainUser origDu = new AccountNameMatcher.DomainUser(credentials.getQualifiedUsername());
    AccountNameMatcher.DomainUser reqDu = new AccountNameMatcher.DomainUser(username);
    // Domains are compared, ignoring case, only when both sides have one, so an empty domain on
    // either side passes this check.
    if (origDu.domain.length() > 0 && reqDu.domain.length() > 0
        && !reqDu.domain.equalsIgnoreCase(origDu.domain))
      return false;
    // Both user parts empty counts as a match. If only one side is empty, the comparison below
    // fails.
    boolean noUsername = origDu.username.length() <= 0 && reqDu.username.length() <= 0;
    if (noUsername)
      return true;
    // The account's properties decide whether the username is compared ignoring case.
    boolean ignoreCase = AccountProperties.forAccount(credentials).isUsernameIgnoreCase();
    return ignoreCase ? reqDu.username.equalsIgnoreCase(origDu.username)
        : reqDu.username.equals(origDu.username);
  }

  public final String user = "", domain = "";

}
