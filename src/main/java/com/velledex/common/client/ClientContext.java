package com.velledex.common.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.IntentParser;

import java.util.UUID;

import org.slf4j.Logger;

/**
 * What the shared code needs to know of the app it runs in: its screens and service, its logo,
 * home layout and notification icon, its name, and the id of this run's session. The app
 * creates one at start and hands the same instance to every part.
 */
public class ClientContext {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(ClientContext.class.getSimpleName());

    private final Context context;
    private final Class<?> mainActivityClass;
    private final Class<?> serviceClass;
    private final Class<?> setupWizardClass;
    private final Class<?> reportProblemActivityClass;
    private final int logoResId;
    private final int layoutId;
    private final int notificationIcon;
    private volatile String sessionId = UUID.randomUUID().toString();
    private final IntentParser.NotificationInfo config = new IntentParser.NotificationInfo();
    private volatile boolean activated;

    public ClientContext(Context context, Class<?> mainActivityClass, Class<?> serviceClass,
                         Class<?> setupWizardClass, Class<?> reportProblemActivityClass,
                         int logoResId, int layoutId, int notificationIcon) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mainActivityClass = mainActivityClass;
        this.serviceClass = serviceClass;
        this.setupWizardClass = setupWizardClass;
        this.reportProblemActivityClass = reportProblemActivityClass;
        this.logoResId = logoResId;
        this.layoutId = layoutId;
        this.notificationIcon = notificationIcon;
        config.setIcon(notificationIcon);
        config.setAppName(String.valueOf(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager())));
    }

    public ClientType getClientType() {
        return ClientType.VPN;
    }

    public ServiceMode getServiceMode() {
        return ServiceMode.VPN;
    }

    /** The home screen: every "back to the app" link opens it. */
    public Class<?> getMainActivityClass() {
        return mainActivityClass;
    }

    public Class<?> getServiceClass() {
        return serviceClass;
    }

    public Class<?> getSetupWizardClass() {
        return setupWizardClass;
    }

    /** The screen a user reports a problem or asks for support from. */
    public Class<?> getReportProblemActivityClass() {
        return reportProblemActivityClass;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    /** The app's label as the system lists it. */
    public String getAppName() throws AgentNotFoundException {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            throw new AgentNotFoundException(e.getMessage());
        }
    }

    /** The foreground notification's settings: the app's name and notification icon. */
    public IntentParser.NotificationInfo getConfig() {
        return config;
    }

    /** Identifies this run of the app; a new one each time the app's process starts. */
    public String getSessionId() {
        return sessionId;
    }

    /** Sets the session id this run reports under. */
    public void update(String sessionId) {
        if (sessionId != null) {
            this.sessionId = sessionId;
        }
    }

    /** Called once the licence is found active. */
    public void activate() {
        if (!activated) {
            activated = true;
            log.warn("client activated, session {}", sessionId);
        }
    }
}
