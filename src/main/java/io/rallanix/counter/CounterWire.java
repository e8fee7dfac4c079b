/*
 * Runs a two-party handshake and then encrypts messages for a counter. A host publishes a signed
 * hello holding a random challenge and an ephemeral P-256 point. A client checks that hello
 * against the binding it expects and the host's RSA key, then answers with its own signed
 * ephemeral point. Both sides run ECDH and expand the secret with HKDF-SHA256, using the challenge
 * as salt, to build a Session. Signatures and key derivation cover a JSON-array transcript of
 * fields parsed by hostParts and clientParts, so both sides must build their context the same way
 * and in the same order.
 */
package io.rallanix.counter;

import static io.rallanix.counter.CounterException.require;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CounterWire {

    /**
     * Largest plaintext payload in bytes. open accepts a body of up to this plus 16 bytes, which
     * is the GCM tag.
     */
    public static final int MESSAGE_LIMIT = 32 * 1024;
    /**
     * Frames allowed per direction. Once the counter reaches it, seal or open closes the session.
     * The limit also keeps the 4-byte nonce counter far from wrapping.
     */
    public static final int FRAME_LIMIT = 4096;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Names the counter, epoch and host a client expects. Each part must pass id, so a bad value
     * throws INVALID_ID at construction.
     */
    public static final class Binding {
        public final String counter;
        public final String epoch;
        public final String host;

        public Binding(String counter, String epoch, String host) {
            this.counter = id(counter);
            this.epoch = id(epoch);
            this.host = id(host);
        }
    }

    /**
     * Says which peer and role the host will accept, and the RSA key that must have signed the
     * reply. The key is not checked here; verify parses it when accept runs.
     */
    public static final class Grant {
        public final String peer;
        public final String role;
        public final String publicKey;

        public Grant(String peer, String role, String publicKey) {
            this.peer = id(peer);
            require("screen".equals(role) || "cashier".equals(role), "INVALID_HELLO");
            this.role = role;
            this.publicKey = publicKey;
        }
    }

    /**
     * Makes 2048-bit keys because verify rejects any identity whose modulus has a different bit
     * length.
     */
    public static KeyPair identity() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException error) {
            throw new CounterException("CRYPTO_UNAVAILABLE");
        }
    }

    public static String publicKey(KeyPair identity) {
        return CounterEncoding.encode(identity.getPublic().getEncoded());
    }

    /**
     * Allows 1 to 100 characters: a letter or digit first, then up to 99 letters, digits,
     * underscores or hyphens. Null fails the same way as a bad pattern.
     */
    static String id(String value) {
        require(value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,99}"), "INVALID_ID");
        return value;
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    static JSONObject json(Object... pairs) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(values);
    }

    /**
     * Serializes a fixed label, version 1, and then the given parts as one JSON array in UTF-8.
     * Signatures, HKDF info and GCM associated data are all computed over these bytes.
     */
    static byte[] transcript(Object... parts) {
        List<Object> values = new ArrayList<>(Arrays.asList("RallaNixCounter", 1));
        values.addAll(Arrays.asList(parts));
        return new JSONArray(values).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns a new array that concatenates the two inputs without changing either one. For
     * example, [a,b] with tail c gives [a,b,c].
     */
    static Object[] with(Object[] values, Object... tail) {
        Object[] result = Arrays.copyOf(values, values.length + tail.length);
        System.arraycopy(tail, 0, result, values.length, tail.length);
        return result;
    }

    /**
     * The leading role label ("host", "client", "keys") keeps transcripts that use the same fields
     * from matching each other. A host signature therefore can't verify as a client one.
     */
    static Object[] prefixed(String prefix, Object[] values) {
        Object[] result = new Object[values.length + 1];
        result[0] = prefix;
        System.arraycopy(values, 0, result, 1, values.length);
        return result;
    }

    /**
     * Returns counter, epoch, peer, challenge and pub in a fixed order, with the signature left
     * out. This lets the same call serve both signing a draft and checking a received hello. The
     * challenge must decode to 32 bytes and the point to 65.
     */
    static Object[] hostParts(JSONObject hello) {
        CounterJson.fields(hello, "v", "kind", "counter", "epoch", "peer", "challenge", "pub", "signature");
        require(Integer.valueOf(1).equals(hello.opt("v")) && "host".equals(hello.opt("kind")), "INVALID_HELLO");
        String counter = id(string(hello, "counter"));
        String epoch = id(string(hello, "epoch"));
        String peer = id(string(hello, "peer"));
        String challenge = string(hello, "challenge");
        String pub = string(hello, "pub");
        require(CounterEncoding.decode(challenge, 32).length == 32 && CounterEncoding.decode(pub, 65).length == 65, "INVALID_HELLO");
        return new Object[]{counter, epoch, peer, challenge, pub};
    }

    static String string(JSONObject value, String key) {
        Object field = value.opt(key);
        require(field instanceof String, "INVALID_ENVELOPE");
        return (String) field;
    }

    /**
     * Returns the five host parts followed by client peer, role and pub, eight values in all. This
     * is the shared context that both sides sign, derive keys from and bind into every frame.
     */
    static Object[] clientParts(JSONObject reply, JSONObject hello) {
        CounterJson.fields(reply, "v", "kind", "peer", "role", "pub", "signature");
        require(Integer.valueOf(1).equals(reply.opt("v")) && "client".equals(reply.opt("kind")), "INVALID_HELLO");
        String peer = id(string(reply, "peer"));
        String role = string(reply, "role");
        String pub = string(reply, "pub");
        require("screen".equals(role) || "cashier".equals(role), "INVALID_HELLO");
        require(CounterEncoding.decode(pub, 65).length == 65, "INVALID_HELLO");
        return with(hostParts(hello), peer, role, pub);
    }

    /**
     * The key must be an RSA private key, because SHA256withRSA is fixed here.
     */
    static byte[] signature(PrivateKey key, Object... parts) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(transcript(parts));
        return signer.sign();
    }

    /**
     * The encoded key must be an X.509 RSA public key with a 2048-bit modulus. The signature is
     * decoded with a limit of 256, the byte length of a 2048-bit RSA signature. A wrong signature
     * throws HANDSHAKE_AUTH rather than returning false.
     */
    static void verify(String encoded, String signed, Object... parts) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(CounterEncoding.decode(encoded, 512)));
        require(((RSAKey) key).getModulus().bitLength() == 2048, "INVALID_IDENTITY");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(transcript(parts));
        require(verifier.verify(CounterEncoding.decode(signed, 256)), "HANDSHAKE_AUTH");
    }

    static KeyPair ephemeral() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    // Uncompressed point encoding: 0x04 followed by 32-byte X and 32-byte Y.
    static byte[] point(KeyPair key) {
        // toByteArray may add a leading sign byte (33 bytes) or drop leading zeros (31 bytes). For
        // 33 bytes the copy starts at source index 1 into bytes[1..33). For 31 bytes it starts at
        // source 0 into bytes[2..33), leaving bytes[1] zero, so each coordinate is right-aligned
        // in 32 bytes.
        ECPoint point = ((ECPublicKey) key.getPublic()).getW();
        byte[] bytes = new byte[65];
        bytes[0] = 4;
        byte[] x = point.getAffineX().toByteArray();
        byte[] y = point.getAffineY().toByteArray();
        System.arraycopy(x, Math.max(0, x.length - 32), bytes, 33 - Math.min(32, x.length), Math.min(32, x.length));
        System.arraycopy(y, Math.max(0, y.length - 32), bytes, 65 - Math.min(32, y.length), Math.min(32, y.length));
        return bytes;
    }

    /**
     * Holds a single handshake. The ephemeral private key stays inside, and accept can run only
     * once per Host.
     */
    public static final class Host {
        public final JSONObject hello;
        private final KeyPair ephemeral;
        private boolean consumed;

        public Host(KeyPair identity, Binding binding) {
            try {
                ephemeral = ephemeral();
                byte[] challenge = new byte[32];
                RANDOM.nextBytes(challenge);
                // The empty signature lets hostParts read a complete draft. The real signature is
                // then computed over the parsed fields, which never include it.
                JSONObject draft = json("v", 1, "kind", "host", "counter", binding.counter,
                        "epoch", binding.epoch, "peer", binding.host,
                        "challenge", CounterEncoding.encode(challenge),
                        "pub", CounterEncoding.encode(point(ephemeral)), "signature", "");
                draft.put("signature", CounterEncoding.encode(signature(identity.getPrivate(), prefixed("host", hostParts(draft)))));
                hello = draft;
            } catch (GeneralSecurityException | JSONException error) {
                throw new CounterException("CRYPTO_FAILURE");
            }
        }

        /**
         * consumed is set before anything is validated, so even a rejected reply uses up this
         * Host. A new Host, with a fresh challenge, is needed to try again.
         */
        public synchronized Session accept(JSONObject reply, Grant grant) {
            require(!consumed, "HANDSHAKE_CONSUMED");
            consumed = true;
            try {
                Object[] context = clientParts(reply, hello);
                // Checks peer and role against the grant as well as against the allowed values.
                // Without this, any correctly signed reply under grant.publicKey would be accepted
                // for a different peer or role.
                require(grant.peer.equals(reply.opt("peer")) && grant.role.equals(reply.opt("role")), "WRONG_GRANT");
                verify(grant.publicKey, string(reply, "signature"), prefixed("client", context));
                return derive(ephemeral, string(reply, "pub"), hello, context, true);
            } catch (GeneralSecurityException error) {
                throw new CounterException("HANDSHAKE_AUTH");
            }
        }
    }

    /**
     * Checks the host hello and, in its constructor, signs the reply and derives the session. The
     * reply must then be sent to the host, and session is ready at once.
     */
    public static final class Client {
        public final JSONObject reply;
        public final Session session;

        public Client(KeyPair identity, Binding binding, Grant self, String hostKey, JSONObject hello) {
            try {
                Object[] host = hostParts(hello);
                // Comparing to the binding stops a hello that is validly signed for another
                // counter, epoch or host from being accepted.
                require(binding.counter.equals(hello.opt("counter")) &&
                        binding.epoch.equals(hello.opt("epoch")) &&
                        binding.host.equals(hello.opt("peer")), "WRONG_COUNTER");
                verify(hostKey, string(hello, "signature"), prefixed("host", host));
                KeyPair ephemeral = ephemeral();
                reply = json("v", 1, "kind", "client", "peer", self.peer, "role", self.role,
                        "pub", CounterEncoding.encode(point(ephemeral)), "signature", "");
                // Parses the reply while its signature is still empty. The context matches what
                // the host later gets from clientParts, because signature is not part of it.
                Object[] context = clientParts(reply, hello);
                reply.put("signature", CounterEncoding.encode(signature(identity.getPrivate(), prefixed("client", context))));
                session = derive(ephemeral, string(hello, "pub"), hello, context, false);
            } catch (GeneralSecurityException | JSONException error) {
                throw new CounterException("HANDSHAKE_AUTH");
            }
        }
    }

    static Session derive(KeyPair ephemeral, String peer, JSONObject hello, Object[] context, boolean host)
            throws GeneralSecurityException {
        byte[] raw = CounterEncoding.decode(peer, 65);
        // The peer point must carry the uncompressed 0x04 tag. Its coordinates are placed on the
        // curve of this side's own ephemeral key.
        require(raw[0] == 4, "INVALID_EPHEMERAL");
        ECParameterSpec params = ((ECPublicKey) ephemeral.getPublic()).getParams();
        PublicKey remote = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))), params));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(remote, true);
        byte[] secret = agreement.generateSecret();
        byte[] material;
        try {
            // The challenge salts the extract step. The info is the "keys"-prefixed transcript, so
            // a different hello or reply field gives unrelated keys.
            material = hkdf(secret, CounterEncoding.decode(string(hello, "challenge"), 32), transcript(prefixed("keys", context)));
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        try {
            // Session clones the material, so the local copy is zeroed even if construction
            // throws.
            return new Session(material, context, host);
        } finally {
            Arrays.fill(material, (byte) 0);
        }
    }

    /**
     * Standard HKDF with SHA-256: extract a PRK from salt and secret, then expand 80 bytes. Blocks
     * 1 and 2 each copy 32 bytes and block 3 copies 16, ending at offset 80. Each block is
     * HMAC(previous || info || counter), and previous is empty for block 1.
     */
    static byte[] hkdf(byte[] secret, byte[] salt, byte[] info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        byte[] output = new byte[80];
        byte[] previous = new byte[0];
        try {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            int block = 1;
            int offset = 0;
            while (offset < output.length) {
                mac.update(previous);
                mac.update(info);
                mac.update((byte) block);
                previous = mac.doFinal();
                int length = Math.min(32, output.length - offset);
                System.arraycopy(previous, 0, output, offset, length);
                offset += length;
                block++;
            }
            return output;
        } finally {
            Arrays.fill(prk, (byte) 0);
            Arrays.fill(previous, (byte) 0);
        }
    }

    /**
     * Each instance holds keys for both directions, but it encrypts only on tx and decrypts only
     * on rx. sent and received count frames on their own.
     */
    public static final class Session implements AutoCloseable {
        private byte[] material;
        private final Object[] context;
        private final String tx;
        private final String rx;
        private int sent;
        private int received;

        Session(byte[] material, Object[] context, boolean host) {
            this.material = material.clone();
            this.context = context.clone();
            // The host encrypts on s2c and the client on c2s, so one side's tx is the other side's
            // rx.
            tx = host ? "s2c" : "c2s";
            rx = host ? "c2s" : "s2c";
        }

        // Material layout: c2s key [0,32), s2c key [32,64), c2s nonce prefix [64,72), s2c nonce prefix [72,80).
        private byte[] crypt(int mode, String direction, int sequence, byte[] input) throws GeneralSecurityException {
            int key = "c2s".equals(direction) ? 0 : 32;
            int nonce = key == 0 ? 64 : 72;
            // Builds a 12-byte nonce from the 8-byte direction prefix and the big-endian sequence.
            // For example, sequence 5 ends in 00 00 00 05. The same key and sequence never occur
            // twice, because each counter only rises and stops at FRAME_LIMIT.
            ByteBuffer iv = ByteBuffer.allocate(12);
            iv.put(material, nonce, 8);
            iv.putInt(sequence);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(material, key, 32, "AES"), new GCMParameterSpec(128, iv.array()));
            // The associated data binds the handshake context, direction and sequence. A frame
            // replayed into another session, direction or position fails authentication.
            cipher.updateAAD(transcript(with(context, direction, sequence)));
            return cipher.doFinal(input);
        }

        /**
         * The payload must pass message before it is encrypted. sent is increased before crypt, so
         * a failed encryption still uses up the sequence, and the session closes on any error.
         */
        public synchronized JSONObject seal(JSONObject payload) {
            try {
                require(material != null, "SESSION_CLOSED");
                require(sent < FRAME_LIMIT, "SESSION_EXHAUSTED");
                require(payload != null, "INVALID_MESSAGE");
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                message(bytes);
                int sequence = sent++;
                return json("v", 1, "seq", sequence, "body",
                        CounterEncoding.encode(crypt(Cipher.ENCRYPT_MODE, tx, sequence, bytes)));
            } catch (CounterException error) {
                close();
                throw error;
            } catch (GeneralSecurityException error) {
                close();
                throw new CounterException("CRYPTO_FAILURE");
            }
        }

        public synchronized JSONObject open(JSONObject frame) {
            try {
                require(material != null, "SESSION_CLOSED");
                require(received < FRAME_LIMIT, "SESSION_EXHAUSTED");
                CounterJson.fields(frame, "v", "seq", "body");
                require(Integer.valueOf(1).equals(frame.opt("v")) &&
                        CounterJson.integer(frame.opt("seq"), received, received), "FRAME_ORDER");
                // Decrypts with the expected counter, not the one in the frame. received rises
                // only after decryption and payload checks succeed. Any failure closes the
                // session, so later calls throw SESSION_CLOSED.
                byte[] bytes = crypt(Cipher.DECRYPT_MODE, rx, received,
                        CounterEncoding.decode(string(frame, "body"), MESSAGE_LIMIT + 16));
                JSONObject payload = message(bytes);
                received++;
                return payload;
            } catch (CounterException error) {
                close();
                throw error;
            } catch (GeneralSecurityException error) {
                close();
                throw new CounterException("FRAME_AUTH");
            }
        }

        /**
         * Needs a JSON object within MESSAGE_LIMIT whose "type" string starts with a letter and is
         * 1 to 40 characters of letters, digits or underscores.
         */
        private JSONObject message(byte[] bytes) {
            JSONObject payload = CounterJson.object(bytes, MESSAGE_LIMIT);
            Object type = payload.opt("type");
            require(type instanceof String && ((String) type).matches("[A-Za-z][A-Za-z0-9_]{0,39}"), "INVALID_MESSAGE");
            return payload;
        }

        @Override
        public synchronized void close() {
            if (material != null) {
                Arrays.fill(material, (byte) 0);
                material = null;
            }
        }
    }

    private CounterWire() {}
}
