/*
 * Adapts a JcmAcceptor bill acceptor to the daemon's DeviceManager and DBusMeiConnector
 * interfaces. The mei_* calls become acceptor commands or queries, and acceptor events come back
 * through acceptorEventOccurred, which turns them into D-Bus signals on DBusPath. Events arrive
 * only after mei_connect has opened the acceptor and registered this object as its listener.
 * Failures are recorded as numeric codes in lastError instead of being thrown. Status changes are
 * tracked in currentStatus and reported through an optional Notifier.
 */
package it.evvivel.bna.daemon.jcm;

import it.evvivel.bna.daemon.Notifier;
import it.evvivel.bna.daemon.mei.DBusMeiConnector;
import it.evvivel.bna.devices.DeviceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

public class JcmManager implements AcceptorEventListener, DeviceManager, DBusMeiConnector {

    /**
     * D-Bus object path given as the source of every signal this class sends.
     */
    public String DBusPath = null;
    private DBusConnection dBus;
    /**
     * Holds the most recent failure code (10021 to 10024). No method here sets it back to 0, so it
     * keeps the last code until another failure overwrites it.
     */
    private int lastError = 0;
    /**
     * Command code of the last acceptor event handled, or -1 before any event. The ENABLE/DISABLE
     * branch reads it to decide which fault signal to clear.
     */
    private int currentStatus = -1;
    /**
     * Previous value of currentStatus. It is written only when the status changes.
     */
    private int oldStatus = -1;

    private JcmAcceptor acceptor;

    /**
     * Set true only on a power-up with a bill in the stacker. Nothing in this class sets it back
     * to false.
     */
    private boolean dirty = false;

    /**
     * Returned by last_error_description. No method here assigns it, so it stays empty.
     */
    private String extendedInfo = "";

    private Notifier notifier;

    /**
     * Only builds the acceptor for the given port and does not open it. mei_connect must run
     * before any acceptor event is delivered.
     */
    public JcmManager(String path, String port, DBusConnection dBusConn) {
        DBusPath = path;
        dBus = dBusConn;
        currentStatus = -1;
        acceptor = new JcmAcceptor(port);
    }

    @Override
    public boolean is_dirty() {
        return dirty;
    }

    public JcmAcceptor getAcceptor() {
        return acceptor;
    }

    @Override
    public void mei_connect(String port) {
        // The port argument is not used; the acceptor keeps the port given to the constructor. The
        // listener is added only after connect succeeds, so a failed connect leaves no listener
        // and sets 10021. Calling again while connected sends connectedSignal(true) instead of
        // adding a second listener.
        if (!acceptor.isConnected()) {
            try {
                acceptor.connect();
                acceptor.addAcceptorListener(this);
            } catch (Exception aex) {
                lastError = 10021;
            }
        } else {
            try {
                connectedSignal sig = new connectedSignal(DBusPath, true);
                dBus.sendSignal(sig);
            } catch (DBusException ex) {
                lastError = 10022;
            }
        }
    }

    @Override
    public void mei_disconnect() {
        acceptor.executeCommand(CommunicationDefinitions.DISABLE);
    }

    @Override
    public void mei_stack() {
        acceptor.executeCommand(CommunicationDefinitions.STACK2);
    }

    @Override
    public void mei_return() {
        acceptor.executeCommand(CommunicationDefinitions.RETURN);
    }

    @Override
    public void mei_accept_notes(boolean accept) {
        // The acceptor answers with a byte that must be 0x00 after enabling and 0x01 after
        // disabling. For example, accept=true with read=0x01 sets lastError to 10023. The notes
        // state itself is not rolled back.
        byte read = acceptor.acceptNotes(accept);
        if (accept) {
            if (read != 0x00) {
                lastError = 10023;
            }
        } else {
            if (read != 0x01) {
                lastError = 10023;
            }
        }
    }

    @Override
    public void getData() {
    }

    @Override
    public String mei_device_serial_number() {
        // An empty serial sets 10024, but the empty string is still returned to the caller.
        String result = acceptor.getSerial();
        if ("".equals(result)) {
            lastError = 10024;
        }
        return result;
    }

    @Override
    public void mei_reset() {
        acceptor.executeCommand(CommunicationDefinitions.RESET);
    }

    @Override
    public void set_mei_timeout(int seconds) {
    }

