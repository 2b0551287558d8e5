/*
 * Stand-in for the host app: a marker icon, an image URI with a size and an anchor, made through
 * its Builder.
 */
package com.galdetix.coremap.maps.assets;

import android.util.SparseArray;

public class Icon {

    private final SparseArray<String> imageUris;
    private final int width;
    private final int height;
    private final int anchorX;
    private final int anchorY;

    private Icon(Builder b) {
        this.imageUris = b.imageUris;
        this.width = b.width;
        this.height = b.height;
        this.anchorX = b.anchorX;
        this.anchorY = b.anchorY;
    }

    public static class Builder {
        private final SparseArray<String> imageUris = new SparseArray<>();
        private int width;
        private int height;
        private int anchorX;
        private int anchorY;

        /** Sets the image shown in the given state. */
        public Builder setImageUri(int state, String uri) {
            imageUris.put(state, uri);
            return this;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAnchor(int x, int y) {
            this.anchorX = x;
            this.anchorY = y;
            return this;
        }

        public Icon build() {
            return new Icon(this);
        }
    }
}
