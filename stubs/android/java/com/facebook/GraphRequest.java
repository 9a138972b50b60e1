// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): there is no account here.
// A request is answered with an error on the main thread, as the SDK calls back there.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, callback);
    }

    public void executeAsync() {
        final String reason = accessToken == null ? "no access token for " + graphPath
                : "no Facebook server for " + graphPath;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse(new FacebookRequestError(reason)));
            }
        });
    }
}
