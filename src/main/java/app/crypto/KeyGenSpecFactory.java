/*
 * Builds a KeyGenParameterSpec.Builder from an alias and purpose bit flags.
 */
package app.crypto;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecFactory {
    public static KeyGenParameterSpec.Builder createBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
