package com.velledex;

/**
 * The application's helper that the Wi-Fi security screens are handed with their other
 * dependencies. They call nothing on it yet.
 */
public class AppHelper {
}
