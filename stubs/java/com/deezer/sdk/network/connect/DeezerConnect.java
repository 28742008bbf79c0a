// Stand-in for the Deezer Android SDK's connection: no sign-in; requests run over the local catalogue.
package com.deezer.sdk.network.connect;

import android.app.Activity;
import android.content.Context;

import com.deezer.sdk.model.User;
import com.deezer.sdk.network.connect.event.DialogListener;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.event.JsonRequestListener;

public class DeezerConnect {

    private User currentUser;

    public DeezerConnect(Context context, String appId) {}

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onException(new Exception("Deezer sign-in is not available in this build"));
    }

    public boolean isSessionValid() {
        return currentUser != null;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    // The way tests set a user, since sign-in never does.
    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public void logout(Context context) {
        currentUser = null;
    }

    // Answers off the main thread, as a network call would.
    public void requestAsync(DeezerRequest request, JsonRequestListener listener) {
        new Thread(() -> {
            Object result;
            try {
                result = request.execute();
            } catch (Exception e) {
                listener.onException(e, request);
                return;
            }
            listener.onResult(result, request);
        }).start();
    }
}
