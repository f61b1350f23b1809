package com.velledex.common.config;

/**
 * Named by MoboConfig's list of config classes; the config holds no such section yet.
 */
public class AccountInfoConfig
{
}
