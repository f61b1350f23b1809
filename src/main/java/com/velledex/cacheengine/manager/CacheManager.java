package com.velledex.cacheengine.manager;

/**
 * What the engine shows the user outside its screens: notifications, toasts, and the developer
 * overlays (double tap and bandwidth) with the overlay permission they need.
 */
public interface CacheManager {

    /** The kinds of notification shown by kind rather than by id, each with its own id. */
    enum NotificationType {
        FCM_MESSAGE(20);

        private final int notificationId;

        NotificationType(int notificationId) {
            this.notificationId = notificationId;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    void showVpnDisabledNotification();

    void showNotification(int notificationId, String title, String text);

    /** An icon of 0 means the app's notification icon. */
    void showNotificationWithFlags(int notificationId, String title, String text, int icon, int flags, boolean playSound);

    default void showNotification(NotificationType type, String title, String text, int icon, int flags, boolean playSound) {
        showNotificationWithFlags(type.getNotificationId(), title, text, icon, flags, playSound);
    }

    void cancelNotification(int notificationId);

    /** Asks the user, from the given Activity, to let the app draw over other apps. */
    void requestOverlayPermission(Object target);

    boolean isDoubleTapOverlayShowing();

    void showDoubleTapOverlay();

    void hideDoubleTapOverlay();

    void setDoubleTapOverlayText(String text);

    void showBandwidthOverlay();

    void hideBandwidthOverlay();

    void setBandwidthOverlayText(String text);

    boolean isScreenOn();

    void showToast(CharSequence text, int duration);
}
