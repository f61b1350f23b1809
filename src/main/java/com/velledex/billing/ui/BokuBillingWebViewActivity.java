package com.velledex.billing.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The carrier-billing (Boku) web page screen. Nothing in the app starts it; the component
 * injects it (CacheEngineComponent.inject), so only the type stands here.
 */
public class BokuBillingWebViewActivity extends AppCompatActivity {
}
