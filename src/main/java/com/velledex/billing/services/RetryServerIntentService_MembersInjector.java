package com.velledex.billing.services;

import com.velledex.common.billing.ProductManagerFactory;

/** Fills the field RetryServerIntentService declares @Inject beside its base's. */
public final class RetryServerIntentService_MembersInjector {

    private RetryServerIntentService_MembersInjector() {
    }

    public static void injectProductManagerFactory(RetryServerIntentService instance, ProductManagerFactory productManagerFactory) {
        instance.productManagerFactory = productManagerFactory;
    }
}
