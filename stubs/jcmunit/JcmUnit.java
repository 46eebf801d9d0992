/*
 * Stand-in for a JCM acceptor unit, a device that cannot be attached here. It sits on the far end
 * of a socat pseudo-terminal pair and answers the host's ID-003 frames as a unit would, with the
 * same frame layout and CRC (the project's Crc16). Lines on its standard input play the unit:
 *   note VALUE (5, 10, 20, 50, 100, 200 or 500)   removed   attached   full   jam   stackerjam
 *   pause   cheated   failure [CODE, hex]   commerror   cleared
 * It prints the host's commands other than status requests, and the end of a download.
 * Usage: java -cp target/bna-daemon.jar jcmunit.JcmUnit PORT
 */
package jcmunit;

import it.evvivel.bna.daemon.jcm.Crc16;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class JcmUnit {
    private static final int[] VALUES = {5, 10, 20, 50, 100, 200, 500};
    private static final byte FIRST_NOTE_CODE = 0x62;
    /* how long the unit stays in a step that does not wait for the host */
    private static final long STEP_MILLIS = 500;

    private final OutputStream out;
    /* enabled 0x11, disabled 0x1A, or power up 0x40 until the first reset */
    private byte base = 0x40;
    /* null, or the error status the unit stays in until cleared */
    private byte[] error = null;
    /* statuses the unit passes through; escrow and vend valid wait for the host */
    private final Deque<byte[]> steps = new ArrayDeque<>();
    private long stepStarted;
    private int downloaded;

    JcmUnit(OutputStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        JcmUnit unit = new JcmUnit(new FileOutputStream(args[0]));
        DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
        Thread host = new Thread(() -> {
            try {
                while (true) {
                    unit.answer(readFrame(in));
                }
            } catch (IOException ex) {
                System.out.println("port closed");
            }
        });
        host.setDaemon(true);
        host.start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            try {
                unit.play(line.trim().split("\\s+"));
            } catch (RuntimeException ex) {
                System.out.println("not a line the unit understands: " + line);
            }
        }
    }

    /* Skips to a sync byte, then reads a whole frame; a frame whose CRC is wrong is dropped. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        while (true) {
            if (in.readByte() != (byte) 0xFC) {
                continue;
            }
            int length = in.readUnsignedByte();
            if (length < 5) {
                continue;
            }
            byte[] frame = new byte[length];
            frame[0] = (byte) 0xFC;
            frame[1] = (byte) length;
            in.readFully(frame, 2, length - 2);
            int crc = crc(frame, length - 2);
            if (frame[length - 2] == (byte) crc && frame[length - 1] == (byte) (crc >> 8)) {
                return frame;
            }
        }
    }

    private static int crc(byte[] frame, int length) {
        Crc16 crc16 = new Crc16();
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc = crc16.Crc_Update(crc, frame[i]);
        }
        return crc;
    }

    private static byte[] status(int code, byte... data) {
        byte[] status = new byte[data.length + 1];
        status[0] = (byte) code;
        System.arraycopy(data, 0, status, 1, data.length);
        return status;
    }

    private void send(byte[] status) throws IOException {
        int length = status.length + 4;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFC;
        frame[1] = (byte) length;
        System.arraycopy(status, 0, frame, 2, status.length);
        int crc = crc(frame, length - 2);
        frame[length - 2] = (byte) crc;
        frame[length - 1] = (byte) (crc >> 8);
        out.write(frame);
        out.flush();
    }

    private void next(byte[]... statuses) {
        steps.clear();
        steps.addAll(Arrays.asList(statuses));
        stepStarted = System.currentTimeMillis();
    }

    private boolean waiting(int code) {
        return !steps.isEmpty() && steps.peek()[0] == code;
    }

    synchronized void answer(byte[] frame) throws IOException {
        byte command = frame[2];
        if (command != 0x11) {
            System.out.println("host: " + String.format("%02X", command));
        }
        switch (command) {
            case 0x11:
                // A step advances only on a status request, and by at most one per request, so
                // every in-between status is reported at least once; a real unit moves on between
                // requests.
                if (!steps.isEmpty() && !waiting(0x13) && !waiting(0x15)
                        && System.currentTimeMillis() - stepStarted >= STEP_MILLIS) {
                    steps.poll();
                    stepStarted = System.currentTimeMillis();
                }
                send(error != null ? error : steps.isEmpty() ? status(base) : steps.peek());
                break;
            case (byte) 0xC3:
                base = frame[3] == 0 ? (byte) 0x11 : (byte) 0x1A;
                send(status(0xC3, frame[3]));
                break;
            case 0x40:
                send(status(0x50));
                next(status(0x1B));
                base = 0x1A;
                break;
            case 0x41:
            case 0x42:
            case 0x43:
                if (!waiting(0x13)) {
                    send(status(0x4B));
                    break;
                }
                send(status(0x50));
                if (command == 0x43) {
                    next(status(0x18));
                } else {
                    next(status(0x14), status(0x15));
                }
                break;
            case 0x50:
                if (waiting(0x15)) {
                    next(status(0x16));
                }
                break;
            case (byte) 0x91:
                send(status(0x91, "JCM000000001".getBytes("US-ASCII")));
                break;
            case (byte) 0xD0:
                downloaded = 0;
                send(status(0xD4, (byte) 0));
                break;
            case (byte) 0xD1:
                int address = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF) << 16 | (frame[6] & 0xFF) << 24;
                // Only the running size is kept and the block's data bytes are dropped, whereas a
                // real unit writes the program it is sent.
                downloaded = address + frame.length - 9;
                send(status(0xD4, (byte) 0));
                break;
            case (byte) 0xD2:
            case (byte) 0xD3:
                System.out.println("download end: " + downloaded + " bytes");
                send(status(0xD3, (byte) 0));
                break;
            default:
                send(status(0x4B));
                break;
        }
    }

    synchronized void play(String[] w) {
        switch (w[0]) {
            case "note":
                int index = Arrays.binarySearch(VALUES, Integer.parseInt(w[1]));
                if (base != 0x11 || error != null || !steps.isEmpty() || index < 0) {
                    System.out.println("note not taken");
                    break;
                }
                next(status(0x12), status(0x13, (byte) (FIRST_NOTE_CODE + index)));
                break;
            case "removed":
                error = status(0x44);
                break;
            case "full":
                error = status(0x43);
                break;
            case "jam":
                error = status(0x45);
                break;
            case "stackerjam":
                error = status(0x46);
                break;
            case "pause":
                error = status(0x47);
                break;
            case "cheated":
                error = status(0x48);
                break;
            case "failure":
                error = status(0x49, (byte) Integer.parseInt(w.length > 1 ? w[1] : "A2", 16));
                break;
            case "commerror":
                error = status(0x4A);
                break;
            case "attached":
            case "cleared":
                error = null;
                break;
            default:
                throw new IllegalArgumentException(w[0]);
        }
    }
}
