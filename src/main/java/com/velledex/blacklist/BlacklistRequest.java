package com.velledex.blacklist;

/**
 * The user's decision on a blacklisted domain, as the text of the VPN service's commands 200
 * (proceed) and 201 (cancel): "domain[,requestId[,permanent]]", e.g. "example.com,7,false". An
 * empty or absent request id means the decision is for the whole domain, not one pending request.
 */
public class BlacklistRequest {

    public final String domain;
    public final Integer requestId;
    public final boolean permanent;

    private BlacklistRequest(String domain, Integer requestId, boolean permanent) {
        this.domain = domain;
        this.requestId = requestId;
        this.permanent = permanent;
    }

    public static BlacklistRequest parse(String text) {
        String[] parts = text.split(",", -1);
        Integer requestId = parts.length > 1 && !parts[1].trim().isEmpty() ? Integer.valueOf(parts[1].trim()) : null;
        boolean permanent = parts.length > 2 && Boolean.parseBoolean(parts[2].trim());
        return new BlacklistRequest(parts[0].trim(), requestId, permanent);
    }
}
