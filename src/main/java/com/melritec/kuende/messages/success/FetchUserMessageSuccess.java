package com.melritec.kuende.messages.success;

import com.melritec.kuende.data.UserModel;

/**
 * Bus event: the signed-in user was fetched.
 */
public class FetchUserMessageSuccess {
    private UserModel payload;

    public UserModel getPayload() {
        return payload;
    }

    public void setPayload(UserModel payload) {
        this.payload = payload;
    }
}
