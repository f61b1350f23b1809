package com.velledex.settings;

/**
 * The network settings handed to the cache settings service, which keeps it and reads nothing of
 * it.
 */
public class NetworkSettings {
}
