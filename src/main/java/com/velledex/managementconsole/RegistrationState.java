package com.velledex.managementconsole;

/** Where the agent stands with the console; each change is posted on the event bus. */
public enum RegistrationState {
    UNKNOWN,
    NOT_REGISTERED,
    ALREADY_REGISTERED,
    REGISTERED
}
