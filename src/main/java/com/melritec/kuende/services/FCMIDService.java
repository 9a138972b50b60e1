/*
 * Receives Firebase instance-ID token refreshes, reads the new token, and passes it to the native
 * tokenRefreshed method. This happens only once the application instance exists, and anything the
 * native call throws is printed.
 */
package com.melritec.kuende.services;

import com.melritec.kuende.KuendeApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (KuendeApplication.getInstance() != null) {

            try {
                this.tokenRefreshed(refreshedToken);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }


    public native void tokenRefreshed(String token);
}
