/*
 * Stand-in for the MEI EBDS library's Acceptor and for the acceptor unit behind it: no registry
 * serves the library and no unit is attached here. open(port) opens the port with jssc, and each
 * text line written on the far end of the port (a socat pseudo-terminal pair) plays the unit:
 *   note COUNTRY VALUE [TYPE SERIES COMPATIBILITY VERSION]   a note inserted
 *   cashbox removed|attached     stacker full|cleared     lost (the unit stops answering)
 *   jam|failure|stall detected|cleared
 *   bnf OK|NotAttached|Error|Unknown     bnferror NoError|CartridgeRemoved|CoveredStubOut|MotorStall|StubOut|TooManyRejects
 *   cleanliness Clean|Dirty|VeryDirty
 *   pupescrow (powered up with a note in escrow)     download restart
 * The host's calls act on that state; every change reaches the listeners as an event, in order, on
 * a thread of its own. A note moves, and firmware loads, at once. The unit's nameplate (serial
 * number, type, part numbers, model) is fixed.
 */
package com.meiglobal.ebds.api;

import com.meiglobal.ebds.api.event.AcceptorEvent;
import com.meiglobal.ebds.api.event.AcceptorEventListener;
import com.meiglobal.ebds.api.event.CashBoxAttachedEvent;
import com.meiglobal.ebds.api.event.CashBoxCleanlinessDetected;
import com.meiglobal.ebds.api.event.CashBoxRemovedEvent;
import com.meiglobal.ebds.api.event.ConnectedEvent;
import com.meiglobal.ebds.api.event.DisconnectedEvent;
import com.meiglobal.ebds.api.event.DownloadFinishEvent;
import com.meiglobal.ebds.api.event.DownloadProgressEvent;
import com.meiglobal.ebds.api.event.DownloadRestartEvent;
import com.meiglobal.ebds.api.event.DownloadStartEvent;
import com.meiglobal.ebds.api.event.EscrowEvent;
import com.meiglobal.ebds.api.event.FailureClearedEvent;
import com.meiglobal.ebds.api.event.FailureDetectedEvent;
import com.meiglobal.ebds.api.event.JamClearedEvent;
import com.meiglobal.ebds.api.event.JamDetectedEvent;
import com.meiglobal.ebds.api.event.PUPEscrowEvent;
import com.meiglobal.ebds.api.event.PowerUpCompleteEvent;
import com.meiglobal.ebds.api.event.StackedWithDocInfoEvent;
import com.meiglobal.ebds.api.event.StackerFullClearedEvent;
import com.meiglobal.ebds.api.event.StackerFullEvent;
import com.meiglobal.ebds.api.event.StallClearedEvent;
import com.meiglobal.ebds.api.event.StallDetectedEvent;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.AuditLifeTimeTotals;
import com.meiglobal.ebds.api.pub.AuditPerformance;
import com.meiglobal.ebds.api.pub.AuditQP;
import com.meiglobal.ebds.api.pub.BNFErrorStatus;
import com.meiglobal.ebds.api.pub.BNFStatus;
import com.meiglobal.ebds.api.pub.Bill;
import com.meiglobal.ebds.api.pub.DocumentType;
import com.meiglobal.ebds.api.pub.State;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Plays a bill acceptor from text lines. A daemon reader thread collects bytes up to CR or LF,
 * splits each nonblank line on whitespace and passes it to play, which drops lines it cannot
 * parse. play and the host calls share the same fields under the object's lock. ready() picks the
 * state in this order: jam, failure, stall, then Accepting or Idling by the acceptance flag. A
 * note reaches escrow only in Accepting; escrowStack, escrowReturn or the escrow timer clears it.
 * Each audit read copies the counts map.
 */
public class Acceptor {
    private static final int PACKET_SIZE = 64;
    private static final String SERIAL_NUMBER = "0000000001";
    private static final String DEVICE_TYPE = "BNA stand-in";
    private static final String APPLICATION_PN = "APP-0001";
    private static final String VARIANT_PN = "EUR-0001";
    private static final int DEVICE_MODEL = 1;

