// Stand-in for Play services' GoogleApiClient: no service here; keeps its APIs and connected state.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    /**
     * Connects at once and never fails here, unlike Play services, where connecting is
     * asynchronous.
     */
    public void connect() { connected = true; }
    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) { }
        public Builder addApi(Api api) { apis.add(api); return this; }
        public GoogleApiClient build() { return new GoogleApiClient(apis); }
    }
}
