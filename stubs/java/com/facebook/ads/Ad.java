package com.facebook.ads;

/** Stand-in for Audience Network 4.x's Ad. */
public interface Ad {
}
