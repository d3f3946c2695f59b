/*
 * An empty interface that declares no methods for implementers.
 */
package app.notification;

public interface NotificationItem {
}
