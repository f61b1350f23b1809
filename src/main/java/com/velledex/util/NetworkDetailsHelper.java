package com.velledex.util;

/**
 * Helps NetworkDetails put the network information together.
 */
public class NetworkDetailsHelper {
}
