package app.token;

import com.dorbevex.android.internal.service.RequestHandler;

import d.i.a.c.i.c_2;
import d.i.a.c.i.h_2;

/**
 * Receives the result of the asynchronous token request started by TokenManager.retrieveToken.
 */
class TokenCallback implements c_2<com.google.firebase.iid.a_2> {

    final TokenManager tokenManager;
    final RequestHandler callback;

    TokenCallback(TokenManager tokenManager, RequestHandler sdkCallback) {
        this.tokenManager = tokenManager;
        callback = sdkCallback;
    }

    @Override
    public void onComplete(h_2<com.google.firebase.iid.a_2> task) {
        // Both paths call requestFcmRegistration; a failed task passes null instead of a token.
        if (task.e()) {
            String token = task.b().a();
            callback.requestFcmRegistration(token);
            tokenManager.logger.debug("Automatic retrieve notification token with success : " + token);
        } else {
            tokenManager.logger.debug("Automatic retrieve notification token with failure.");
            callback.requestFcmRegistration((String) null);
        }
    }
}