    @Override
    public int mei_status() {
        // Reads the acceptor's own status, which is separate from currentStatus as tracked from
        // events.
        return acceptor.getStatus();
    }

    @Override
    public int mei_bnf_status() {
        return 0;
    }

    /**
     * The whole firmware file is read into memory. The cast to int limits it to files under 2 GiB.
     * Any failure, including a read error or a signal error, sends downloadFinishSignal false.
     */
    @Override
    public void mei_flash(String path) {
        try {
            File firmware = new File(path);
            byte[] fileData = new byte[(int) firmware.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(firmware));
            dis.readFully(fileData);
            dis.close();
            // The boolean result of the download is passed unchanged as the downloadFinishSignal
            // flag.
            boolean res = acceptor.flashDownload(fileData);
            downloadFinishSignal sig = new downloadFinishSignal(DBusPath, res);
            dBus.sendSignal(sig);
        } catch (Exception e) {
            try {
                // If even the failure signal cannot be sent, the only trace left is lastError
                // 10022.
                dBus.sendSignal(new downloadFinishSignal(DBusPath, false));
            } catch (DBusException ex) {
                lastError = 10022;
            }
        }
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public boolean isReady() {
        // Readiness here means only that the serial link is connected. It does not look at the
        // cashbox or at currentStatus.
        return acceptor.isConnected();
    }

    @Override
    public boolean is_connected() {
        return acceptor.isConnected();
    }

    @Override
    public boolean is_cashBoxAttached() {
        return acceptor.cashboxAttached();
    }

    @Override
    public boolean is_cashBoxFull() {
        return acceptor.cashboxFull();
    }

    @Override
    public boolean is_cashBoxFailed() {
        return false;
    }

    @Override
    public boolean is_cashBoxJammed() {
        return acceptor.cashboxJammed();
    }

    @Override
    public void acceptorEventOccurred(AcceptorEvent evt) {

        try {
            // Dispatches on the event's command code. Codes without a case still reach the status
            // update below.
            switch (evt.getCommand()) {

                case CommunicationDefinitions.ENABLE:
                case CommunicationDefinitions.DISABLE:
                    // currentStatus is updated only after this switch, so here it still holds the
                    // status before this event. An ENABLE or DISABLE therefore clears the fault
                    // being left. For example, with currentStatus STACKER_FULL, an ENABLE sends
                    // cashboxFullSignal(false), and currentStatus then becomes ENABLE.
                    switch (currentStatus) {
                        case CommunicationDefinitions.STACKER_FULL:
                            cashboxFullSignal sig_cfc = new cashboxFullSignal(DBusPath, false);
                            dBus.sendSignal(sig_cfc);
                            break;
                        // Leaving STACKER_OPEN is reported as attached=true, the opposite polarity
                        // of the other clearing signals.
                        case CommunicationDefinitions.STACKER_OPEN:
                            cashBoxAttachedSignal sig_ac = new cashBoxAttachedSignal(DBusPath, true);
                            dBus.sendSignal(sig_ac);
                            break;
                        case CommunicationDefinitions.JAM_IN_ACCEPTOR:
                            // The clearing signals carry fixed labels, while the raising cases
                            // below pass the event's description.
                            cashboxJammedSignal sig_cjc = new cashboxJammedSignal(DBusPath, false, "JAM IN ACCEPTOR", "");
                            dBus.sendSignal(sig_cjc);
                            break;
                        case CommunicationDefinitions.JAM_IN_STACKER:
                            stackerJammedErrorSignal sig_jc = new stackerJammedErrorSignal(DBusPath, false, "JAM IN STACKER", "");
                            dBus.sendSignal(sig_jc);
                            break;
                        case CommunicationDefinitions.PAUSE:
                            cashboxStalledSignal sig_sc = new cashboxStalledSignal(DBusPath, false, "PAUSE", "");
                            dBus.sendSignal(sig_sc);
                            break;
                        case CommunicationDefinitions.CHEATED:
                            cheatedErrorSignal sig_chc = new cheatedErrorSignal(DBusPath, false, "CHEATED", "");
                            dBus.sendSignal(sig_chc);
                            break;
                        case CommunicationDefinitions.FAILURE:
                            cashboxFailedSignal sig_fc = new cashboxFailedSignal(DBusPath, false, "FAILURE", "");
                            dBus.sendSignal(sig_fc);
                            break;
                        case CommunicationDefinitions.COMM_ERROR:
                            communicationErrorSignal sig_cc = new communicationErrorSignal(DBusPath, false, "COMM ERROR", "");
                            dBus.sendSignal(sig_cc);
                            break;
                    }
                    break;
                case CommunicationDefinitions.ESCROW:
                    // The description must parse as a number. A NumberFormatException jumps to the
                    // outer catch, which also skips the status update for this event. Currency is
                    // fixed to "EUR" and the four trailing bytes are all 0.
                    double valore = Double.parseDouble(evt.getDescription());
                    escrowSignal sig_e = new escrowSignal(DBusPath, "EUR", valore, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    dBus.sendSignal(sig_e);
                    break;
                case CommunicationDefinitions.VEND_VALID:
                    // VEND_VALID is acknowledged to the acceptor and produces no D-Bus signal.
                    acceptor.executeCommand(CommunicationDefinitions.ACK);
                    break;
                case CommunicationDefinitions.STACKED:
                    double val = Double.parseDouble(evt.getDescription());
                    stackedSignal sig_st = new stackedSignal(DBusPath, val);
                    dBus.sendSignal(sig_st);
                    break;
                case CommunicationDefinitions.POWERUP:
                case CommunicationDefinitions.POWERUP_WITH_BILL_IN_ACCEPTOR:
                    // Both power-up variants reset the acceptor. No signal is sent for them.
                    mei_reset();
                    break;
                case CommunicationDefinitions.POWERUP_WITH_BILL_IN_STACKER:
                    // The order is: mark dirty, reset, then report a stacked bill. The amount is
                    // the fixed 100.00 because this event carries no value.
                    dirty = true;
                    mei_reset();
                    stackedSignal sig_sp = new stackedSignal(DBusPath, 100.00);
                    dBus.sendSignal(sig_sp);
                    break;
                case CommunicationDefinitions.STACKER_FULL:
                    cashboxFullSignal sig_cf = new cashboxFullSignal(DBusPath, true);
                    dBus.sendSignal(sig_cf);
                    break;
                case CommunicationDefinitions.STACKER_OPEN:
                    // An open stacker is reported as a detached cashbox. STACKER_ATTACHED below
                    // reports it as attached again.
                    cashBoxAttachedSignal sig_o = new cashBoxAttachedSignal(DBusPath, false);
                    dBus.sendSignal(sig_o);
                    break;
                case CommunicationDefinitions.JAM_IN_ACCEPTOR:
                    cashboxJammedSignal sig_cj = new cashboxJammedSignal(DBusPath, true, evt.getDescription(), "");
                    dBus.sendSignal(sig_cj);
                    break;
                case CommunicationDefinitions.JAM_IN_STACKER:
                    stackerJammedErrorSignal sig_sj = new stackerJammedErrorSignal(DBusPath, true, evt.getDescription(), "");
                    dBus.sendSignal(sig_sj);
                    break;
                case CommunicationDefinitions.PAUSE:
                    cashboxStalledSignal sig_p = new cashboxStalledSignal(DBusPath, true, evt.getDescription(), "");
                    dBus.sendSignal(sig_p);
                    break;
                case CommunicationDefinitions.CHEATED:
                    cheatedErrorSignal sig_ch = new cheatedErrorSignal(DBusPath, true, evt.getDescription(), "");
                    dBus.sendSignal(sig_ch);
                    break;
                case CommunicationDefinitions.FAILURE:
                    cashboxFailedSignal sig_f = new cashboxFailedSignal(DBusPath, true, evt.getDescription(), "");
                    dBus.sendSignal(sig_f);
                    break;
                case CommunicationDefinitions.STACKER_ATTACHED:
                    cashBoxAttachedSignal sig_sa = new cashBoxAttachedSignal(DBusPath, true);
                    dBus.sendSignal(sig_sa);
                    break;
                case CommunicationDefinitions.COMM_ERROR:
                    // Uses a fixed text rather than the event's description.
                    communicationErrorSignal sig_c = new communicationErrorSignal(DBusPath, true, "COMM_ERROR", "");
                    dBus.sendSignal(sig_c);
                    break;
            }
            // A notification goes out only when the command code differs from the previous one, so
            // a repeated identical event sends its signal again but no notification.
            if (currentStatus != evt.getCommand()) {
                oldStatus = currentStatus;
                currentStatus = evt.getCommand();
                notifyStatusChange();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getDeviceState() {
        // Reports the acceptor's polled status, not currentStatus. Notifications therefore carry
        // whatever the acceptor returns at that moment.
        return mei_status();
    }

    @Override
    public String device_state() {
        // Decimal text of the same status code returned by getDeviceState.
        return String.valueOf(mei_status());
    }

    @Override
    public void clear_cashbox_total() {
    }

    @Override
    public void notifyStatusChange() {
        // Without a notifier the status change is dropped silently. setNotifier can be called at
        // any time, and later changes will then be sent.
        if (notifier != null) {
            int state = getDeviceState();
            // Sends lastError along with the state, so a stale failure code is included in every
            // later notification.
            notifier.sendNotification(getDeviceName(), lastError, state);
        }
    }

    @Override
    public String getDeviceName() {
        return "Accettatore JCM";
    }

    @Override
    public boolean is_accepting() {
        return true;
    }

    @Override
    public String last_error_description() {
        return extendedInfo;
    }

    @Override
    public String bnf_error_description() {
        return "";
    }

    @Override
    public int cap_audit_last100() {
        return 0;
    }

    @Override
    public int cap_audit_motor_starts() {
        return 0;
    }

    @Override
    public int cap_audit_docs_stacked() {
        return 0;
    }

    @Override
    public int cap_audit_docs_escrow() {
        return 0;
    }

    @Override
    public int cap_audit_docs_recognition() {
        return 0;
    }

    @Override
    public int cap_audit_docs_validated() {
        return 0;
    }

    @Override
    public int cap_audit_docs_rec_reject() {
        return 0;
    }

    @Override
    public int cap_audit_docs_sec_reject() {
        return 0;
    }

    @Override
    public int cap_audit_docs_orient_reject() {
        return 0;
    }

    @Override
    public int cap_audit_docs_disable_reject() {
        return 0;
    }

    @Override
    public int cap_audit_docs_ff_reject() {
        return 0;
    }

    @Override
    public int cap_audit_docs_while_disabled() {
        return 0;
    }

    @Override
    public int cap_audit_docs_host_reject() {
        return 0;
    }

    @Override
    public int performance_audit_cc0_rejects() {
        return 0;
    }

    @Override
    public int performance_audit_cc1_rejects() {
        return 0;
    }

    @Override
    public int performance_audit_jams() {
        return 0;
    }

    @Override
    public int performance_audit_jam_recovery() {
        return 0;
    }

    @Override
    public int performance_audit_jam_rejects() {
        return 0;
    }

    @Override
    public int performance_audit_jam_stacker() {
        return 0;
    }

    @Override
    public int performance_audit_jam_no_recovery() {
        return 0;
    }

    @Override
    public int performance_audit_out_service() {
        return 0;
    }

    @Override
    public int performance_audit_out_order() {
        return 0;
    }

    @Override
    public int performance_audit_operating_hours() {
        return 0;
    }

    @Override
    public int performance_audit_doc_too_long() {
        return 0;
    }

    @Override
    public int performance_audit_doc_tease() {
        return 0;
    }

    @Override
    public int performance_audit_failed_escrow_pos() {
        return 0;
    }

    @Override
    public int performance_audit_calibrations() {
        return 0;
    }

    @Override
    public int performance_audit_resets() {
        return 0;
    }

    @Override
    public int performance_audit_downloads() {
        return 0;
    }

    @Override
    public int performance_audit_cassette_full() {
        return 0;
    }

    @Override
    public int performance_audit_cassette_removed() {
        return 0;
    }

    @Override
    public int lifetime_audit_data_map() {
        return 0;
    }

    @Override
    public int lifetime_audit_operating_hours() {
        return 0;
    }

    @Override
    public int lifetime_audit_motor_starts() {
        return 0;
    }

    @Override
    public int lifetime_audit_escrow() {
        return 0;
    }

    @Override
    public int lifetime_audit_recognized() {
        return 0;
    }

    @Override
    public int lifetime_audit_validated() {
        return 0;
    }

    @Override
    public String device_type() {
        return "";
    }

    @Override
    public String device_application() {
        return "";
    }

    @Override
    public String device_billset() {
        return "";
    }

    @Override
    public int device_resets() {
        return 0;
    }

    @Override
    public int device_model() {
        return 0;
    }

    @Override
    public boolean refresh_audit() {
        return true;
    }

    public boolean isRemote() {
        // Throws UnsupportedOperationException on every call.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

}
