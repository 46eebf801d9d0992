package it.evvivel.bna;

import static org.junit.Assert.assertTrue;

import it.evvivel.bna.daemon.BnaDaemon;
import it.evvivel.bna.daemon.mei.DBusMeiConnector;
import it.evvivel.bna.devices.DbusDevices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSigHandler;
import org.freedesktop.dbus.DBusSignal;

/**
 * What the kiosk board gives the daemon in the tests: /home/root/config.xml, socat pseudo-terminal
 * pairs for the serial ports, the daemon in a process of its own, and a client on the system bus.
 */
public class Bench {
    /**
     * The daemon's own bus name; remote() reaches every exported path through it.
     */
    public static final String BUS_NAME = "it.evvivel.bna.daemon";
    private static final Path CONFIG = Paths.get("/home/root/config.xml");
    private static final File PORTS = new File("/tmp/bna-test");

    private final List<Process> processes = new ArrayList<>();
    /**
     * Set even when no config existed before, so stop() deletes the file this bench created
     * instead of leaving a test's config behind.
     */
    private boolean wroteConfig;
    private byte[] savedConfig;
    public DBusConnection client;

    /** Writes the daemon's config, keeping the one that was there. */
    public void config(String xml) throws IOException {
        // Read before the write below; stop() writes these bytes back.
        if (Files.exists(CONFIG)) {
            savedConfig = Files.readAllBytes(CONFIG);
        }
        wroteConfig = true;
        Files.createDirectories(CONFIG.getParent());
        Files.write(CONFIG, xml.getBytes("UTF-8"));
    }

    /** Makes a pseudo-terminal pair: the daemon's end is returned, the unit's end has "-unit". */
    public String pty(String name) throws Exception {
        PORTS.mkdirs();
        String port = PORTS + "/" + name;
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + port + "-unit").start());
        // socat makes its links only after it starts. This waits up to 50 × 100 ms = 5 s for both,
        // and returns the path whether or not they appeared.
        for (int i = 0; i < 50 && !(new File(port).exists() && new File(port + "-unit").exists()); i++) {
            Thread.sleep(100);
        }
        return port;
    }

    /** The unit's end of a pair, where the MEI stand-in reads its lines. */
    public OutputStream unit(String port) throws IOException {
        return new FileOutputStream(port + "-unit");
    }

    public static void play(OutputStream unit, String line) throws IOException {
        unit.write((line + "\n").getBytes("US-ASCII"));
        unit.flush();
    }

    /** Where a started program's output goes. */
    public static File log(String mainClass) {
        return new File("target", mainClass.substring(mainClass.lastIndexOf('.') + 1) + ".log");
    }

    public Process start(String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // Same JVM and class path as the test, so the started program finds the test classes.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        for (String arg : args) {
            command.add(arg);
        }
        // Output and errors both go to target/<simple class name>.log, truncated on each start;
        // tests read that file back.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log(mainClass)).start();
        processes.add(process);
        return process;
    }

    /** Starts the daemon as the board does; waits until each acceptor answers and the tree is built. */
    public void startDaemon(String... acceptorPaths) throws Exception {
        // The daemon's standard input is closed at once, so it sees end of input there.
        start(BnaDaemon.class.getName()).getOutputStream().close();
        client = DBusConnection.getConnection(DBusConnection.SYSTEM);
        for (String path : acceptorPaths) {
            boolean connected = false;
            // Up to 100 tries 200 ms apart, about 20 s per acceptor. Calls throw until the path is
            // exported, so a failure here only means not yet.
            for (int i = 0; i < 100 && !connected; i++) {
                Thread.sleep(200);
                try {
                    connected = remote(path, DBusMeiConnector.class).is_connected();
                } catch (RuntimeException notYet) {
                }
            }
            assertTrue("acceptor at " + path + " connected", connected);
        }
        DbusDevices devices = remote("/it/evvivel/devices", DbusDevices.class);
        // Counts top-level names only; a configured device whose setup fails is not among them.
        eventually("device tree built", () -> devices.getDevicesNames("").size() == acceptorPaths.length);
    }

    public <T extends DBusInterface> T remote(String path, Class<T> type) throws Exception {
        return client.getRemoteObject(BUS_NAME, path, type);
    }

    public <T extends DBusSignal> BlockingQueue<T> listen(Class<T> type) throws Exception {
        BlockingQueue<T> received = new LinkedBlockingQueue<>();
        // Every signal of this type is queued, whatever path sent it, until the client
        // disconnects.
        DBusSigHandler<T> handler = received::add;
        client.addSigHandler(type, handler);
        return received;
    }

    public static <T> T next(BlockingQueue<T> received) throws InterruptedException {
        // Waits 15 s per signal; a missing signal fails the test instead of returning null.
        T signal = received.poll(15, TimeUnit.SECONDS);
        assertTrue("signal received", signal != null);
        return signal;
    }

    /** Waits up to ten seconds for what the daemon does in its own time. */
    public static void eventually(String what, Callable<Boolean> condition) throws Exception {
        // Checked once before any sleep, so a condition that already holds costs no wait; then 100
        // × 100 ms.
        boolean done = condition.call();
        for (int i = 0; i < 100 && !done; i++) {
            Thread.sleep(100);
            done = condition.call();
        }
        assertTrue(what, done);
    }

    public void stop() throws IOException {
        for (Process process : processes) {
            process.destroy();
        }
        if (client != null) {
            client.disconnect();
        }
        // Puts back the earlier config, or deletes the one config() created; with no config() call
        // the file is left alone.
        if (savedConfig != null) {
            Files.write(CONFIG, savedConfig);
        } else if (wroteConfig) {
            Files.delete(CONFIG);
        }
    }
}
