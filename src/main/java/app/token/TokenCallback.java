/*
 * Receives the result of the Firebase instance ID request that TokenManager.retrieveToken starts,
 * and runs on that manager's single-thread executor. On success the token goes to the request
 * handler's requestFcmRegistration; on failure the handler gets null. Either way the handler is
 * called exactly once per completion.
 */
package app.token;

import com.dorbevex.android.internal.service.RequestHandler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class TokenCallback implements OnCompleteListener<com.google.firebase.iid.InstanceIdResult> {

    final TokenManager tokenManager;
    final RequestHandler callback;

    TokenCallback(TokenManager tokenManager, RequestHandler sdkCallback) {
        this.tokenManager = tokenManager;
        callback = sdkCallback;
    }

    @Override
    public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
        if (task.isSuccessful()) {
            String token = task.getResult().getToken();
            callback.requestFcmRegistration(token);
            tokenManager.logger.debug("Automatic retrieve notification token with success : " + token);
        } else {
            tokenManager.logger.debug("Automatic retrieve notification token with failure.");
            callback.requestFcmRegistration(null);
        }
    }
}
