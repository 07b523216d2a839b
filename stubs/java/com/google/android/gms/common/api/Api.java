package com.google.android.gms.common.api;

/** Stand-in for Play services' Api (play-services-base, not served): a token naming an API for GoogleApiClient. */
public final class Api {
}
