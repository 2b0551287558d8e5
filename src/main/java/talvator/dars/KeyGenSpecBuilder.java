/*
 * Starts the key generation spec for a key in the Android Keystore: a KeyGenParameterSpec.Builder
 * for the given alias and purposes, which the caller completes with block mode, padding and key
 * size before building it.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.security.keystore.KeyGenParameterSpec;

final class KeyGenSpecBuilder {

    private KeyGenSpecBuilder() {
    }

    /** KeyGenParameterSpec needs API 23; the caller checks that first. */
    @SuppressLint("NewApi")
    static KeyGenParameterSpec.Builder create(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
