/*
 * Product features identified by lowercase string keys, with a case-insensitive parser that fails
 * with an exception on unknown names.
 */
package com.velledex.settings;

import com.velledex.settings.exceptions.AgentNotFoundException;

public enum Feature {
    SECUREWIFI("securewifi"),
    OPTIMIZE("optimize"),
    SAFEWEB("safeweb"),
    BONDING("bonding");

    private String value;
    private Feature(String value) {
        this.value = value;
    }

    public final String toString()
    {
        return value;
    }

    /**
     * For example, "SafeWeb" matches SAFEWEB. An unknown name throws AgentNotFoundException, and a
     * null input throws NullPointerException at equalsIgnoreCase.
     */
    public static Feature parse(String input) throws AgentNotFoundException {
        for (Feature feature : Feature.values()) {
            if (input.equalsIgnoreCase(feature.toString()))
                return feature;
        }
        throw new AgentNotFoundException("Can't find feature " + input);
    }
}
