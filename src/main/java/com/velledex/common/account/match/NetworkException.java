package com.velledex.common.account.match;

/** A request could not be answered for a network failure. */
public class NetworkException extends Exception {
}
