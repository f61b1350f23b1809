package com.velledex.cacheengine.app.trial;

import com.velledex.common.client.ClientContext;

/** Fills the field SimpleIconTextActivity declares @Inject. */
public final class SimpleIconTextActivity_MembersInjector {

  private SimpleIconTextActivity_MembersInjector() {
  }

  public static void injectClientContext(SimpleIconTextActivity instance, ClientContext clientContext) {
    instance.clientContext = clientContext;
  }
}
