/*
 * Starts the daemon with a config that has a top-level cash box with no acceptor above it and an
 * MEI acceptor with cashbox and bnf sub-devices. It then checks what /it/evvivel/devices and
 * /it/evvivel/config report. The device whose setup throws is left out of the tree and reported by
 * getMissing, while the config still lists it. The tests also check how a failing sub-device shows
 * in its own state, in its parent's state, in getDevicesState and in the last error.
 */
package it.evvivel.bna.devices;

import static it.evvivel.bna.Bench.eventually;
import static it.evvivel.bna.Bench.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.evvivel.bna.Bench;
import it.evvivel.bna.config.DBusConfig;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The daemon's start, its device tree on /it/evvivel/devices and its config on /it/evvivel/config. */
public class DeviceTreeTest {
    private static final Bench bench = new Bench();
    private static String port;
    private static OutputStream unit;
    private static DbusDevices devices;

    @BeforeClass
    public static void startDaemon() throws Exception {
        port = bench.pty("tree-mei");
        // "broken" is a cash box with no acceptor above it: its setup throws
        bench.config("<config><devices>"
                + "<device name=\"broken\" class=\"cashbox\"/>"
                + "<device name=\"acceptor\" class=\"mei_acceptor\" port=\"" + port + "\" dbus_interface=\"/it/evvivel/acceptor\">"
                + "<device name=\"cashbox\" class=\"cashbox\"/><device name=\"bnf\" class=\"bnf\"/></device>"
                + "</devices><settings><setting name=\"reject_notes\" value=\"500\"/></settings></config>");
        unit = bench.unit(port);
        // The tree is counted as built when it has one top-level device, since "broken" never
        // joins it.
        bench.startDaemon("/it/evvivel/acceptor");
        devices = bench.remote("/it/evvivel/devices", DbusDevices.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        bench.stop();
    }

    @Test
    public void startExportsTheConfiguredDevices() {
        assertEquals(Arrays.asList("acceptor"), devices.getDevicesNames(""));
        assertEquals(port, devices.getDeviceProperty("", "acceptor", "port"));
        assertEquals("bnf", devices.getDeviceProperty("acceptor", "bnf", "class"));
    }

    @Test
    public void aDeviceWhoseSetupThrowsIsMissingAndTheNextIsBuilt() {
        assertEquals("broken", devices.getMissing());
        assertEquals(0, devices.getDeviceState("acceptor"));
    }

    @Test
    public void configOnTheBus() throws Exception {
        DBusConfig config = bench.remote("/it/evvivel/config", DBusConfig.class);
        assertEquals("500", config.getConfigString("settings", "reject_notes", "value"));
        // The config on the bus still lists "broken", in document order, although the tree does
        // not have it.
        assertEquals(Arrays.asList("broken", "acceptor"), config.getNamesForSector("devices"));
    }

    @Test
    public void namesAndSubDevicesUnderADevice() {
        assertEquals(Arrays.asList("cashbox", "bnf"), devices.getDevicesNames("acceptor"));
        // A device with no sub-devices gives an empty list, not null.
        assertEquals(Collections.emptyList(), devices.getDevicesNames("cashbox"));
        assertTrue(devices.hasSubDevices("acceptor"));
        assertFalse(devices.hasSubDevices("cashbox"));
        assertFalse(devices.hasSubDevices("unknown"));
    }

    @Test
    public void statesOfFailingSubDevicesAndTheLastError() throws Exception {
        assertEquals(0, devices.getDeviceState("cashbox"));
        assertEquals(Collections.emptyList(), devices.getDevicesState());
        // An unknown name reads as failing (1), not as fine.
        assertEquals(1, devices.getDeviceState("unknown"));

        play(unit, "cashbox removed");
        eventually("cash box failing", () -> devices.getDeviceState("cashbox") == 1);
        // A failing cash box also marks its acceptor as failing, and its code becomes the last
        // error.
        assertEquals(1, devices.getDeviceState("acceptor"));
        assertEquals(Arrays.asList("10007-Accettatore MEI-1"), devices.getDevicesState());
        assertEquals(10007, devices.getLastError());
        assertEquals("Accettatore MEI", devices.getLastErrorDevice());

        // The cash box is attached again first, so that only the BNF entry is left in the list
        // below.
        play(unit, "cashbox attached");
        play(unit, "bnf NotAttached");
        eventually("BNF failing", () -> devices.getDeviceState("bnf") == 1);
        assertEquals(Arrays.asList("10131-Accettatore MEI-1"), devices.getDevicesState());
        // The BNF is put back in order for the other tests.
        play(unit, "bnf OK");
    }
}
