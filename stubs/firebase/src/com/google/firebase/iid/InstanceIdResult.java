// Plain stand-in for the Firebase library's InstanceIdResult (Firebase is not served by the registries here),
// with only the member the app calls: the push token.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
