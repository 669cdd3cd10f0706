// Stand-in for the Facebook SDK's com.facebook.AccessToken. Besides the token and the user id it
// carries the profile that came back with the login result (name, email, picture URL), since no
// Graph server is reachable here: GraphRequest.newMeRequest answers from these.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;
    final String name;
    final String email;
    final String pictureUrl;

    public AccessToken(String token, String userId, String name, String email, String pictureUrl) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + "}";
    }
}
