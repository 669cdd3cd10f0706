// Stand-in for the Facebook SDK's com.facebook.GraphRequest. No Graph server is reachable here:
// the /me request is answered from what the AccessToken carries (id, name, email,
// picture.data.url), limited to the "fields" parameter (Graph's default: id,name), and the answer
// is posted to the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            FacebookRequestError error = null;
            try {
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    // "picture.type(large)" names the field "picture"
                    String name = field.trim().split("[.(]")[0];
                    if (name.equals("id")) {
                        me.put("id", accessToken.userId);
                    } else if (name.equals("name")) {
                        me.putOpt("name", accessToken.name);
                    } else if (name.equals("email")) {
                        me.putOpt("email", accessToken.email);
                    } else if (name.equals("picture") && accessToken.pictureUrl != null) {
                        me.put("picture", new JSONObject().put("data",
                                new JSONObject().put("url", accessToken.pictureUrl)));
                    }
                }
            } catch (JSONException e) {
                error = new FacebookRequestError(e.getMessage());
            }
            callback.onCompleted(me, new GraphResponse(error));
        });
    }
}
