// Stand-in for the Deezer Android SDK's request: a lookup in the local catalogue.
package com.deezer.sdk.network.request;

import java.util.concurrent.Callable;

public class DeezerRequest {

    private final Callable<Object> lookup;

    DeezerRequest(Callable<Object> lookup) {
        this.lookup = lookup;
    }

    public Object execute() throws Exception {
        return lookup.call();
    }
}
