/*
 * Drives two JCM acceptors. One runs inside the daemon on the "jcm" port, with the jcmunit.JcmUnit
 * program on the other end: lines written to that program's stdin make it act, and its log shows
 * what it received. The other is a JcmAcceptor built in the test's own JVM on "jcm-local", whose
 * far end is a background thread that answers each frame it reads with IDLING. The daemon tests
 * check bus calls, signals and that log. The local tests check frame reading when a reply arrives
 * split or never arrives. All of this state is static and shared, so a test that changes answering
 * or acceptance sets it back or sets it again itself.
 */
package it.evvivel.bna.daemon.jcm;

import static it.evvivel.bna.Bench.eventually;
import static it.evvivel.bna.Bench.next;
import static it.evvivel.bna.Bench.play;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.evvivel.bna.Bench;
import it.evvivel.bna.daemon.mei.DBusMeiConnector;
import it.evvivel.bna.daemon.mei.DBusMeiConnector.*;
import it.evvivel.bna.devices.DbusDevices;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The JCM acceptor over the bus, with the JCM unit stand-in on the far end of its port. */
public class JcmAcceptorTest {
    private static final Bench bench = new Bench();
    /**
     * stdin of the JcmUnit process; play() writes text commands here.
     */
    private static OutputStream unit;
    private static DBusMeiConnector acceptor;
    private static DbusDevices devices;
    /* a JcmAcceptor of the test's own; the test plays the far end of its port */
    private static JcmAcceptor local;
    /**
     * Writes into the local acceptor's port as if they came from the unit; the test and the answer
     * thread both use it.
     */
    private static OutputStream localUnit;
    /**
     * Volatile because the test thread writes it and the answer thread reads it; while it is
     * false, frames from the host are still read to their end but get no reply.
     */
    private static volatile boolean answering = true;
    /**
     * The bytes CommandManager builds for a status request, sent back as the reply to every frame;
     * after reading one, the local acceptor reports status 0.
     */
    private static final byte[] IDLING = new CommandManager().StatusRequest();

    @BeforeClass
    public static void startDaemon() throws Exception {
        String port = bench.pty("jcm");
        bench.config("<config><devices>"
                + "<device name=\"jcm\" class=\"jcm_acceptor\" port=\"" + port + "\" dbus_interface=\"/it/evvivel/jcm\">"
                + "<device name=\"jcm_cashbox\" class=\"cashbox\"/></device>"
                + "</devices></config>");
        // The program's output goes to target/JcmUnit.log, which unitOutput() reads.
        unit = bench.start("jcmunit.JcmUnit", port + "-unit").getOutputStream();
        // Returns once is_connected answers true at this path and the tree has one top-level
        // device.
        bench.startDaemon("/it/evvivel/jcm");
        acceptor = bench.remote("/it/evvivel/jcm", DBusMeiConnector.class);
        devices = bench.remote("/it/evvivel/devices", DbusDevices.class);

        String localPort = bench.pty("jcm-local");
        local = new JcmAcceptor(localPort);
        local.connect();
        localUnit = bench.unit(localPort);
        // Reads what the local acceptor writes to its port.
        DataInputStream host = new DataInputStream(new FileInputStream(localPort + "-unit"));
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    // Bytes before a 0xFC are skipped one at a time. The byte after 0xFC is the
                    // whole frame's length, so length minus the two bytes already read are
                    // consumed, and the next read starts at the next frame.
                    if (host.readByte() == (byte) 0xFC) {
                        host.readFully(new byte[host.readUnsignedByte() - 2]);
                        if (answering) {
                            localUnit.write(IDLING);
                        }
                    }
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread, so its endless loop does not keep the test JVM alive.
        answer.setDaemon(true);
        answer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        bench.stop();
    }

    /**
     * Reads the whole log each time; the log grows across tests, so the tests look for text or
     * compare counts instead of reading it once.
     */
    private static String unitOutput() throws Exception {
        return new String(Files.readAllBytes(Bench.log("jcmunit.JcmUnit").toPath()), "US-ASCII");
    }

    @Test
    public void framesCarryLengthAndCrc() {
        CommandManager commands = new CommandManager();
        // The expected frames are fixed bytes; in each one, the second byte equals the frame's
        // length (5 and 6).
        assertArrayEquals(new byte[] {(byte) 0xFC, 0x05, 0x11, 0x27, 0x56}, commands.StatusRequest());
        assertArrayEquals(new byte[] {(byte) 0xFC, 0x06, (byte) 0xC3, 0x01, (byte) 0x8D, (byte) 0xC7},
                commands.SetInhibit((byte) 0x01));
        assertEquals(CommunicationDefinitions.HOLD, commands.Hold()[2]);
    }

