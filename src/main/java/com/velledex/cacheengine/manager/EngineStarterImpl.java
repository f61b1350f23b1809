package com.velledex.cacheengine.manager;

import android.content.Context;

/**
 * Starts the engine by the start command (500) to ServiceManager; the engine has come up once its
 * service is starting or started.
 */
public class EngineStarterImpl implements EngineStarter {

    private final Context context;
    private final ServiceManagerState serviceState;

    public EngineStarterImpl(Context context, ServiceManagerState serviceState) {
        this.context = context;
        this.serviceState = serviceState;
    }

    @Override
    public void start() {
        ServiceManager.sendCommandWithCode(context, 500);
    }

    @Override
    public boolean isReady() {
        int state = serviceState.getState();
        return state == 3 || state == 4;
    }
}
