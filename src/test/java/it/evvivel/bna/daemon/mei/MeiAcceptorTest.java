/*
 * Exercises the daemon's MEI acceptor at /it/evvivel/acceptor as a bus client does. Each test
 * registers its signal queues first, then writes text lines into the unit's end of the port, which
 * the daemon reads, and then checks signals, device_state and the acceptor's getters. The daemon
 * and its acceptor are shared by all tests, whose order is not fixed, so each test switches
 * acceptance on or off itself and leaves the unit in a normal state (cash box attached, jam and
 * BNF cleared). device_state changes in the daemon's own time, so the tests poll it with state()
 * wherever a step needs time.
 */
package it.evvivel.bna.daemon.mei;

import static it.evvivel.bna.Bench.eventually;
import static it.evvivel.bna.Bench.next;
import static it.evvivel.bna.Bench.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.evvivel.bna.Bench;
import it.evvivel.bna.daemon.mei.DBusMeiConnector.*;
import it.evvivel.bna.devices.DbusDevices;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MEI acceptor as the kiosk uses it: calls and signals on its path, the unit played on its port. */
public class MeiAcceptorTest {
    private static final Bench bench = new Bench();
    private static OutputStream unit;
    private static DBusMeiConnector acceptor;

    @BeforeClass
    public static void startDaemon() throws Exception {
        String port = bench.pty("mei");
        bench.config("<config><devices>"
                + "<device name=\"acceptor\" class=\"mei_acceptor\" port=\"" + port + "\" dbus_interface=\"/it/evvivel/acceptor\">"
                + "<device name=\"cashbox\" class=\"cashbox\"/><device name=\"bnf\" class=\"bnf\"/></device>"
                + "</devices><settings><setting name=\"reject_notes\" value=\"5,500\"/></settings></config>");
        // The unit's end is opened before the daemon starts.
        unit = bench.unit(port);
        bench.startDaemon("/it/evvivel/acceptor");
        acceptor = bench.remote("/it/evvivel/acceptor", DBusMeiConnector.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        bench.stop();
    }

    /**
     * Polls device_state for up to ten seconds.
     */
    private static void state(String expected) throws Exception {
        eventually("device state " + expected, () -> expected.equals(acceptor.device_state()));
    }

    @Test
    public void escrowThenStack() throws Exception {
        BlockingQueue<escrowSignal> escrow = bench.listen(escrowSignal.class);
        BlockingQueue<stackedSignal> stacked = bench.listen(stackedSignal.class);
        acceptor.mei_accept_notes(true);
        assertTrue(acceptor.is_accepting());

        // The four numbers after the value become noteType, series, compatibility and Version, in
        // that order.
        play(unit, "note EUR 20 1 2 3 4");
        escrowSignal note = next(escrow);
        assertEquals("EUR", note.country);
        assertEquals(20.0, note.value, 0);
        assertEquals(1, (byte) note.noteType);
        assertEquals(2, (byte) note.series);
        assertEquals(3, (byte) note.compatibility);
        assertEquals(4, (byte) note.Version);
        // The note stays in escrow until mei_stack or mei_return.
        assertEquals("Escrow", acceptor.device_state());

        acceptor.mei_stack();
        assertEquals(20.0, next(stacked).value, 0);
        state("Accepting");
    }

    @Test
    public void rejectedDenominationsAndReturn() throws Exception {
        BlockingQueue<escrowSignal> escrow = bench.listen(escrowSignal.class);
        acceptor.mei_accept_notes(true);
        play(unit, "note EUR 500");
        // 500 is in reject_notes, so no escrow comes within 1 s and the state stays Accepting.
        assertNull(escrow.poll(1, TimeUnit.SECONDS));
        assertEquals("Accepting", acceptor.device_state());

        // 10 is not in the list, so it reaches escrow.
        play(unit, "note EUR 10");
        assertEquals(10.0, next(escrow).value, 0);

        acceptor.mei_return();
        state("Accepting");

        acceptor.mei_accept_notes(false);
        assertFalse(acceptor.is_accepting());
        play(unit, "note EUR 20");
        assertNull(escrow.poll(1, TimeUnit.SECONDS));
        // With acceptance off, a note raises no escrow and the state is Idling.
        assertEquals("Idling", acceptor.device_state());
    }

    @Test
    public void escrowTimeoutReturnsTheNote() throws Exception {
        BlockingQueue<escrowSignal> escrow = bench.listen(escrowSignal.class);
        acceptor.mei_accept_notes(true);
        // With a timeout of 1, the note in escrow is returned without a call: the state goes from
        // Escrow back to Accepting.
        acceptor.set_mei_timeout(1);
        play(unit, "note EUR 20");
        next(escrow);
        assertEquals("Escrow", acceptor.device_state());
        state("Accepting");
        // 0 is written back so that escrows in the other tests wait for a call.
        acceptor.set_mei_timeout(0);
    }

    @Test
    public void resetPowersUpWithAcceptanceOff() throws Exception {
        BlockingQueue<powerupCompleteSignal> powerUp = bench.listen(powerupCompleteSignal.class);
        acceptor.mei_accept_notes(true);
        int resets = acceptor.device_resets();
        // A reset adds one to device_resets, and after power-up acceptance is off even though it
        // was on before.
        acceptor.mei_reset();
        next(powerUp);
        assertEquals(resets + 1, acceptor.device_resets());
        assertFalse(acceptor.is_accepting());
    }

    @Test
    public void cashBoxAndCleanlinessSignals() throws Exception {
        BlockingQueue<cashBoxAttachedSignal> attached = bench.listen(cashBoxAttachedSignal.class);
        BlockingQueue<cashboxCleanlinessSignal> cleanliness = bench.listen(cashboxCleanlinessSignal.class);
        play(unit, "cashbox removed");
        assertFalse(next(attached).attached);
        assertFalse(acceptor.is_cashBoxAttached());
        play(unit, "cashbox attached");
        assertTrue(next(attached).attached);

        // The cleanliness text arrives in the signal's stato and also becomes
        // last_error_description.
        play(unit, "cleanliness Dirty");
        assertEquals("Dirty", next(cleanliness).stato);
        assertEquals("Dirty", acceptor.last_error_description());
    }

    @Test
    public void jamAndStackerFull() throws Exception {
        BlockingQueue<cashboxJammedSignal> jam = bench.listen(cashboxJammedSignal.class);
        BlockingQueue<statusChangedSignal> status = bench.listen(statusChangedSignal.class);
        // A jam sends both a cashboxJammed signal and a statusChanged signal. The last error is
        // the jam text followed by the BNF status text that the signal carries in bnfStatus.
        play(unit, "jam detected");
        cashboxJammedSignal detected = next(jam);
        statusChangedSignal jammed = next(status);
        assertEquals(3, jammed.acceptorState);
        assertEquals(17, jammed.originalState);
        assertTrue(detected.jammed);
        assertEquals("Jam detected", detected.descr);
        assertEquals(" Stato BNF: OK Nessun errore", detected.bnfStatus);
        assertEquals("Jam detected Stato BNF: OK Nessun errore", acceptor.last_error_description());
        assertTrue(acceptor.is_cashBoxJammed());
        play(unit, "jam cleared");
        assertFalse(next(jam).jammed);
        assertEquals(0, next(status).acceptorState);
        // Clearing the jam sets the acceptor state back to 0 and empties the description.
        assertEquals("", acceptor.last_error_description());

        // Registered before the line is played, so the power-up that "stacker full" brings about
        // is not missed.
        BlockingQueue<powerupCompleteSignal> powerUp = bench.listen(powerupCompleteSignal.class);
        BlockingQueue<cashboxFullSignal> full = bench.listen(cashboxFullSignal.class);
        int resets = acceptor.device_resets();
        play(unit, "stacker full");
        next(powerUp);
        assertTrue(next(full).full);
        // A full stacker also counts one reset.
        assertEquals(resets + 1, acceptor.device_resets());
        assertTrue(acceptor.is_cashBoxFull());
        play(unit, "stacker cleared");
        assertFalse(next(full).full);
    }

    @Test
    public void bnfStatusAndDescription() throws Exception {
        // Status and description come from separate lines; the expected description has two
        // spaces, and the comparison is exact.
        play(unit, "bnf Error");
        play(unit, "bnferror StubOut");
        eventually("BNF in error", () -> acceptor.mei_bnf_status() == 1);
        assertEquals("Errore  Inceppamento superficiale", acceptor.bnf_error_description());
        play(unit, "bnf OK");
        play(unit, "bnferror NoError");
        eventually("BNF OK", () -> acceptor.mei_bnf_status() == 0);
    }

    @Test
    public void auditsAndDeviceInformation() throws Exception {
        BlockingQueue<stackedSignal> stacked = bench.listen(stackedSignal.class);
        // refresh_audit returns true only while the acceptor is idling, so acceptance is off for
        // the counts taken before and after.
        acceptor.mei_accept_notes(false);
        assertTrue(acceptor.refresh_audit());
        int docs = acceptor.cap_audit_docs_stacked();
        int escrows = acceptor.lifetime_audit_escrow();

        acceptor.mei_accept_notes(true);
        play(unit, "note EUR 50");
        state("Escrow");
        acceptor.mei_stack();
        next(stacked);
        // Right after the stack, acceptance is still on, so no audit is read.
        assertFalse("audits are read only while idling", acceptor.refresh_audit());
        acceptor.mei_accept_notes(false);
        assertTrue(acceptor.refresh_audit());
        // One stacked note adds one to the documents stacked and one to the lifetime escrows.
        assertEquals(docs + 1, acceptor.cap_audit_docs_stacked());
        assertEquals(escrows + 1, acceptor.lifetime_audit_escrow());

        assertEquals("BNA stand-in", acceptor.device_type());
        assertEquals("APP-0001", acceptor.device_application());
        assertEquals("EUR-0001", acceptor.device_billset());
        assertEquals(1, acceptor.device_model());
        assertEquals("0000000001", acceptor.mei_device_serial_number());
    }

    @Test
    public void firmwareFlash() throws Exception {
        BlockingQueue<downloadStartSignal> start = bench.listen(downloadStartSignal.class);
        BlockingQueue<downloadProgressSignal> progress = bench.listen(downloadProgressSignal.class);
        BlockingQueue<downloadFinishSignal> finish = bench.listen(downloadFinishSignal.class);
        File firmware = File.createTempFile("firmware", ".bin");
        // A 100-byte image gives two packets here.
        Files.write(firmware.toPath(), new byte[100]);

        acceptor.mei_flash(firmware.getPath());
        assertEquals(2, next(start).totalPackets);
        // the client's handlers may run in any order
        assertEquals(3, next(progress).packetNumber + next(progress).packetNumber);
        assertTrue(next(finish).success);
        firmware.delete();
    }

    @Test
    public void pupEscrowAndDownloadRestart() throws Exception {
        BlockingQueue<pupEscrowSignal> pupEscrow = bench.listen(pupEscrowSignal.class);
        play(unit, "pupescrow");
        next(pupEscrow);
        acceptor.mei_return();
        // After mei_return the state leaves PupEscrow in the daemon's own time, so it is polled.
        eventually("note returned", () -> !"PupEscrow".equals(acceptor.device_state()));

        BlockingQueue<downloadRestartSignal> restart = bench.listen(downloadRestartSignal.class);
        BlockingQueue<downloadFinishSignal> finish = bench.listen(downloadFinishSignal.class);
        // The file the daemon flashes when the unit asks to restart a download.
        File firmware = new File("/home/root/fw_accettatori/acceptor.bin");
        // with no firmware to flash, the restart fails and the BNF poll goes on
        BlockingQueue<bnfErrorSignal> bnf = bench.listen(bnfErrorSignal.class);
        firmware.delete();
        play(unit, "download restart");
        next(restart);
        // The BNF poll still runs after the failed restart, so a BNF error is reported; "bnf OK"
        // then clears it for the other tests.
        play(unit, "bnf NotAttached");
        assertTrue(next(bnf).error);
        play(unit, "bnf OK");

        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[100]);
        try {
            play(unit, "download restart");
            next(restart);
            // With the image there, the restart ends in a successful download.
            assertTrue(next(finish).success);
        } finally {
            firmware.delete();
            // The directory is removed only if it is empty after the file is deleted.
            firmware.getParentFile().delete();
        }
    }

    @Test
    public void unitLostAndBack() throws Exception {
        BlockingQueue<connectedSignal> connected = bench.listen(connectedSignal.class);
        BlockingQueue<DbusDevices.deviceStatusSignal> status = bench.listen(DbusDevices.deviceStatusSignal.class);
        play(unit, "lost");
        // A lost unit sends connected=false, a device status for "Accettatore MEI" and mei_status
        // -1.
        assertFalse(next(connected).connected);
        assertEquals("Accettatore MEI", next(status).deviceName);
        assertEquals(-1, acceptor.mei_status());

        // The daemon reconnects without a call: connected comes back true, with error code 0.
        assertTrue(next(connected).connected);
        DbusDevices.deviceStatusSignal back = next(status);
        assertEquals("Accettatore MEI", back.deviceName);
        assertEquals(0, back.errorCode);
        assertTrue(acceptor.is_connected());
    }
}
