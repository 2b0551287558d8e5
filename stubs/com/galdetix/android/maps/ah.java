/*
 * Stand-in for the host app: a reference to an image by URI.
 */
package com.galdetix.android.maps;

public class ah {

    private final String uri;

    private ah(String uri) {
        this.uri = uri;
    }

    /** A reference to the image at the given URI. */
    public static ah b(String uri) {
        return new ah(uri);
    }

    @Override
    public String toString() {
        return uri;
    }
}
