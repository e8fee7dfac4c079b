/*
 * Tests CounterWire's signed handshake and sealed frames, and the strict input checks in
 * CounterJson, CounterEncoding and CounterWave. In each wire test a Host with the HOST key pair
 * sends its hello, a Client with the TILL key pair answers it, and host.accept checks that reply
 * against the grant to give the server-side Session. refused, from CounterModelTest, runs a call
 * and checks the error code it fails with.
 */
package io.rallanix.counter;

import static io.rallanix.counter.CounterModelTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class CounterWireTest {
    /**
     * The two key pairs are made once for the whole class; the grant carries TILL's public key,
     * and the client expects HOST's.
     */
    private static final KeyPair HOST = CounterWire.identity();
    private static final KeyPair TILL = CounterWire.identity();
    private final CounterWire.Binding binding = new CounterWire.Binding("shop", "e1", "host");
    private final CounterWire.Grant grant = new CounterWire.Grant("till", "cashier", CounterWire.publicKey(TILL));

    /**
     * The Client checks the host's hello here, so a host with another key or binding makes this
     * constructor fail.
     */
    private CounterWire.Client client(CounterWire.Host host) {
        return new CounterWire.Client(TILL, binding, grant, CounterWire.publicKey(HOST), host.hello);
    }

    @Test public void handshakeThenSealedFramesBothWays() {
        CounterWire.Host host = new CounterWire.Host(HOST, binding);
        CounterWire.Client client = client(host);
        CounterWire.Session server = host.accept(client.reply, grant);
        JSONObject first = client.session.seal(CounterWire.json("type", "ping", "n", 1));
        JSONObject second = client.session.seal(CounterWire.json("type", "ping", "n", 2));
        assertEquals(1, server.open(first).optInt("n"));
        assertEquals(2, server.open(second).optInt("n"));
        // Sealing works in both directions: the server's frame opens on the client's session.
        assertEquals("snapshot", client.session.open(server.seal(CounterWire.json("type", "snapshot"))).opt("type"));
        // A replayed frame is out of order, and the session is closed after it.
        refused("FRAME_ORDER", () -> server.open(second));
        refused("SESSION_CLOSED", () -> server.open(client.session.seal(CounterWire.json("type", "ping"))));
        // A host accepts its handshake reply only once.
        refused("HANDSHAKE_CONSUMED", () -> host.accept(client.reply, grant));
    }

    @Test public void tamperedFramesAndForeignPeersAreRefused() {
        CounterWire.Host host = new CounterWire.Host(HOST, binding);
        CounterWire.Client client = client(host);
        CounterWire.Session server = host.accept(client.reply, grant);
        // The sealed body is decoded with a 65536-byte limit, and its first byte has its lowest
        // bit flipped.
        byte[] body = CounterEncoding.decode(client.session.seal(CounterWire.json("type", "ping")).optString("body"), 65536);
        body[0] ^= 1;
        // The frame is rebuilt around the altered body, and the expected failure is FRAME_AUTH.
        refused("FRAME_AUTH", () -> server.open(CounterWire.json("v", 1, "seq", 0, "body", CounterEncoding.encode(body))));
        // Each case below uses a fresh Host, so no handshake is reused.
        CounterWire.Host other = new CounterWire.Host(HOST, binding);
        // A grant for the same peer with role screen instead of cashier is refused.
        refused("WRONG_GRANT", () -> other.accept(client(other).reply, new CounterWire.Grant("till", "screen", grant.publicKey)));
        CounterWire.Host stranger = new CounterWire.Host(HOST, binding);
        // The grant holds HOST's public key, not TILL's, so the client's reply does not verify
        // against it.
        refused("HANDSHAKE_AUTH", () -> stranger.accept(client(stranger).reply,
            new CounterWire.Grant("till", "cashier", CounterWire.publicKey(HOST))));
        // The binding differs only in epoch, e2 instead of e1.
        CounterWire.Host elsewhere = new CounterWire.Host(HOST, new CounterWire.Binding("shop", "e2", "host"));
        refused("WRONG_COUNTER", () -> client(elsewhere));
        // This host signs with TILL's key while the client expects HOST's.
        CounterWire.Host impostor = new CounterWire.Host(TILL, binding);
        refused("HANDSHAKE_AUTH", () -> client(impostor));
    }

    @Test public void boundaryInputIsStrict() {
        // Trailing data after the object is refused.
        refused("INVALID_JSON", () -> CounterJson.object("{\"a\":1} {}".getBytes(StandardCharsets.UTF_8), 100));
        // A top-level array is refused.
        refused("INVALID_JSON", () -> CounterJson.object("[1]".getBytes(StandardCharsets.UTF_8), 100));
        // The byte 0xff is invalid UTF-8.
        refused("INVALID_JSON", () -> CounterJson.object(new byte[]{'{', '"', (byte) 0xff, '"', ':', '1', '}'}, 100));
        // The input is 7 bytes, over the limit of 6.
        refused("INVALID_JSON", () -> CounterJson.object("{\"a\":1}".getBytes(StandardCharsets.UTF_8), 6));
        // integer rejects a string, the double 1.0, and 10, which is above the maximum of 9.
        assertFalse(CounterJson.integer("1", 0, 9) || CounterJson.integer(1.0, 0, 9) || CounterJson.integer(10, 0, 9));
        refused("INVALID_ENCODING", () -> CounterEncoding.decode("not base64!", 100));
        // 33 decoded bytes exceed the limit of 32.
        refused("INVALID_ENCODING", () -> CounterEncoding.decode(CounterEncoding.encode(new byte[33]), 32));
        byte[] beep = CounterWave.beep();
        CounterWave.validate(beep);
        // A beep cut short by two bytes is refused, as is plain text.
        refused("INVALID_AUDIO_FILE", () -> CounterWave.validate(Arrays.copyOf(beep, beep.length - 2)));
        refused("INVALID_AUDIO_FILE", () -> CounterWave.validate("Client 7\n".getBytes(StandardCharsets.UTF_8)));
    }
}
