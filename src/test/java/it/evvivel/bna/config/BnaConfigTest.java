/*
 * Checks the config reader against one XML written to the daemon's config path: values that are
 * found, the defaults for missing or non-numeric ones, and that the daemon exits with status 1 and
 * logs the parse error when the file is malformed. The shared Bench keeps any existing config
 * before the class runs and writes it back in restore().
 */
package it.evvivel.bna.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.evvivel.bna.Bench;
import it.evvivel.bna.daemon.BnaDaemon;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BnaConfigTest {
    private static final Bench bench = new Bench();
    private static BnaConfig config;

    @BeforeClass
    public static void writeConfig() throws Exception {
        // printer's timeout "soon" is not a number and printer has no enabled attribute, which
        // gives the default cases below; cashbox sits inside acceptor, so it is a sub-name and not
        // a top-level name.
        bench.config("<config><devices>"
                + "<device name=\"acceptor\" class=\"mei_acceptor\" timeout=\"30\" enabled=\"1\" rate=\"2.5\">"
                + "<device name=\"cashbox\" class=\"cashbox\"/></device>"
                + "<device name=\"printer\" class=\"none\" timeout=\"soon\"/>"
                + "</devices><settings><setting name=\"reject_notes\" value=\"500\"/></settings></config>");
        // Built only after config() has written the file, since every assertion expects this XML's
        // values.
        config = new BnaConfig();
    }

    @AfterClass
    public static void restore() throws Exception {
        bench.stop();
    }

    @Test
    public void foundValues() {
        assertEquals("mei_acceptor", config.getConfigString("devices", "acceptor", "class"));
        assertEquals(30, config.getConfigInt("devices", "acceptor", "timeout"));
        assertTrue(config.getConfigBool("devices", "acceptor", "enabled"));
        assertEquals(2.5, config.getConfigDouble("devices", "acceptor", "rate"), 0);
        // Only top-level devices, in document order; the nested cashbox is left out.
        assertEquals(Arrays.asList("acceptor", "printer"), config.getNamesForSector("devices"));
        assertEquals(Arrays.asList("cashbox"), config.getSubNamesForSectorAndKey("devices", "acceptor"));
        assertEquals("cashbox", config.getConfigStringWithParent("devices", "acceptor", "cashbox", "class"));
    }

    @Test
    public void missingValuesAndNotANumber() {
        // A missing key or sector gives an empty string here, while a missing sector's name list
        // and a missing child under a parent give null, so a caller has to handle both forms.
        assertEquals("", config.getConfigString("devices", "coin", "class"));
        assertEquals("", config.getConfigString("nosector", "acceptor", "class"));
        // The non-numeric "soon" reads as 0 both as int and as double, and the missing enabled
        // reads as false.
        assertEquals(0, config.getConfigInt("devices", "printer", "timeout"));
        assertFalse(config.getConfigBool("devices", "printer", "enabled"));
        assertEquals(0, config.getConfigDouble("devices", "printer", "timeout"), 0);
        assertNull(config.getNamesForSector("nosector"));
        assertTrue(config.getSubNamesForSectorAndKey("devices", "coin").isEmpty());
        assertNull(config.getConfigStringWithParent("devices", "acceptor", "bnf", "class"));
    }

    @Test
    public void aBrokenConfigIsReportedAndTheDaemonStops() throws Exception {
        // A Bench of its own: its config() saves the class's XML, and its stop() writes that XML
        // back, so the other tests still find it.
        Bench broken = new Bench();
        broken.config("<config><devices>");
        try {
            Process daemon = broken.start(BnaDaemon.class.getName());
            // waitFor returns false if the daemon is still running after 20 s, so a daemon that
            // goes on with a bad file fails here instead of hanging.
            assertTrue(daemon.waitFor(20, TimeUnit.SECONDS));
            assertEquals(1, daemon.exitValue());
            String log = new String(Files.readAllBytes(Bench.log(BnaDaemon.class.getName()).toPath()), "UTF-8");
            // Bench.start sends stderr into the same log, so the parser's exception trace appears
            // there.
            assertTrue(log.contains("SAXParseException"));
        } finally {
            broken.stop();
        }
    }
}
