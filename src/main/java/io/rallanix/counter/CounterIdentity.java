/*
 * Keeps one terminal's RSA identity and its enrollment tokens, one per cloud origin, in private
 * SharedPreferences. The key pair is made once with CounterWire.identity and read back after a
 * restart; every write commits synchronously and a failed commit throws IDENTITY_WRITE_FAILED.
 */
package io.rallanix.counter;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

final class CounterIdentity {
    private final SharedPreferences preferences;
    private KeyPair keyPair;

    CounterIdentity(Context context, String peer) {
        preferences = context.getSharedPreferences(
            "rallanix-counter-identity-" + CounterWire.id(peer), Context.MODE_PRIVATE);
    }

    synchronized KeyPair keyPair() {
        if (keyPair != null) return keyPair;
        String privateKey = preferences.getString("private", null);
        String publicKey = preferences.getString("public", null);
        if (privateKey == null || publicKey == null) {
            KeyPair created = CounterWire.identity();
            commit(preferences.edit()
                .putString("private", CounterEncoding.encode(created.getPrivate().getEncoded()))
                .putString("public", CounterWire.publicKey(created)));
            keyPair = created;
        } else {
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                keyPair = new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(CounterEncoding.decode(publicKey, 512))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(CounterEncoding.decode(privateKey, 4096))));
            } catch (GeneralSecurityException error) {
                throw new CounterException("IDENTITY_UNAVAILABLE");
            }
        }
        return keyPair;
    }

    String publicKey() { return CounterWire.publicKey(keyPair()); }

    synchronized String tokenFor(String origin) { return preferences.getString("token:" + origin, null); }

    synchronized void tokenFor(String origin, String token) {
        commit(preferences.edit().putString("token:" + origin, token));
    }

    synchronized void discardTokens() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("token:")) editor.remove(key);
        }
        commit(editor);
    }

    /** Forgets the key pair and every token, so this identity is never used again. */
    synchronized void invalidate() {
        keyPair = null;
        commit(preferences.edit().clear());
    }

    private static void commit(SharedPreferences.Editor editor) {
        CounterException.require(editor.commit(), "IDENTITY_WRITE_FAILED");
    }
}
