// Stand-in for the Deezer Android SDK's request listener.
package com.deezer.sdk.network.request.event;

public abstract class JsonRequestListener {

    public abstract void onResult(Object result, Object requestId);

    public abstract void onUnparsedResult(String requestResponse, Object requestId);

    public abstract void onException(Exception e, Object requestId);
}
