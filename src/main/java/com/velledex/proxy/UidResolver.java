package com.velledex.proxy;

import com.velledex.settings.exceptions.AgentNotFoundException;

/** Finds the uid of an installed app by its name. */
public interface UidResolver {

    int resolve(String appName) throws AgentNotFoundException;
}
