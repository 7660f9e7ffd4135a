// Stand-in for a barcode scanner (a device): see the class comment and README.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a barcode scanner, the device this library talks to, which a host here does not
 * have. It is a plain one: it answers the SSI frames it is sent (an ACK for each command, a
 * scanner-init reply to the host init, a management reply to each management command), keeps a
 * small table of attributes that attribute get, set and store read and change, keeps the data of
 * the firmware records flashed to it, and sends a decode frame when asked. serve() runs it on the
 * two streams of a Bluetooth socket or a USB connection; rsm() answers one management payload.
 */
public class StandInScanner {

    public static final int ATTR_MODEL_NUMBER = 533;
    public static final int ATTR_SERIAL_NUMBER = 534;
    public static final int ATTR_SSI_PLUS = 1850;
    private static final int PACKET_SIZE = 240;
    private static final int REPLY_DELAY_MS = 20;

    /** Attribute number to its type letter and value bytes, as they go on the wire. */
    private final Map<Integer, byte[]> attributes = new TreeMap<>();
    private final ByteArrayOutputStream flashed = new ByteArrayOutputStream();
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> managementCommands = Collections.synchronizedList(new ArrayList<>());
    private OutputStream toHost;

    public StandInScanner(String model, String serialNumber, boolean ssiPlus) {
        putString(ATTR_MODEL_NUMBER, model);
        putString(ATTR_SERIAL_NUMBER, serialNumber);
        if (ssiPlus) {
            attributes.put(ATTR_SSI_PLUS, new byte[]{'F', 1});
        }
    }

    private void putString(int id, String value) {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        byte[] stored = new byte[3 + text.length];
        stored[0] = 'S';
        stored[1] = (byte) (text.length >> 8);
        stored[2] = (byte) text.length;
        System.arraycopy(text, 0, stored, 3, text.length);
        attributes.put(id, stored);
    }

    /**
     * Reads the host's SSI frames from fromHost on a thread of its own and writes the replies to
     * toHost, until fromHost ends.
     */
    public void serve(InputStream fromHost, OutputStream toHost) {
        this.toHost = toHost;
        Thread thread = new Thread(() -> {
            DataInputStream in = new DataInputStream(fromHost);
            try {
                while (true) {
                    int length = in.readUnsignedByte();
                    byte[] frame = new byte[length + 2];
                    frame[0] = (byte) length;
                    // Only the length byte is used to read a frame; the checksum bytes are read
                    // but never checked, so a frame with a bad checksum is answered like any
                    // other, where an SSI scanner NAKs it to ask for a resend.
                    in.readFully(frame, 1, length + 1);
                    answer(frame);
                }
            } catch (IOException e) {
                // the host closed the connection
            }
        }, "StandInScanner");
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(byte[] frame) throws IOException {
        frames.add(frame);
        int length = frame[0] & 0xFF;
        switch (frame[1] & 0xFF) {
            case 0x80: // management command
                send(frame(0x80, 0, rsm(Arrays.copyOfRange(frame, 4, length))));
                break;
            case 0x90: // host init
                send(frame(0x91, 0));
                break;
            case 0xD0: // ACK
            case 0xD1: // NAK
            case 0x74: // multi-packet ACK
            case 0x96: // host result
                break;
            default:
                send(frame(0xD0, 0));
                break;
        }
    }

    /**
     * Writes frames to the host after a device's short delay.
     */
    public void send(byte[] frames) throws IOException {
        try {
            Thread.sleep(REPLY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            toHost.write(frames);
            toHost.flush();
        }
    }

    /**
     * Sends one decode frame: the symbology type, then the data.
     */
    public void sendDecode(int type, byte[] data) throws IOException {
        byte[] body = new byte[1 + data.length];
        body[0] = (byte) type;
        System.arraycopy(data, 0, body, 1, data.length);
        send(frame(0xF3, 0, body));
    }

    /**
     * An SSI frame from the scanner: length, opcode, source 0, status, data and the two checksum
     * bytes, which make the sum of all bytes 0 modulo 0x10000.
     */
    public static byte[] frame(int opcode, int status, byte... data) {
        int length = 4 + data.length;
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) length;
        frame[1] = (byte) opcode;
        frame[3] = (byte) status;
        System.arraycopy(data, 0, frame, 4, data.length);
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[length] = (byte) (-sum >> 8);
        frame[length + 1] = (byte) -sum;
        return frame;
    }

    /**
     * Answers a management payload, [length (2 bytes)][opcode][status][body], with one of the same
     * form: 1 gives the packet size, 2 the values of the attributes asked for that it has, 5 and 6
     * take the attributes given, 32 (events) and 101 (start new firmware) are taken, 100 keeps
     * the data of a flash record after its record type; any other opcode fails with status 1.
     */
    public synchronized byte[] rsm(byte[] payload) {
        managementCommands.add(payload);
        int end = Math.min(payload.length, ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
        int opcode = payload[2] & 0xFF;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 0;
        switch (opcode) {
            case 1:
                body.write(PACKET_SIZE >> 8);
                body.write(PACKET_SIZE);
                break;
            case 2:
                for (int i = 4; i + 1 < end; i += 2) {
                    int id = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
                    byte[] value = attributes.get(id);
                    if (value != null) {
                        body.write(id >> 8);
                        body.write(id);
                        body.write(value, 0, value.length);
                        body.write(0);
                    }
                }
                break;
            case 5:
            case 6:
                for (int i = 4; i + 3 < end; ) {
                    int id = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
                    int size = 1 + valueSize(payload, i + 2);
                    attributes.put(id, Arrays.copyOfRange(payload, i + 2, i + 2 + size));
                    i += 2 + size + 1;
                }
                break;
            case 32:
            case 101:
                break;
            case 100:
                flashed.write(payload, 5, end - 5);
                break;
            default:
                status = 1;
                break;
        }
        int length = 4 + body.size();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(length >> 8);
        reply.write(length);
        reply.write(opcode);
        reply.write(status);
        reply.write(body.toByteArray(), 0, body.size());
        return reply.toByteArray();
    }

    /**
     * The size of the value whose type letter is at typeIndex.
     */
    private static int valueSize(byte[] payload, int typeIndex) {
        switch (payload[typeIndex]) {
            case 'S':
            case 'A':
                return 2 + (((payload[typeIndex + 1] & 0xFF) << 8) | (payload[typeIndex + 2] & 0xFF));
            case 'W':
            case 'I':
                return 2;
            case 'D':
            case 'L':
                return 4;
            default:
                return 1;
        }
    }

    /** The data of every flash record, in the order the records came. */
    public synchronized byte[] flashed() {
        return flashed.toByteArray();
    }

    /** Every SSI frame the host sent. */
    public List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** Every management payload the scanner answered. */
    public List<byte[]> managementCommands() {
        return new ArrayList<>(managementCommands);
    }
}
