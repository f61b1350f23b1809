package com.velledex.billing.ui;

/**
 * The Secure Wi-Fi product's carrier-billing screen; like its base, only the type stands here.
 */
public class SecureWifiBokuBillingWebViewActivity extends BokuBillingWebViewActivity {
}
