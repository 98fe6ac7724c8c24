/*
 * STAND-IN for the relay and game server (wss://relay-a.studio.example/tcp and relay-b), which
 * can't be had here: a plain WebSocket server over TLS on port 443 of the address it is given. It
 * echoes text frames. Binary frames hold game packets (2-byte length, 4-byte checksum or
 * sequence, XTEA blocks under the session key); it decrypts them with the key it was started with
 * and answers each walk opcode (101 to 109) with a move (command 109) of the player from its tile
 * to the next one that way, followed by the map opcode for that direction, or with the refusal
 * (180 kind 21 "Sorry, not possible.", then 181) for a tile it was told is blocked. Keepalives get
 * no answer. It is not a game: it knows the player's tile and nothing else.
 * Usage: RelayStandIn --address A --keystore P12 --pass P --key k0,k1,k2,k3 --x X --y Y --z Z
 *        [--blocked x:y,x:y]
 * It prints "ready", "open <path> origin=… agent=… cookie=…" for each connection, "binary <hex>"
 * and "opcode <n>" for what it receives. Lines on its standard input: "burst <n>" sends n binary
 * frames to every connection, "drop" closes every connection abnormally (1006).
 */
package studio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class RelayStandIn extends WebSocketServer {
    private final int[] key = new int[4];
    private final Set<String> blocked = new HashSet<>();
    private int x, y, z;

    private RelayStandIn(Map<String, String> options) {
        super(new InetSocketAddress(options.get("address"), 443));
        String[] parts = options.get("key").split(",");
        for (int i = 0; i < 4; i++) key[i] = (int) Long.parseLong(parts[i]);
        x = Integer.parseInt(options.get("x"));
        y = Integer.parseInt(options.get("y"));
        z = Integer.parseInt(options.get("z"));
        if (options.containsKey("blocked")) blocked.addAll(Arrays.asList(options.get("blocked").split(",")));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].substring(2), args[i + 1]);
        RelayStandIn relay = new RelayStandIn(options);
        relay.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(
                PortalStandIn.context(options.get("keystore"), options.get("pass"))));
        relay.setReuseAddr(true);
        relay.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.startsWith("burst ")) {
                for (int i = 0; i < Integer.parseInt(line.substring(6)); i++) relay.broadcast(new byte[] {(byte) i, 1, 2});
            } else if (line.equals("drop")) {
                for (WebSocket connection : relay.getConnections()) connection.closeConnection(1006, "dropped");
            }
        }
    }

    @Override public void onStart() {
        System.out.println("ready");
    }

    @Override public void onOpen(WebSocket connection, ClientHandshake handshake) {
        System.out.println("open " + handshake.getResourceDescriptor() + " origin=" + handshake.getFieldValue("Origin")
                + " agent=" + handshake.getFieldValue("User-Agent") + " cookie=" + handshake.getFieldValue("Cookie"));
    }

    @Override public void onMessage(WebSocket connection, String text) {
        connection.send(text);
    }

    @Override public void onMessage(WebSocket connection, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        System.out.println("binary " + hex);
        for (int o = 0; o + 2 <= data.length; ) {
            int length = u16(data, o);
            if (o + 2 + length > data.length) break;
            if (length >= 12 && (length - 4) % 8 == 0) {
                byte[] body = Arrays.copyOfRange(data, o + 6, o + 2 + length);
                for (int b = 0; b < body.length; b += 8) crypt(body, b, false);
                answer(connection, body[2] & 255);
            }
            o += 2 + length;
        }
    }

    private synchronized void answer(WebSocket connection, int opcode) {
        System.out.println("opcode " + opcode);
        int[] step = switch (opcode) {
            case 101 -> new int[] {0, -1};
            case 102 -> new int[] {1, 0};
            case 103 -> new int[] {0, 1};
            case 104 -> new int[] {-1, 0};
            case 106 -> new int[] {1, -1};
            case 107 -> new int[] {1, 1};
            case 108 -> new int[] {-1, 1};
            case 109 -> new int[] {-1, -1};
            default -> null;
        };
        if (step == null) return;
        int toX = x + step[0], toY = y + step[1];
        byte[] commands;
        if (blocked.contains(toX + ":" + toY)) {
            byte[] text = "Sorry, not possible.".getBytes(StandardCharsets.US_ASCII);
            commands = new byte[4 + text.length + 2];
            commands[0] = (byte) 180;
            commands[1] = 21;
            put16(commands, 2, text.length);
            System.arraycopy(text, 0, commands, 4, text.length);
            commands[4 + text.length] = (byte) 181;
        } else {
            commands = new byte[15];
            commands[0] = 109;
            put16(commands, 1, x);
            put16(commands, 3, y);
            commands[5] = (byte) z;
            commands[6] = 1;
            put16(commands, 7, toX);
            put16(commands, 9, toY);
            commands[11] = (byte) z;
            // The map opcode of the direction: vertical movement first, as the client expects.
            commands[12] = (byte) (step[1] < 0 ? 101 : step[1] > 0 ? 103 : step[0] > 0 ? 102 : 104);
            x = toX;
            y = toY;
        }
        byte[] plain = new byte[(commands.length + 2 + 7) / 8 * 8];
        put16(plain, 0, commands.length);
        System.arraycopy(commands, 0, plain, 2, commands.length);
        for (int b = 0; b < plain.length; b += 8) crypt(plain, b, true);
        byte[] frame = new byte[6 + plain.length];
        put16(frame, 0, 4 + plain.length);
        Adler32 adler = new Adler32();
        adler.update(plain);
        put32(frame, 2, (int) adler.getValue());
        System.arraycopy(plain, 0, frame, 6, plain.length);
        connection.send(frame);
    }

    @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        System.out.println("close " + code);
    }

    @Override public void onError(WebSocket connection, Exception error) {
        System.out.println("error " + error);
    }

    private static int u16(byte[] p, int o) {
        return (p[o] & 255) | ((p[o + 1] & 255) << 8);
    }

    private static void put16(byte[] p, int o, int v) {
        p[o] = (byte) v;
        p[o + 1] = (byte) (v >>> 8);
    }

    private static void put32(byte[] p, int o, int v) {
        put16(p, o, v);
        put16(p, o + 2, v >>> 16);
    }

    /** XTEA, 32 rounds, over one little-endian 8-byte block in place. */
    private void crypt(byte[] p, int o, boolean encrypt) {
        int v0 = u16(p, o) | (u16(p, o + 2) << 16);
        int v1 = u16(p, o + 4) | (u16(p, o + 6) << 16);
        final int delta = 0x9E3779B9;
        int sum = encrypt ? 0 : delta * 32;
        for (int round = 0; round < 32; round++) {
            if (encrypt) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += delta;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            } else {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= delta;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
        }
        put32(p, o, v0);
        put32(p, o + 4, v1);
    }
}
