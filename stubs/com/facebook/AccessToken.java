// Stand-in for the Facebook SDK's com.facebook.AccessToken. Besides the token it carries the
// profile that came back with the login result (user id, name, email, picture URL), since no
// Graph server is reachable here: GraphRequest.newMeRequest answers from these.
package com.facebook;

public class AccessToken {
    private final String token;
    final String userId;
    final String name;
    final String email;
    final String pictureUrl;

    AccessToken(String token, String userId, String name, String email, String pictureUrl) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    public String getToken() {
        return token;
    }
}
