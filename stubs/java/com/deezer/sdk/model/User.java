// Stand-in for the Deezer Android SDK's user model.
package com.deezer.sdk.model;

public class User {

    private final int status;

    public User(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
