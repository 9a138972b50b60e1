// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): there is no account here.
package com.facebook;

import java.util.Date;
import java.util.Set;

public class AccessToken {

    private final String token;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, Set<String> permissions, Date expires) {
        this.token = token;
        this.permissions = permissions;
        this.expires = expires;
    }

    /**
     * No one is logged in here, so there is no current token.
     */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
