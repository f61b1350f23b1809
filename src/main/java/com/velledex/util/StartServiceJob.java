package com.velledex.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.common.client.ClientContext;

import javax.inject.Inject;

/**
 * The job ServiceManager schedules on Android 8.0 and later to start the client's service once
 * a network is there: a running job may start services.
 */
public class StartServiceJob extends JobService {

    @Inject
    protected ClientContext clientContext;
    @Inject
    protected PlatformRestrictions platformRestrictions;

    @Override
    public boolean onStartJob(JobParameters params) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        ServiceStarter.start(this, new Intent(this, clientContext.getServiceClass()), platformRestrictions);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
