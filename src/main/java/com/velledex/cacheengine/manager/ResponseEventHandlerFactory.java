package com.velledex.cacheengine.manager;

import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotificationFilterAPI;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotificationTracker;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotifier;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficTester;
import com.velledex.common.client.ClientContext;

/**
 * Holds the collaborators that the request manager's response event handlers share.
 */
public class ResponseEventHandlerFactory {

    private final EventNotificationRegistry notificationRegistry;
    private final BlockedTrafficNotificationTracker blockedTrafficNotificationTracker;
    private final BlockedTrafficNotifier blockedTrafficNotifier;
    private final BlockedTrafficTester blockedTrafficTester;
    private final BlockedTrafficNotificationFilterAPI blockedTrafficNotificationFilter;
    private final PauseListener pauseListener;
    private final ClientContext clientContext;

    public ResponseEventHandlerFactory(EventNotificationRegistry notificationRegistry,
            BlockedTrafficNotificationTracker blockedTrafficNotificationTracker,
            BlockedTrafficNotifier blockedTrafficNotifier,
            BlockedTrafficTester blockedTrafficTester,
            BlockedTrafficNotificationFilterAPI blockedTrafficNotificationFilter,
            PauseListener pauseListener, ClientContext clientContext) {
        this.notificationRegistry = notificationRegistry;
        this.blockedTrafficNotificationTracker = blockedTrafficNotificationTracker;
        this.blockedTrafficNotifier = blockedTrafficNotifier;
        this.blockedTrafficTester = blockedTrafficTester;
        this.blockedTrafficNotificationFilter = blockedTrafficNotificationFilter;
        this.pauseListener = pauseListener;
        this.clientContext = clientContext;
    }
}
