// Stand-in for Play services' Api (not in play-services-basement): names an API for GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
