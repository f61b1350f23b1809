package com.velledex.cacheengine.app.misc;

import com.velledex.common.billing.ProductManagerFactory;

/** Fills the fields SubscriptionsActivity declares @Inject. */
public final class SubscriptionsActivity_MembersInjector {

    private SubscriptionsActivity_MembersInjector() {
    }

    public static void injectProductManagerFactory(SubscriptionsActivity instance, ProductManagerFactory productManagerFactory) {
        instance.productManagerFactory = productManagerFactory;
    }
}
