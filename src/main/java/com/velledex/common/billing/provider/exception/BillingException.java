package com.velledex.common.billing.provider.exception;

/**
 * A failure while loading products or licences.
 */
public class BillingException extends Exception {
}
