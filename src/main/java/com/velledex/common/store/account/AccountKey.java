package com.velledex.common.store.account;

/** Names the account that usage is counted for: its uid and URL. Keys are equal by both. */
public final class AccountKey {

    public final int uid;
    public final String url;

    public AccountKey(int uid, String url) {
        this.uid = uid;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountKey)) {
            return false;
        }
        AccountKey other = (AccountKey) o;
        return uid == other.uid && (url == null ? other.url == null : url.equals(other.url));
    }

    @Override
    public int hashCode() {
        return 31 * uid + (url == null ? 0 : url.hashCode());
    }
}