    @Test(timeout = 30000)
    public void aWriteBetweenAFramesHeaderAndTailLosesNoLaterReply() throws Exception {
        // Stops the answer thread so that only the split reply reaches the acceptor: its first two
        // bytes now, the rest after the pause. The test passes only if the acceptor joins the two
        // parts and still reads the full replies that follow, which shows as status 0.
        answering = false;
        localUnit.write(IDLING, 0, 2);
        // the poll loop writes its status request before the tail comes
        Thread.sleep(500);
        localUnit.write(IDLING, 2, IDLING.length - 2);
        answering = true;
        eventually("replies read again", () -> local.getStatus() == 0);
    }

    @Test(timeout = 60000)
    public void aFlashTheUnitStopsAnsweringFails() throws Exception {
        // With no replies at all, flashDownload has to give up and return false within the 60 s
        // limit; finally turns answers back on for the other tests.
        answering = false;
        try {
            assertFalse(local.flashDownload(new byte[300]));
        } finally {
            answering = true;
        }
    }

    @Test
    public void escrowThenStack() throws Exception {
        BlockingQueue<escrowSignal> escrow = bench.listen(escrowSignal.class);
        BlockingQueue<stackedSignal> stacked = bench.listen(stackedSignal.class);
        // Acceptance is switched on here, because another test may have left it off.
        acceptor.mei_accept_notes(true);
        play(unit, "note 20");
        escrowSignal note = next(escrow);
        assertEquals("EUR", note.country);
        assertEquals(20.0, note.value, 0);

        acceptor.mei_stack();
        assertEquals(20.0, next(stacked).value, 0);
    }

    @Test
    public void acceptanceOffLeavesNotesOut() throws Exception {
        BlockingQueue<escrowSignal> escrow = bench.listen(escrowSignal.class);
        acceptor.mei_accept_notes(false);
        play(unit, "note 50");
        // No escrow within 2 s, and the unit's log records that the note was refused.
        assertNull(escrow.poll(2, TimeUnit.SECONDS));
        assertTrue(unitOutput().contains("note not taken"));
    }

    @Test
    public void serialNumberAndReset() throws Exception {
        eventually("serial number", () -> "JCM000000001".equals(acceptor.mei_device_serial_number()));
        // The number of pieces split() gives is the count before the reset; after mei_reset the
        // count has to rise by exactly one.
        int resets = unitOutput().split("host: 40").length;
        acceptor.mei_reset();
        eventually("reset sent", () -> unitOutput().split("host: 40").length == resets + 1);
        // After the reset, the acceptor reports status 0 (disabled).
        eventually("disabled after the reset", () -> acceptor.mei_status() == 0);
    }

    @Test
    public void cashBoxRemovedAndAttached() throws Exception {
        BlockingQueue<cashBoxAttachedSignal> attached = bench.listen(cashBoxAttachedSignal.class);
        // Acceptance is on, so the cash box comes back while the acceptor is enabled (see below).
        acceptor.mei_accept_notes(true);
        play(unit, "removed");
        assertFalse(next(attached).attached);
        // each query is one status request answered within 50 ms: the kiosk asks again
        eventually("reported removed", () -> !acceptor.is_cashBoxAttached());
        // The cash box sub-device shows state 1, and the acceptor's entry in getDevicesState must
        // match this text exactly.
        eventually("cash box failing", () -> devices.getDeviceState("jcm_cashbox") == 1);
        eventually("acceptor failing", () -> devices.getDevicesState().contains("0-Accettatore JCM-3"));

        play(unit, "attached");
        // next() inside eventually takes signals one after another until one reports attached, so
        // an earlier attached=false left in the queue does not fail the test.
        eventually("attached again", () -> next(attached).attached);
        eventually("cash box fine", () -> devices.getDeviceState("jcm_cashbox") == 0);
        // back while enabled: disabling it later is no second attach
        attached.clear();
        acceptor.mei_accept_notes(false);
        // The queue was cleared, so any attached signal within 2 s of disabling would be a second
        // attach.
        assertNull(attached.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void stackerJamKeepsTheBus() throws Exception {
        BlockingQueue<stackerJammedErrorSignal> jam = bench.listen(stackerJammedErrorSignal.class);
        play(unit, "stackerjam");
        assertTrue(next(jam).jammed);
        // A stacker jam leaves the acceptor connected on the bus.
        assertTrue(acceptor.is_connected());
        play(unit, "cleared");
        // Takes jam signals until one reports the jam cleared.
        eventually("jam cleared", () -> !next(jam).jammed);
    }

    @Test
    public void firmwareFlash() throws Exception {
        BlockingQueue<downloadFinishSignal> finish = bench.listen(downloadFinishSignal.class);
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), new byte[300]);
        // The daemon reads the image from this path; the unit's log then shows all 300 bytes
        // received.
        acceptor.mei_flash(firmware.getPath());
        assertTrue(next(finish).success);
        assertTrue(unitOutput().contains("download end: 300 bytes"));
        firmware.delete();
    }
}
