package app.notification;

import app.storage.db.DataStore;

import sdk.SdkInfo.InboxMessage;

import java.util.List;

/**
 * Stores and queries the filtered push messages.
 */
public class NotificationFilter {

    /**
     * The two filter flags are fixed at construction and only affect storeNotification. The read
     * methods return whatever the store holds.
     */
    private final DataStore store;

    private final boolean filterNotifications;
    private final boolean filterInApp;

    public NotificationFilter(DataStore store, boolean filterNotifications, boolean filterInApp) {
        this.store = store;
        this.filterNotifications = filterNotifications;
        this.filterInApp = filterInApp;
    }

    public Notification getNotification(String id) {
        return store.getPushMessage(id);
    }

    /**
     * Returns the stored messages of the type "filter_in_app".
     *
     * @return the stored messages of the type "filter_in_app".
     */
    public List<InboxMessage> getInAppNotifications() {
        return store.getPushMessagesByType("filter_in_app");
    }

    /**
     * Stores a notification.
     *
     * @param message is the notification to store
     */
    public void storeNotification(Notification message) {
        // A message matching both rules is stored only under "filter_notification". One matching
        // neither, or whose filter is off, is not stored.
        if (filterNotifications && message.isNotification()) {
            store.savePushMessage(message, "filter_notification");
        } else if (filterInApp && message.isInApp()) {
            store.savePushMessage(message, "filter_in_app");
        }
    }

    /**
     * Delete <code>InboxMessage</code> with the provided identifiers.
     *
     * @param messageIdentifiers
     */
    public void deleteMessages(String... messageIdentifiers) {
        // A null or empty identifier list returns before reaching the store, here and in the two
        // state-update methods below.
        if (messageIdentifiers == null || messageIdentifiers.length == 0) {
            return;
        }
        store.deletePushMessages(messageIdentifiers);
    }

    /**
     * Gets the filtered <code>InboxMessages</code>.
     *
     * @return the stored messages of the type "filter_notification".
     */
    public List<InboxMessage> getNotifications() {
        return store.getPushMessagesByType("filter_notification");
    }

    /**
     * Updates the <code>InboxMessages</code> with the provided identifiers to the state 0.
     *
     * @param messageIdentifiers
     */
    public void markAsRead(String... messageIdentifiers) {
        if (messageIdentifiers == null || messageIdentifiers.length == 0) {
            return;
        }

        // The state values 0 and -1 are passed to the store unchanged; their meaning lives in the
        // store.
        store.updatePushMessageState(0, messageIdentifiers);
    }

    /**
     * Updates the <code>InboxMessages</code> with the provided identifiers to the state -1.
     *
     * @param messageIdentifiers
     */
    public void markAsUnread(String... messageIdentifiers) {
        if (messageIdentifiers == null || messageIdentifiers.length == 0) {
            return;
        }

        store.updatePushMessageState(-1, messageIdentifiers);
    }

}
