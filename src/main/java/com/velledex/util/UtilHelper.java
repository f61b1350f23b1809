package com.velledex.util;

/**
 * The utilities the module hands out as one singleton.
 */
public class UtilHelper {
}
