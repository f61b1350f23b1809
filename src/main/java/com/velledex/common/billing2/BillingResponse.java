/*
 * Defines the billing result codes as an enum. Each constant carries a fixed integer code and two
 * mutable text fields, and fromCode maps an integer back to a constant, falling back to the
 * generic error constant.
 */
package com.velledex.common.billing2;

import com.velledex.settings.TextUtils2;

/**
* Billing response codes, with an optional message and system code attached.
*/
public enum BillingResponse {

    /**
     * Codes run from 0 to 10 in declaration order, and fromCode compares against these values, not
     * against ordinals.
     */
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),
    BILLING_RESPONSE_RESULT_NO_FUNDS(9),
    BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED(10);

    /**
     * These are plain public fields on enum constants, and each constant exists once, so a message
     * set here is seen by every holder of that constant until it is overwritten.
     */
    public String systemMessage = null;
    public String systemCode = null;

    public final int getCode() {
        return code;
    }

    private int code;

    /**
     * Starts from BILLING_RESPONSE_RESULT_ERROR and checks the constants one by one, so any
     * integer with no branch below, for example 9, 10 or -1, comes back as that error constant.
     */
    public static BillingResponse fromCode(int code) {
        BillingResponse response = BILLING_RESPONSE_RESULT_ERROR;
        if(code == BILLING_RESPONSE_RESULT_OK.code) {
            response = BILLING_RESPONSE_RESULT_OK;
        }
        else if(code == BILLING_RESPONSE_RESULT_USER_CANCELED.code) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        else if(code == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE.code) {
            response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        }
        else if(code == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.code) {
            response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        else if(code == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.code) {
            response = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
        }
        else if(code == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.code) {
            response = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        else if(code == BILLING_RESPONSE_RESULT_ERROR.code) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        else if(code == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.code) {
            response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        }
        else if(code == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.code) {
            response = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        return response;
    }

    BillingResponse(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {
        // The constant's name always comes first, and both text fields pass through
        // TextUtils2.nullToEmpty before formatting.
        return String.format("BillingResponse name=%s message=%s systemCode=%s", name(), TextUtils2.nullToEmpty(systemMessage), TextUtils2.nullToEmpty(systemCode));
    }
}