    private final List<AcceptorEventListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "acceptor-events");
        t.setDaemon(true);
        return t;
    });
    private final Timer escrowTimer = new Timer("acceptor-escrow", true);
    private final Map<String, Integer> counts = new HashMap<>();
    private SerialPort serialPort;
    private boolean connected;
    private State state = State.Disconnected;
    private boolean acceptance;
    private boolean cleanlinessReporting;
    private boolean cashBoxAttached = true;
    private boolean cashBoxFull;
    private boolean jammed;
    private boolean failed;
    private boolean stalled;
    private BNFStatus bnfStatus = BNFStatus.OK;
    private BNFErrorStatus bnfError = BNFErrorStatus.NoError;
    private Bill bill;
    private long cashBoxTotal;
    private int escrowTimeout;
    private long openedAt;

    public void addAcceptorEventListener(AcceptorEventListener listener) {
        listeners.add(listener);
    }

    // The library's own log and link timeout: the stand-in has no link layer to log or time out.
    public void setDebugLog(boolean enabled) {
    }

    public void setDebugLogPath(String path) {
    }

    public void setDisconnectTimeout(int millis) {
    }

    public synchronized void open(String port) throws AcceptorException {
        SerialPort opened = new SerialPort(port);
        try {
            opened.openPort();
        } catch (SerialPortException ex) {
            throw new AcceptorException(ex.getMessage());
        }
        serialPort = opened;
        Thread reader = new Thread(() -> readLines(opened), "acceptor-unit");
        reader.setDaemon(true);
        reader.start();
        openedAt = System.currentTimeMillis();
        connected = true;
        acceptance = false;
        state = ready();
        fire(new ConnectedEvent(this, "Connected on " + port));
    }

    public synchronized void close() {
        connected = false;
        state = State.Disconnected;
        try {
            if (serialPort != null) {
                serialPort.closePort();
            }
        } catch (SerialPortException ex) {
        }
        serialPort = null;
    }

    private void readLines(SerialPort port) {
        StringBuilder line = new StringBuilder();
        try {
            while (port.isOpened()) {
                byte[] read = port.readBytes();
                if (read == null) {
                    Thread.sleep(50);
                    continue;
                }
                for (byte b : read) {
                    if (b != '\n' && b != '\r') {
                        line.append((char) b);
                    } else if (line.toString().trim().length() > 0) {
                        try {
                            play(line.toString().trim().split("\\s+"));
                        } catch (RuntimeException ex) {
                            // not a line the unit understands
                        }
                        line.setLength(0);
                    }
                }
            }
        } catch (Exception ex) {
            // port closed
        }
    }

    private synchronized void play(String[] w) {
        if (!connected) {
            return;
        }
        boolean on = w.length > 1 && (w[1].equals("detected") || w[1].equals("removed") || w[1].equals("full"));
        switch (w[0]) {
            case "note":
                insert(w);
                break;
            case "cashbox":
                cashBoxAttached = !on;
                if (on) {
                    count("CassetteRemoved");
                }
                fire(on ? new CashBoxRemovedEvent(this, "Cash box removed") : new CashBoxAttachedEvent(this, "Cash box attached"));
                break;
            case "stacker":
                cashBoxFull = on;
                if (on) {
                    count("CassetteFull");
                }
                fire(on ? new StackerFullEvent(this, "Stacker full") : new StackerFullClearedEvent(this, "Stacker full cleared"));
                break;
            case "jam":
                jammed = on;
                count(on ? "Jams" : "JamRecovery");
                state = ready();
                fire(on ? new JamDetectedEvent(this, "Jam detected") : new JamClearedEvent(this, "Jam cleared"));
                break;
            case "failure":
                failed = on;
                if (on) {
                    count("OutOfService");
                }
                state = ready();
                fire(on ? new FailureDetectedEvent(this, "Failure detected") : new FailureClearedEvent(this, "Failure cleared"));
                break;
            case "stall":
                stalled = on;
                state = ready();
                fire(on ? new StallDetectedEvent(this, "Stall detected") : new StallClearedEvent(this, "Stall cleared"));
                break;
            case "bnf":
                bnfStatus = BNFStatus.valueOf(w[1]);
                break;
            case "bnferror":
                bnfError = BNFErrorStatus.valueOf(w[1]);
                break;
            case "cleanliness":
                CashBoxCleanlinessDetected.Level level = CashBoxCleanlinessDetected.Level.valueOf(w[1]);
                if (cleanlinessReporting) {
                    fire(new CashBoxCleanlinessDetected(this, "Cash box cleanliness", level));
                }
                break;
            case "pupescrow":
                state = State.PupEscrow;
                fire(new PUPEscrowEvent(this, "Power up with note in escrow"));
                break;
            case "download":
                state = State.DownloadRestart;
                fire(new DownloadRestartEvent(this, "Download restart"));
                break;
            case "lost":
                connected = false;
                state = State.Disconnected;
                fire(new DisconnectedEvent(this, "Unit lost"));
                break;
            default:
                throw new IllegalArgumentException(w[0]);
        }
    }

    private void insert(String[] w) {
        byte[] codes = new byte[4];
        for (int i = 0; i < codes.length && i + 3 < w.length; i++) {
            codes[i] = Byte.parseByte(w[i + 3]);
        }
        Bill inserted = new Bill(w[1], Double.parseDouble(w[2]), codes[0], codes[1], codes[2], codes[3]);
        if (state != State.Accepting) {
            // not taken
            if (!acceptance) {
                count("DocsWhileDisabled");
            }
            return;
        }
        count("MotorStarts", "MotStart", "DocsRecognition", "Recognized", "DocsValidated", "Validated", "DocsEscrow", "Escrow");
        bill = inserted;
        state = State.Escrow;
        fire(new EscrowEvent(this, "Escrow " + w[1] + " " + w[2]));
        if (escrowTimeout > 0) {
            escrowTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (Acceptor.this) {
                        if (bill == inserted) {
                            giveBack();
                        }
                    }
                }
            }, escrowTimeout * 1000L);
        }
    }

    private State ready() {
        if (jammed) {
            return State.Jammed;
        } else if (failed) {
            return State.Failed;
        } else if (stalled) {
            return State.Stalled;
        }
        return acceptance ? State.Accepting : State.Idling;
    }

    private void count(String... names) {
        for (String name : names) {
            counts.merge(name, 1, Integer::sum);
        }
    }

    private void fire(AcceptorEvent evt) {
        events.execute(() -> {
            for (AcceptorEventListener listener : listeners) {
                listener.acceptorEventOccurred(evt);
            }
        });
    }

    private void requireConnected() throws AcceptorException {
        if (!connected) {
            throw new AcceptorException("Acceptor not connected");
        }
    }

    private void requireEscrow() throws AcceptorException {
        if (state != State.Escrow && state != State.PupEscrow) {
            throw new AcceptorException("No note in escrow");
        }
    }

    private void giveBack() {
        bill = null;
        state = ready();
    }

    public synchronized boolean getConnected() {
        return connected;
    }

    public synchronized State getDeviceState() {
        return state;
    }

    public synchronized DocumentType getDocType() {
        return bill == null ? null : DocumentType.Bill;
    }

    public synchronized Bill getBill() {
        return bill;
    }

    public synchronized void setEnableAcceptance(boolean enable) throws AcceptorException {
        requireConnected();
        acceptance = enable;
        if (state == State.Idling || state == State.Accepting) {
            state = ready();
        }
    }

    public synchronized void escrowStack() throws AcceptorException {
        requireEscrow();
        Bill stacked = bill;
        bill = null;
        cashBoxTotal++;
        count("DocsStacked");
        fire(new StackedWithDocInfoEvent(this, "Stacked", DocumentType.Bill, stacked));
        state = ready();
    }

    public synchronized void escrowReturn() throws AcceptorException {
        requireEscrow();
        count("DocsHostReject");
        giveBack();
    }

    /**
     * barcodeSeconds is ignored in this stub, and only bills are timed. A nonzero billSeconds
     * later returns the note if it is still in escrow, without counting a host reject, and zero
     * sets no timer.
     */
    public synchronized void specifyEscrowTimeout(int billSeconds, int barcodeSeconds) throws AcceptorException {
        requireConnected();
        escrowTimeout = billSeconds;
    }

    public synchronized void SoftReset() throws AcceptorException {
        requireConnected();
        count("Resets");
        bill = null;
        acceptance = false;
        state = ready();
        fire(new PowerUpCompleteEvent(this, "Power up complete"));
        if (cashBoxFull) {
            fire(new StackerFullEvent(this, "Stacker full"));
        }
    }

    public synchronized void flashDownload(String path) throws AcceptorException {
        requireConnected();
        byte[] image;
        try {
            image = Files.readAllBytes(Paths.get(path));
        } catch (IOException ex) {
            throw new AcceptorException("Cannot read " + path);
        }
        int packets = (image.length + PACKET_SIZE - 1) / PACKET_SIZE;
        fire(new DownloadStartEvent(this, "Download start", packets));
        for (int i = 1; i <= packets; i++) {
            fire(new DownloadProgressEvent(this, "Download progress", i));
        }
        count("Downloads");
        acceptance = false;
        state = ready();
        // Success is always true in this stub, whatever the image holds; the library reports the
        // outcome of the unit's actual download.
        fire(new DownloadFinishEvent(this, "Download finish", true));
    }

    public synchronized void enableCashboxCleanlinessReporting() {
        cleanlinessReporting = true;
    }

    public synchronized boolean getCashBoxAttached() {
        return cashBoxAttached;
    }

    public synchronized boolean getCashBoxFull() {
        return cashBoxFull;
    }

    public synchronized boolean getDeviceJammed() {
        return jammed;
    }

    public synchronized boolean getDeviceFailure() {
        return failed;
    }

    /**
     * Each getCap method here returns a fixed true for any unit, while the library answers from
     * what the attached unit supports.
     */
    public boolean getCapCashBoxTotal() {
        return true;
    }

    public synchronized long getCashBoxTotal() throws AcceptorException {
        requireConnected();
        return cashBoxTotal;
    }

    public synchronized void clearCashBoxTotal() throws AcceptorException {
        requireConnected();
        cashBoxTotal = 0;
    }

    public synchronized BNFStatus GetBNFStatus() throws AcceptorException {
        requireConnected();
        return bnfStatus;
    }

    public synchronized BNFErrorStatus GetLastBNFError() throws AcceptorException {
        requireConnected();
        return bnfError;
    }

    public synchronized String getDeviceSerialNumber() throws AcceptorException {
        requireConnected();
        return SERIAL_NUMBER;
    }

    public boolean getCapAudit() {
        return true;
    }

    private Map<String, Integer> audit() throws AcceptorException {
        requireConnected();
        // Operating hours here are whole hours since open, not the unit's own lifetime counter.
        // For example, 90 minutes after open gives 1.
        int hours = (int) ((System.currentTimeMillis() - openedAt) / 3600000L);
        counts.put("OperatingHours", hours);
        counts.put("OpHours", hours);
        return counts;
    }

    public synchronized AuditQP GetAuditQP() throws AcceptorException {
        return new AuditQP(audit());
    }

    public synchronized AuditPerformance GetAuditPerformance() throws AcceptorException {
        return new AuditPerformance(audit());
    }

    public synchronized AuditLifeTimeTotals GetAuditLifeTimeTotals() throws AcceptorException {
        return new AuditLifeTimeTotals(audit());
    }

    public boolean getCapDeviceType() {
        return true;
    }

    public synchronized String getDeviceType() throws AcceptorException {
        requireConnected();
        return DEVICE_TYPE;
    }

    public boolean getCapApplicationPN() {
        return true;
    }

    public synchronized String getApplicationPN() throws AcceptorException {
        requireConnected();
        return APPLICATION_PN;
    }

    public boolean getCapVariantPN() {
        return true;
    }

    public synchronized String getVariantPN() throws AcceptorException {
        requireConnected();
        return VARIANT_PN;
    }

    /**
     * Counts only SoftReset calls made on this object since it was created, not resets the unit
     * itself recorded.
     */
    public synchronized long getDeviceResets() throws AcceptorException {
        requireConnected();
        return counts.getOrDefault("Resets", 0);
    }

    public int getDeviceModel() {
        return DEVICE_MODEL;
    }
}
