/*
 * Builds a MeiAcceptorManager directly in the test JVM on its own system-bus connection, with no
 * daemon, and calls check() by hand as the daemon's poll would. The BNF test shows that a change
 * of BNF status is signalled only on the second check() that sees it, both for an error and for
 * its clearing. The cash box test shows that each stacked note adds one to the cash box total and
 * that clear_cashbox_total sets it back to 0.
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
import it.evvivel.bna.daemon.mei.DBusMeiConnector.bnfErrorSignal;
import it.evvivel.bna.daemon.mei.DBusMeiConnector.stackedSignal;

import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.freedesktop.dbus.DBusConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The BNF poll's debounce and the cash box total, on a manager built and polled as BnaDevice does. */
public class MeiRulesTest {
    private static final Bench bench = new Bench();
    private static OutputStream unit;
    private static MeiAcceptorManager manager;

    @BeforeClass
    public static void connect() throws Exception {
        String port = bench.pty("mei-rules");
        unit = bench.unit(port);
        // Assigned to bench.client, so that listen() uses this connection and stop() disconnects
        // it.
        bench.client = DBusConnection.getConnection(DBusConnection.SYSTEM);
        manager = new MeiAcceptorManager("/it/evvivel/rules", port, bench.client, new double[0]);
        // Set before connecting, so that check() also looks at the BNF.
        manager.has_bnf = true;
        manager.mei_connect(port);
        eventually("connected", manager::is_connected);
    }

    @AfterClass
    public static void stop() throws Exception {
        bench.stop();
    }

    @Test
    public void bnfErrorIsSentOnTheSecondReadAndClearedTheSameWay() throws Exception {
        BlockingQueue<bnfErrorSignal> bnf = bench.listen(bnfErrorSignal.class);
        play(unit, "bnf NotAttached");
        // The status must already read 1 before check() runs, so the count of checks starts from
        // the new status.
        eventually("BNF not attached", () -> manager.mei_bnf_status() == 1);
        manager.check();
        // The first check() that sees the new status sends nothing within 500 ms.
        assertNull(bnf.poll(500, TimeUnit.MILLISECONDS));
        manager.check();
        bnfErrorSignal error = next(bnf);
        assertTrue(error.error);
        // The description is the same code when the error is raised and when it is cleared.
        assertEquals("134", error.descr);

        play(unit, "bnf OK");
        eventually("BNF OK", () -> manager.mei_bnf_status() == 0);
        manager.check();
        assertNull(bnf.poll(500, TimeUnit.MILLISECONDS));
        manager.check();
        bnfErrorSignal cleared = next(bnf);
        assertFalse(cleared.error);
        assertEquals("134", cleared.descr);
    }

    @Test
    public void stackedNotesAddToTheCashBoxTotal() throws Exception {
        // Works on the same acceptor as the manager, so notes stacked through the manager count
        // here.
        MeiCashBoxManager cashBox = new MeiCashBoxManager(manager.getAcceptor());
        BlockingQueue<stackedSignal> stacked = bench.listen(stackedSignal.class);
        long total = cashBox.getCashBoxTotal();
        manager.mei_accept_notes(true);
        play(unit, "note EUR 20");
        eventually("note in escrow", () -> "Escrow".equals(manager.device_state()));
        manager.mei_stack();
        next(stacked);
        assertEquals(total + 1, cashBox.getCashBoxTotal());

        manager.clear_cashbox_total();
        assertEquals(0, cashBox.getCashBoxTotal());
    }
}
