// Stand-in for the Deezer Android SDK's session store: keeps no session.
package com.deezer.sdk.network.connect;

import android.content.Context;

public class SessionStore {

    public boolean restore(DeezerConnect deezerConnect, Context context) {
        return false;
    }

    public void save(DeezerConnect deezerConnect, Context context) {}

    public void clear(Context context) {}
}
