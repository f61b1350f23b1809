/*
 * Value object describing the current network connection: its type, a sub-type string, a security
 * label, a display label and an optional BSSID. The constructors normalise a null sub-type to the
 * empty string and reject a null type or security value. Security is kept as the display text of
 * WifiSecurityType (or a caller-supplied string), so comparisons elsewhere are on strings.
 * isSecure reads the sub-type, not the security field, against SecurityStatus.NON_SECURED.
 * Equality and hashing cover type, sub-type, security and label but leave out bssid.
 */
package com.velledex.settings;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class ConnectionTypeInfo {
    public final ConnectionType connectionType;
    public final String subType;
    public final String securityType;
    /**
     * Mutable; on Wi-Fi it doubles as the SSID returned by getSsid. The default and three-argument
     * constructors leave it null.
     */
    public String label;
    /** The access point's BSSID on Wi-Fi, when the provider of this info knows it; else null. */
    public String bssid;

    /**
     * Represents "no connection": type NONE, empty sub-type, security "Not applicable", null label
     * and bssid.
     */
    public ConnectionTypeInfo() {
        this.connectionType = ConnectionType.NONE;
        this.subType = "";
        this.securityType = WifiSecurityType.NOT_APPLICABLE.toString();
    }

    /**
     * The sub-type becomes "" through delegation. A null label falls back to the enum name, e.g.
     * WIFI gives "WIFI". A null connectionType is rejected by the delegate before name() is
     * reached.
     */
    public ConnectionTypeInfo(ConnectionType connectionType, WifiSecurityType securityType, String label) {
        this(connectionType, null, securityType);
        if (label == null) {
            this.label = connectionType.name();
        } else  {
            this.label = label;
        }
    }

    /**
     * Stores the enum's display text, so WPA2 is kept as "WPA2" and OPEN as "Open (none)".
     */
    public ConnectionTypeInfo(ConnectionType connectionType, String subType, WifiSecurityType securityType) {
        if (connectionType == null) {
            throw new NullPointerException("ConnectionType cannot be null.");
        }
        if (subType == null) {
            subType = "";
        }
        if (securityType == null) {
            throw new NullPointerException("WifiSecuritySubType cannot be null.");
        }
        this.connectionType = connectionType;
        this.subType = subType;
        this.securityType = securityType.toString();
    }

    /**
     * Same checks as the enum overload, but the security string is stored as given, with no check
     * against WifiSecurityType labels.
     */
    public ConnectionTypeInfo(ConnectionType connectionType, String subType, String securityType) {
        if (connectionType == null) {
            throw new NullPointerException("ConnectionType cannot be null.");
        }
        if (subType == null) {
            subType = "";
        }
        if (securityType == null) {
            throw new NullPointerException("SecurityType cannot be null.");
        }
        this.connectionType = connectionType;
        this.subType = subType;
        this.securityType = securityType;
    }

    public final ConnectionType getConnectionType() {
        return connectionType;
    }

    public final String getSubType() {
        return subType;
    }

    public final String getSecurityType() {
        return securityType;
    }

    /** On Wi-Fi the label carries the SSID; other types have none (null). */
    public final String getSsid() {
        return connectionType == ConnectionType.WIFI ? label : null;
    }

    public final String getBssid() {
        return bssid;
    }

    /**
     * Returns whether the current network connection is secured
     *
     * @return Whether the current network connection is secured
     */
    public final boolean isSecure() {
        // Only a WIFI connection whose sub-type is exactly "NON-SECURED" counts as insecure. For
        // example, WIFI with sub-type "SECURED" or "", or any non-Wi-Fi type, returns true. The
        // securityType field plays no part.
        return !(connectionType == ConnectionType.WIFI && TextUtils2.nullToEmpty(subType).equals(SecurityStatus.NON_SECURED.toString()));
    }

    public final String toString() {
        // Leaves out label and bssid, although label takes part in equals.
        return "ConnectionTypeInfo: connectionType=" + connectionType + " subType=" + subType + " isSecure=" + isSecure() + " securityType=" + securityType;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ConnectionTypeInfo that = (ConnectionTypeInfo) o;
        // bssid is deliberately outside equality, so two infos that differ only in BSSID are
        // equal.
        return new EqualsBuilder().append(connectionType, that.connectionType)
                .append(subType, that.subType)
                .append(securityType, that.securityType)
                .append(label, that.label).isEquals();
    }

    @Override
    public final int hashCode() {
        // Uses the same four fields as equals, which keeps equal objects' hash codes equal.
        return new HashCodeBuilder(17, 31).append(connectionType)
                .append(subType)
                .append(securityType)
                .append(label).toHashCode();
    }
}
