/*
 * Stand-in for the host app: an icon for a widget or menu item, an image per state with a
 * anchor and a size, made through its builder a.
 */
package com.galdetix.android.widgets;

import android.util.SparseArray;

import com.galdetix.android.maps.ah;

public class ai {

    private final SparseArray<ah> images;
    private final int anchorX;
    private final int anchorY;
    private final int width;
    private final int height;

    private ai(a b) {
        this.images = b.images;
        this.anchorX = b.anchorX;
        this.anchorY = b.anchorY;
        this.width = b.width;
        this.height = b.height;
    }

    /** Builds an ai. */
    public static class a {
        private final SparseArray<ah> images = new SparseArray<>();
        private int anchorX;
        private int anchorY;
        private int width;
        private int height;

        /** Sets the image for a state. */
        public a a(int state, ah image) {
            images.put(state, image);
            return this;
        }

        /** Sets the anchor. */
        public a a(int x, int y) {
            anchorX = x;
            anchorY = y;
            return this;
        }

        /** Sets the size. */
        public a b(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public ai a() {
            return new ai(this);
        }
    }
}
