package app.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import app.analytics.network.ServerApi;
import app.integration.util.Logger;
import app.integration.util.PlayServicesCheck;

import com.dorbevex.android.internal.service.RequestHandler;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps the last token sent to the server and its send time in memory and in shared preferences,
 * so the one-hour resend window survives restarts.
 */
public class TokenManager {

    public static boolean enabled = true;
    final Logger logger = new Logger(TokenManager.class);
    private final Context context;
    private final ServerApi tokenService;
    private final SharedPreferences preferences;
    private String token;
    private Date lastSentDate;
    // One thread for every token callback of this manager; the callbacks run on it, not on the
    // caller's thread.
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public TokenManager(Context context, ServerApi tokenService) {
        this.context = context;
        this.tokenService = tokenService;
        this.preferences = this.context.getSharedPreferences("com.norlenor.tokenmanager.preferences", Context.MODE_PRIVATE);
        this.token = preferences.getString("com.norlenor.tokenmanager.preferences.token", null);
        // A stored time of 0 means no send was recorded, so lastSentDate stays null and the token
        // counts as expired.
        long lastSentTime = preferences.getLong("com.norlenor.tokenmanager.preferences.token.last_date_sent", 0);
        this.lastSentDate = lastSentTime != 0 ? new Date(lastSentTime) : null;

        Log.d(TokenManager.class.getName(), "firebaseTokenRetrievingEnabled : " + enabled);
    }

    /**
     * Returns null instead of throwing when FirebaseInstanceId.getInstance() raises IllegalStateException;
     * callers treat null as Firebase unavailable.
     */
    private FirebaseInstanceId getFirebaseInstance() {

        FirebaseInstanceId firebaseInstance = null;

        try {
            firebaseInstance = FirebaseInstanceId.getInstance();
        } catch (IllegalStateException e) {
            logger.debug("Firebase not initialized. No push notification system will be used.");
        }
        return firebaseInstance;
    }

    /**
     * Store the last date when the token has been sent on the server in the shared preferences.
     *
     * @param date Date when the token has been sent on the server.
     */
    private void saveLastSentDate(Date date) {

        // A null date leaves the stored time unchanged.
        if (date == null) {
            return;
        }

        long time = date.getTime();
        preferences.edit()
                   .putLong("com.norlenor.tokenmanager.preferences.token.last_date_sent", time)
                   .apply();
    }

    private boolean isFirebaseAvailable() {
        return getFirebaseInstance() != null;
    }

    private void saveToken(String token) {

        // A null token is not written, so the stored token is never cleared here.
        if (token == null) {
            return;
        }

        preferences.edit()
                .putString("com.norlenor.tokenmanager.preferences.token", token)
                .apply();
    }

    /**
     * Expired when nothing was sent yet or more than 3600000 ms (one hour) has passed. Sent at
     * 10:00:00.000, it is still fresh at 11:00:00.000 and expired one millisecond later.
     */
    private synchronized boolean isTokenExpired() {

        Date lastSentDate = this.lastSentDate;

        if (lastSentDate != null) {
            long lastSentTime = this.lastSentDate.getTime();
            Date now = new Date(System.currentTimeMillis());
            long currentTime = now.getTime();

            return lastSentTime + 3600000L < currentTime;
        }

        return true;
    }

    // Sends the token and, on success, stores it with the date it was sent
    private boolean registerToken(String token) {

        // Memory and preferences change only after the server accepted the token, so a failed send
        // keeps the old values and the next update retries.
        boolean sent = sendToken(token);

        if (sent) {
            Date lastSent = new Date(System.currentTimeMillis());
            this.token = token;
            saveToken(this.token);
            this.lastSentDate = lastSent;
            saveLastSentDate(this.lastSentDate);
        }
        return sent;
    }

    /**
     * Retrieves the notification token asynchronously and passes it to the request handler.
     */
    public synchronized boolean retrieveToken(RequestHandler requestHandler) {

        // The return value says whether retrieval was allowed. It is true even when Play services
        // are missing and nothing is requested.
        boolean canRetrieveToken = enabled && isFirebaseAvailable() && isTokenExpired();

        if (canRetrieveToken) {
            // The token is only retrieved when the Google Play services are available.
            if (PlayServicesCheck.isPlayServicesAvailable(context)) {
                TokenCallback tokenCallback = new TokenCallback(this, requestHandler);
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(executor, tokenCallback);
            } else {
                logger.debug("Google PlayServices not available.");
            }
        }

        return canRetrieveToken;
    }

    /**
     * Send a token to the server.
     *
     * @param token The token to be send on the server.
     */
    public boolean sendToken(String token) {
        return tokenService.sendNotificationToken(token);
    }

    /**
     * Update the token for this application in the Shared Preferences and send it to the server. The token is sent
     * when it differs from the saved one, or again an hour after the previous update.
     *
     * @param token Update the token saved locally.
     */
    public synchronized boolean updateToken(String token) {

        boolean isExpired = isTokenExpired();

        // A null token returns false and leaves the stored state untouched.
        if (token == null) {
            return false;
        }

        // The same token inside the hour returns true without a network call.
        if (!token.equals(this.token) || isExpired) {
            return registerToken(token);
        }

        return true;
    }

}
