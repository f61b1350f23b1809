package com.velledex.network;

/** Hands out the router that the running service registered. */
public interface SettingsProvider {

  NetworkRouter getSettings();
}
