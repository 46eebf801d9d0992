/*
 * Bridges an MEI bill acceptor, driven through the EBDS Acceptor library, to a D-Bus daemon and a
 * device-monitoring framework. The library calls acceptorEventOccurred for each device event, and
 * that method turns the event into a D-Bus signal sent from DBusPath. It also updates lastError,
 * extendedInfo and a few flags, then rechecks the summary status and sends a status-changed signal
 * and notification when it moved. A periodic check() polls the banknote feeder (BNF) through a
 * two-reading debounce and retries the connection, except while isDownloading is set by firmware
 * download events. Host-facing getters read the device directly, except the audit getters, which
 * read three cached audit objects that refresh_audit fills only while the device is idling.
 */
package it.evvivel.bna.daemon.mei;

import com.meiglobal.ebds.api.Acceptor;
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

import it.evvivel.bna.daemon.Notifier;
import it.evvivel.bna.devices.DeviceChecker;
import it.evvivel.bna.devices.DeviceManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import org.freedesktop.dbus.DBusConnection;

/**
 * Registers itself as the event listener of its own Acceptor in the constructor, so each instance
 * handles one port and every signal it sends carries that instance's DBusPath as its source.
 */
public class MeiAcceptorManager implements AcceptorEventListener,
                                            DBusMeiConnector,
                                            DeviceManager,
                                            DeviceChecker
{
    // Field Declaration
    // INIZIALIZZO L'OGGETTO ACCEPTOR DELLE LIBRERIE MEI
    private Acceptor meiAcceptor = null;
    
    /**
     * Object path passed as the first argument of every signal built below, so the receiver can
     * tell which acceptor sent it.
     */
    public String DBusPath = null;
    
    /**
     * Wraps the same Acceptor instance and supplies the numeric summary status read by mei_status
     * and the BNF status read by mei_bnf_status.
     */
    MeiAcceptorData acceptorData = null;
    
    public String port;
    
    /**
     * Toggled by mei_connect, which alternates between opening the port and closing it on
     * successive retries while the device stays disconnected.
     */
    private boolean isPortOpen;
    
    private DBusConnection dBus;

    /**
     * Text returned by last_error_description. Jam, failure, stall, stacker-full and cleanliness
     * events fill it, and the matching cleared events and power-up reset it to an empty string.
     */
    private String extendedInfo = "";

    /**
     * Numeric error code passed to the notifier. The shown code only overwrites it with a newer
     * code and never sets it back to zero.
     */
    private int lastError = 0;
    
    /**
     * Starts at -1 and is compared with a fresh mei_status reading after every event, so a
     * status-changed signal goes out only when the value really changes.
     */
    private int currentStatus = -1;
    
    private boolean dirty = false;
    
    /**
     * Marks that the first StackerFullEvent has already been answered with a soft reset. The next
     * one is then reported as a full cassette.
     */
    private boolean stackerFull = false;
    
    /**
     * Audit snapshot cached by refresh_audit. It stays null until a read succeeds while the device
     * is idling, and the lifetime getters read it.
     */
    private AuditLifeTimeTotals auditLT = null;

    /**
     * Performance audit snapshot, filled by refresh_audit together with auditQP and auditLT.
     */
    private AuditPerformance auditP = null;

    /**
     * Audit snapshot read by the cap_audit_* getters. It is replaced only by a successful
     * refresh_audit.
     */
    private AuditQP auditQP = null;
    
    /**
     * Timestamp in milliseconds of the last open or close attempt. It spaces retries in
     * mei_connect at least 5000 ms apart.
     */
    private long last_try = 0;
    
    /**
     * Denominations returned to the customer at escrow. Each entry is compared with exact double
     * equality against the bill value.
     */
    private double reject_notes[];
    
    /**
     * Last BNF code reported on the bus by checkBnf (0 means no error). A ConnectedEvent resets it
     * to 0.
     */
    private int current_bnf_error = 0;
    
    /**
     * Counts consecutive BNF readings that differ from current_bnf_error. A change is reported
     * only when the count reaches 2.
     */
    private int bnf_count = 0;
    
    /**
     * Distinct non-zero BNF codes already reported as active. When the status returns to 0,
     * checkBnf sends a cleared signal for every code in this list.
     */
    private ArrayList<Integer> old_bnf_errors = new ArrayList<>();
    
    /**
     * Public switch that enables the BNF reads in mei_bnf_status and checkBnf. While false, both
     * skip the device.
     */
    public boolean has_bnf = false;
    
    /**
     * Optional receiver of status notifications. While null, notifyStatusChange does nothing.
     */
    private Notifier notifier;
    
    /**
     * True from a download start, progress or restart event until a finish event or a failed
     * flashDownload call. While set, check() skips both the BNF poll and the reconnection attempt.
     */
    public boolean isDownloading = false;
    
    // --------------------------------------------------------------------------
    
    // Method Declaration
    
    /************************************************************************************************/
    /*                                                                                              */
    /* Function         MeiAcceptorManager                                                          */
    /*                                                                                              */
    /* Description      Costruisce il gestore dell'accettatore collegato alla porta indicata,       */
    /*                  mantenendo il riferimento al DBus e l'elenco dei tagli da rifiutare.        */
    /*                                                                                              */
    /************************************************************************************************/
    public MeiAcceptorManager(String path,
                              String port,
                              DBusConnection dBusConn,
                              double to_reject[])
    {
        // mantengo la proprietà path per inviare segnali verso la GUI su DBus.
        DBusPath = path;
        // Mantengo il riferimento al dBus per non fare get da router
        this.dBus = dBusConn;
        // Costruisco un'istanza di acceptor per utilizzare le librerie MEI.
        meiAcceptor = new Acceptor();
        // Inizializzo la classe di raccolta dati per andare a bufferizzare i valori
        // numerici, le stringe e i booleani contenuti nelle librerie MEI.
        acceptorData = new MeiAcceptorData(meiAcceptor);
        // Mantengo il parametro che definisce la porta sulla quale connettere l'accettatore
        this.port = port;
        // Inizializzo lo stato dell'oggetto Acceptor
        this.isPortOpen = false;
        // Inizializzo lo stato corrente
        this.currentStatus = -1;
        // Aggancio alla classe dati un listener di eventi sull'oggetto Acceptor
        meiAcceptor.addAcceptorEventListener(this);
        // Mantengo le note da rifiutare
        reject_notes = to_reject;
        // TODO: implementare le configurazioni di debug in base al livello di log.
        try
        {
            // Inizializzo la gestione del log di MEI (se attiva)
            String portname = port.substring(11); // Estraggo un nome
            // The substring(11) above throws when the port string has fewer than 11 characters,
            // and the catch below then skips all MPOST log setup. The timestamp pattern gives day,
            // month, year, an underscore, then hour and minute.
            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmm");
            Date date = new Date();
            // Se esiste il log di mpost, lo rinomino
            File log = new File("/sdcard/log/MPOST_Log_".concat(portname).concat(".txt"));
            // A log left by a previous run is renamed with the timestamp suffix before logging is
            // re-enabled, so each run writes to a fresh file. The result of renameTo is ignored.
            if (log.exists()) {
                File bak = new File("/sdcard/log/MPOST_Log_".concat(portname).concat("_")
                        .concat(dateFormat.format(date)).concat(".txt"));
                log.renameTo(bak);
            }
            // Logging is enabled only after the rename, so the library cannot reopen the old file
            // before it is moved away.
            meiAcceptor.setDebugLog(true); // Abilito il log MPOST
            meiAcceptor.setDebugLogPath("/sdcard/log");
            // Sets the library's disconnect timeout to 4000. Like every call in this try, a
            // failure is swallowed so construction still completes.
            meiAcceptor.setDisconnectTimeout(4000);
        }
        catch (Exception ex)
        {
            // Eccezione non gestita
        }
    }
    
    /**
     * Hands out the shared Acceptor itself, so calls made through it act on the same device this
     * manager listens to.
     */
    public Acceptor getAcceptor(){return meiAcceptor;}

    /** Getter del dirty flag */
    @Override
    public boolean is_dirty(){ return dirty;}

    /**
     * Dispatches on the concrete event type: exactly one branch runs, and an event matching none
     * only triggers the status recheck at the end. Any exception in a branch is swallowed by the
     * outer catch. The status comparison still runs afterwards, so one failed signal does not
     * block status tracking.
     */
    @Override
    public void acceptorEventOccurred( AcceptorEvent evt )
    {
        try{
            // Returning here also skips the status recheck at the end of the method, so an event
            // without a description changes neither currentStatus nor the notifier.
            if(evt.getDescription() == null)
                return;

            // EscrowEvent --> evento di presenze di una banconota da riconoscere
            if (evt instanceof EscrowEvent)
            {
                // Only bills are handled. For any other document type no signal is sent and the
                // escrowed item is left for later commands.
                if (DocumentType.Bill.equals(meiAcceptor.getDocType()))
                {
                    // Se il taglio è tra quelli da rifiutare restituisco la banconota,
                    // altrimenti segnalo l'escrow sul DBus
                    Bill b = meiAcceptor.getBill();

                    // Example: with reject_notes {50.0, 100.0}, a bill valued 50.0 is returned at
                    // once and no escrow signal is sent. A bill valued 20.0 goes to the bus. An
                    // empty array never matches, so every bill is signalled.
                    if (DoubleStream.of(reject_notes).anyMatch(x -> x == b.getValue()))
                        meiAcceptor.escrowReturn();
                    else
                    {
                        // Sends the bill's identity fields. The decision to keep or hand back the
                        // bill comes later through mei_stack or mei_return.
                        escrowSignal sig = new escrowSignal(DBusPath,
                                b.getCountry(),
                                b.getValue(),
                                b.getType(),
                                b.getSeries(),
                                b.getCompatibility(),
                                b.getVersion());

                        dBus.sendSignal(sig);
                    }
                }
            } // End EscrowEvent
            else if (evt instanceof StackedWithDocInfoEvent)
            {
                // The inner try makes sure a stacked signal is still sent, with value 0.0, when
                // the cast or the document read fails.
                try
                {
                    StackedWithDocInfoEvent event = (StackedWithDocInfoEvent) evt;

                    if (event.getDocType() == DocumentType.Bill)
                    {
                        Bill doc = (Bill) event.getDocument();

                        // A stacked bill with no document info is reported as value 0.0, the same
                        // value the catch below uses.
                        if(doc == null)
                        {
                            stackedSignal sig = new stackedSignal(DBusPath, 0.0);
                            dBus.sendSignal(sig);
                        }
                        else
                        {
                            stackedSignal sig = new stackedSignal(DBusPath, doc.getValue());
                            dBus.sendSignal(sig);
                        }
                    }
                }
                catch(Exception ex)
                {
                    // Same fallback signal as for a null document, so the receiver always learns
                    // that a bill was stacked.
                    stackedSignal sig = new stackedSignal(DBusPath, 0.0);
                    dBus.sendSignal(sig);
                }
            }// StackedWithDocInfo
            // Evento di download firmware acceptor
            else if (evt instanceof DownloadStartEvent)
            {
                // Setting the flag here keeps check() from calling mei_connect in the middle of
                // the firmware transfer.
                isDownloading = true;
                DownloadStartEvent event = (DownloadStartEvent) evt;

                // The packet count lets the receiver compute progress from the packet numbers sent
                // by later progress signals.
                downloadStartSignal sig = new downloadStartSignal(DBusPath, event.getPacketCount());

                dBus.sendSignal(sig);
            }
            else if (evt instanceof DownloadProgressEvent)
            {
                // Set again on every progress event, so a download already under way when the
                // object started still suspends check().
                isDownloading = true;
                DownloadProgressEvent event = (DownloadProgressEvent) evt;

                downloadProgressSignal sig = new downloadProgressSignal(DBusPath, event.getPacketNumber());

                dBus.sendSignal(sig);
            }
            else if (evt instanceof DownloadFinishEvent)
            {
                // The flag is cleared whether or not the download succeeded. The outcome travels
                // only in the signal below.
                isDownloading = false;
                DownloadFinishEvent event = (DownloadFinishEvent) evt;

                downloadFinishSignal sig = new downloadFinishSignal(DBusPath, event.successful());

                dBus.sendSignal(sig);
            }
            // Riavvio del flash
            else if (evt instanceof DownloadRestartEvent)
            {
                isDownloading = true;

                downloadRestartSignal sig = new downloadRestartSignal(DBusPath);

                dBus.sendSignal(sig);

                // A restart re-flashes from this fixed path; isDownloading stays true until a
                // finish event arrives or the flash fails.
                mei_flash("/home/root/fw_accettatori/acceptor.bin");

            }
            // Evento inviato post UP solo in caso di stato USBDownload
            else if (evt instanceof PUPEscrowEvent)
            {
                // Carries no bill data, only the source path.
                pupEscrowSignal sig = new pupEscrowSignal(DBusPath);

                dBus.sendSignal(sig);

            }
            else if (evt instanceof ConnectedEvent)
            {
                // Resetting to 0 means the first non-zero BNF code confirmed after a reconnection
                // is reported again, even if it equals the code seen before the disconnection.
                current_bnf_error = 0;

                // Abilito il reporting della pulizia della cassetta
                meiAcceptor.enableCashboxCleanlinessReporting();
                // Cleanliness reporting is enabled again on every connection, before the connected
                // signal goes out.
                connectedSignal sig = new connectedSignal(DBusPath, true);
                dBus.sendSignal(sig);

            }
            else if (evt instanceof DisconnectedEvent)
            {
                connectedSignal sig = new connectedSignal(DBusPath, false);
                dBus.sendSignal(sig);
                // Reconnection is attempted immediately, but mei_connect only acts if 5000 ms have
                // passed since its last attempt.
                mei_connect(port);
            }
            // Eventi di bezel - Cassaforte
            else if (evt instanceof CashBoxAttachedEvent)
            {
                cashBoxAttachedSignal sig = new cashBoxAttachedSignal(DBusPath, true);
                dBus.sendSignal(sig);
            }
            else if (evt instanceof CashBoxRemovedEvent)
            {
                // Removing the cash box records error code 10007 before the detached signal is
                // sent.
                lastError = 10007;

                cashBoxAttachedSignal sig = new cashBoxAttachedSignal(DBusPath, false);
                dBus.sendSignal(sig);
            }
            // Cassaforte sporca,
            else if (evt instanceof CashBoxCleanlinessDetected)
            {
                // The cleanliness level's enum name is kept as the error text and is also sent as
                // the signal payload.
                extendedInfo = (((CashBoxCleanlinessDetected) evt).getValue().name());

                CashBoxCleanlinessDetected event = (CashBoxCleanlinessDetected) evt;

                cashboxCleanlinessSignal sig = new cashboxCleanlinessSignal(DBusPath, event.getValue().name());

                dBus.sendSignal(sig);
            }
            // Errore jam
            else if (evt instanceof JamDetectedEvent)
            {
                // Error code 10030 is recorded, then the BNF state and last BNF error are turned
                // into Italian text for the signal.
                lastError = 10030;

                String bnf_stato = "";

                // Only this jam branch maps Unknown to text. In the failure, stall and
                // stacker-full branches an Unknown state leaves the prefix empty.
                BNFStatus bnfState = meiAcceptor.GetBNFStatus();

                if(bnfState == BNFStatus.Error)
                    bnf_stato = "Errore ";
                else if(bnfState == BNFStatus.NotAttached)
                    bnf_stato = "Non collegato";
                else if(bnfState == BNFStatus.OK)
                    bnf_stato = "OK";
                else if(bnfState == BNFStatus.Unknown)
                    bnf_stato = "Sconosciuto";

                // Impostazione dello stato dettagliato del BNF in base all'errore
                BNFErrorStatus status = meiAcceptor.GetLastBNFError();
                // Example: state Error with last error StubOut gives "Errore  Inceppamento
                // superficiale" (two spaces, because the Error prefix ends in one). An error with
                // no matching case leaves only the state text.
                if(status == BNFErrorStatus.CartridgeRemoved)
                    bnf_stato = bnf_stato.concat(" Cartidge rimossa o non correttamente posizionata");
                else if(status == BNFErrorStatus.CoveredStubOut)
                    bnf_stato = bnf_stato.concat(" Inceppamento profondo");
                else if(status == BNFErrorStatus.MotorStall)
                    bnf_stato = bnf_stato.concat(" Motore in stallo: errore meccanico o inceppamento grave");
                else if(status == BNFErrorStatus.StubOut)
                    bnf_stato = bnf_stato.concat(" Inceppamento superficiale");
                else if(status == BNFErrorStatus.TooManyRejects)
                    bnf_stato = bnf_stato.concat(" Banconota rifiutata troppe volte");
                else if(status == BNFErrorStatus.NoError)
                    bnf_stato = bnf_stato.concat(" Nessun errore");

                // The stored text joins the library description and the BNF text, while the signal
                // below keeps them as separate arguments.
                extendedInfo = evt.getDescription().concat(" Stato BNF: ").concat(bnf_stato);
                cashboxJammedSignal sig = new cashboxJammedSignal(DBusPath,
                        true,
                        evt.getDescription(),
                        " Stato BNF: ".concat(bnf_stato));
                dBus.sendSignal(sig);
            }
            else if (evt instanceof JamClearedEvent)
            {
                // Unlike the detected branch, the cleared signal carries the raw BNFStatus enum
                // name, not the Italian mapping.
                extendedInfo = "";
                cashboxJammedSignal sig = new cashboxJammedSignal(DBusPath,
                        false,
                        evt.getDescription(),
                        " Stato BNF: ".concat(meiAcceptor.GetBNFStatus().toString()));
                dBus.sendSignal(sig);
            }
            else if (evt instanceof FailureDetectedEvent)
            {
                String bnf_stato = "";

                BNFStatus bnfState = meiAcceptor.GetBNFStatus();

                // Same state mapping as the jam branch, minus the Unknown case. NoError also adds
                // no suffix here.
                if(bnfState == BNFStatus.Error)
                    bnf_stato = "Errore ";
                else if(bnfState == BNFStatus.NotAttached)
                    bnf_stato = "Non collegato";
                else if(bnfState == BNFStatus.OK)
                    bnf_stato = "OK";

                // Impostazione dello stato dettagliato del BNF
                BNFErrorStatus status = meiAcceptor.GetLastBNFError();
                if(status == BNFErrorStatus.CartridgeRemoved)
                    bnf_stato = bnf_stato.concat(" Cartidge rimossa o non correttamente posizionata");
                else if(status == BNFErrorStatus.CoveredStubOut)
                    bnf_stato = bnf_stato.concat(" Inceppamento profondo");
                else if(status == BNFErrorStatus.MotorStall)
                    bnf_stato = bnf_stato.concat(" Motore in stallo: errore meccanico o inceppamento grave");
                else if(status == BNFErrorStatus.StubOut)
                    bnf_stato = bnf_stato.concat(" Inceppamento superficiale");
                else if(status == BNFErrorStatus.TooManyRejects)
                    bnf_stato = bnf_stato.concat(" Banconota rifiutata troppe volte");

                extendedInfo = evt.getDescription().concat(" Stato BNF: ").concat(bnf_stato);
                // Error code 10031 is recorded for a device failure.
                lastError = 10031;
                cashboxFailedSignal sig = new cashboxFailedSignal(DBusPath,
                        true,
                        evt.getDescription(),
                        " Stato BNF: ".concat(bnf_stato));
                dBus.sendSignal(sig);
            }
            else if (evt instanceof FailureClearedEvent)
            {
                extendedInfo = "";

                // Clears the stored text and sends the failed flag as false with the current raw
                // BNF status.
                cashboxFailedSignal sig = new cashboxFailedSignal(DBusPath,
                        false,
                        evt.getDescription(),
                        " Stato BNF: ".concat(meiAcceptor.GetBNFStatus().toString()));
                dBus.sendSignal(sig);
            }
            else if (evt instanceof StallDetectedEvent)
            {
                String bnf_stato = "";

                // Same BNF text building as the failure branch, used for a motor stall.
                BNFStatus bnfState = meiAcceptor.GetBNFStatus();

                if(bnfState == BNFStatus.Error)
                    bnf_stato = "Errore ";
                else if(bnfState == BNFStatus.NotAttached)
                    bnf_stato = "Non collegato";
                else if(bnfState == BNFStatus.OK)
                    bnf_stato = "OK";

                // Impostazione dello stato dettagliato del BNF in base all'errore
                BNFErrorStatus status = meiAcceptor.GetLastBNFError();
                if(status == BNFErrorStatus.CartridgeRemoved)
                    bnf_stato = bnf_stato.concat(" Cartidge rimossa o non correttamente posizionata");
                else if(status == BNFErrorStatus.CoveredStubOut)
                    bnf_stato = bnf_stato.concat(" Inceppamento profondo");
                else if(status == BNFErrorStatus.MotorStall)
                    bnf_stato = bnf_stato.concat(" Motore in stallo: errore meccanico o inceppamento grave");
                else if(status == BNFErrorStatus.StubOut)
                    bnf_stato = bnf_stato.concat(" Inceppamento superficiale");
                else if(status == BNFErrorStatus.TooManyRejects)
                    bnf_stato = bnf_stato.concat(" Banconota rifiutata troppe volte");

                extendedInfo = evt.getDescription().concat(" Stato BNF: ").concat(bnf_stato);
                // Error code 10032 is recorded for a stall.
                lastError = 10032;

                // Invio segnali su dbus
                cashboxStalledSignal sig = new cashboxStalledSignal(DBusPath,
                        true,
                        evt.getDescription(),
                        " Stato BNF: ".concat(bnf_stato));
                dBus.sendSignal(sig);
            }
            else if (evt instanceof StallClearedEvent)
            {
                extendedInfo = "";
                // Clears the stored text and reports the stall as cleared, again with the raw BNF
                // status name.
                cashboxStalledSignal sig = new cashboxStalledSignal(DBusPath,
                        false,
                        evt.getDescription(),
                        " Stato BNF: ".concat(meiAcceptor.GetBNFStatus().toString()));
                dBus.sendSignal(sig);
            }
            else if (evt instanceof StackerFullEvent)
            {
                // Al primo evento di cassetta piena eseguo un soft reset,
                // dal successivo segnalo la cassetta piena
                if(!stackerFull)
                {
                    // The first full report is answered only with a soft reset, and no signal or
                    // error code is produced. If SoftReset throws, the flag stays false and the
                    // next full event tries the reset again.
                    meiAcceptor.SoftReset();
                    stackerFull = true;
                }
                else
                {
                    // Reached on a second StackerFullEvent with no StackerFullClearedEvent in
                    // between. This branch's motor-stall text is shorter than in the jam branch.
                    String bnf_stato = "";

                    BNFStatus bnfState = meiAcceptor.GetBNFStatus();

                    if(bnfState == BNFStatus.Error)
                        bnf_stato = "Errore ";
                    else if(bnfState == BNFStatus.NotAttached)
                        bnf_stato = "Non collegato";
                    else if(bnfState == BNFStatus.OK)
                        bnf_stato = "OK";

                    // Impostazione dello stato dettagliato del BNF
                    BNFErrorStatus status = meiAcceptor.GetLastBNFError();
                    if(status == BNFErrorStatus.CartridgeRemoved)
                        bnf_stato = bnf_stato.concat(" Cartidge rimossa o non correttamente posizionata");
                    else if(status == BNFErrorStatus.CoveredStubOut)
                        bnf_stato = bnf_stato.concat(" Inceppamento profondo");
                    else if(status == BNFErrorStatus.MotorStall)
                        bnf_stato = bnf_stato.concat(" Motore in stallo");
                    else if(status == BNFErrorStatus.StubOut)
                        bnf_stato = bnf_stato.concat(" Inceppamento superficiale");
                    else if(status == BNFErrorStatus.TooManyRejects)
                        bnf_stato = bnf_stato.concat(" Banconota rifiutata troppe volte");

                    extendedInfo = evt.getDescription().concat(" Stato BNF: ").concat(bnf_stato);
                    // Error code 10008 is recorded, and the full signal below carries only the
                    // flag, not the BNF text.
                    lastError = 10008;

                    cashboxFullSignal sig = new cashboxFullSignal(DBusPath,
                            true);
                    dBus.sendSignal(sig);
                }
            }
            else if (evt instanceof StackerFullClearedEvent)
            {
                // Resetting the flag means the next full condition again starts with a soft reset
                // before it is reported.
                stackerFull = false;
                extendedInfo = "";

                cashboxFullSignal sig = new cashboxFullSignal(DBusPath,
                        false);
                dBus.sendSignal(sig);
            }
            // Evento di powerup complete che indica l'avvenuto powerup del dispositivo
            else if (evt instanceof PowerUpCompleteEvent)
            {
                // Acceptance is always turned off after power-up, so bills are refused until the
                // host calls mei_accept_notes(true).
                meiAcceptor.setEnableAcceptance(false);
                extendedInfo = "";

                powerupCompleteSignal sig = new powerupCompleteSignal(DBusPath);
                dBus.sendSignal(sig);
            }
        } catch(Exception ex){}
        
        // richiedo nello specifico il valore dell'enum rappresentante lo 
        // stato del dispositivo
        int localStatus = mei_status();

        // The summary status was just read again through mei_status, which also tries to reconnect
        // when it is -1. Signal and notification go out only on a change. The first event after
        // construction always counts as a change unless the status is still -1.
        if(currentStatus != localStatus)
        {
            // Aggiorno il valore locale della classe
            currentStatus = localStatus;
            try
            {
                // Segnalo il nuovo stato: codice di sintesi e codice originale del dispositivo
                dBus.sendSignal(new statusChangedSignal(DBusPath, localStatus, acceptorData.getMeiOriginalStatus()));
            }
            catch(Exception ex){}
            // Runs even if sending the D-Bus signal failed, so the notifier still learns of the
            // new state.
            notifyStatusChange();
        }
    }

    /**
     * Does nothing while the library reports a connection. Otherwise, at most once every 5000 ms,
     * it flips between opening the given port and closing it. Example: at t=0 it opens the port.
     * If still disconnected at t=6 s, it closes. At t=12 s it opens again, so reopens come at
     * least 10 s apart.
     */
    @Override
    public void mei_connect(String port)
    {
        if(!meiAcceptor.getConnected())
        {
            try
            {
                // Probo la connessione di reattività del dispositivo ogni 5 secondi
                if( System.currentTimeMillis()> (last_try + 5000))
                {
                    last_try = System.currentTimeMillis();
                    // Closing before the next open gives the library a clean port after an open
                    // that did not lead to a connection.
                    if (isPortOpen)
                    {
                        mei_disconnect();
                        isPortOpen = false;
                    }
                    else
                    {
                        // Alzo il flag di connessione;
                        meiAcceptor.open(port);
                        isPortOpen = true;
                    }
                }
            }
            catch (Exception ex)
            {
                // A failed open records 10021 and leaves isPortOpen false, so the next attempt
                // opens again. last_try was already updated, so that attempt waits another 5000
                // ms.
                lastError = 10021;
            }
        }
    }
    /** Abilitazione dell'evento di accettazione di banconote */
    @Override
    public void mei_accept_notes(boolean accept)
    {
        // Acceptance can only change while connected. When disconnected the request is dropped
        // with no error, and a refusal by the library records 10023.
        try
        {
            if(meiAcceptor.getConnected())
                meiAcceptor.setEnableAcceptance(accept);

        }
        catch(AcceptorException ex)
        {
            lastError = 10023;
        }
    }

    @Override
    public void getData()
    {
        // Always throws, so callers of the DeviceManager interface must not rely on it for this
        // device.
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * Every caller of this method, including getDeviceState, isReady and the event handler, can
     * trigger a rate-limited reconnection attempt as a side effect.
     */
    @Override
    public int mei_status()
    {
        // richiedo il valore dello status all'oggetto acceptorData
        // se non sono connesso lo status sarà -1
        int stato = acceptorData.getMeiCurrentStatus();
        
        // Devo tentare una connessione
        if(stato == -1)
        {
            // Riprovo una connessione ogni tot tempo
            mei_connect(port);
        }
        // Se sono in -1 vuole dire che non sono connesso e riprovo la connessione
        return stato;  
    }

    /**
     * Returns 0 when disconnected or when has_bnf is false, the value acceptorData gives on
     * success, and -1 when that read throws (the exception is logged).
     */
    @Override
    public int mei_bnf_status()
    {
        // Se l'oggetto Acceptor mi comunica che è connesso ed ho
        // il cassetto bancnote read allora faccio una lettura dello stato di riferimento
        // del medesimo
        if(meiAcceptor.getConnected() && has_bnf)
        {
            int stato = -1;
            
            try {
                stato = acceptorData.getBNFCurrentStatus();
            } catch (AcceptorException ex) {
                Logger.getLogger(MeiAcceptorManager.class.getName()).log(Level.SEVERE, null, ex);
            }            
            return stato;
        }
        else
            return 0;
    }

    /**
     * Closes the port only. isPortOpen is not touched here, and mei_connect resets it after its
     * own call.
     */
    @Override
    public void mei_disconnect()
    {
        // Disconnette l'oggetto Acceptor
        meiAcceptor.close();
    }

    /**
     * Blocks the calling thread for 15 seconds after the soft reset, then reconnects subject to
     * the 5000 ms gate. A reset failure or an interruption skips the rest silently.
     */
    @Override
    public void mei_reset()
    {
        try
        {
            // Esegue un soft reset dell'accettatore
            meiAcceptor.SoftReset();

            // Tempo di attesa dopo il reset prima di tentare ri-connessione
            Thread.sleep(15000);

            // Provo una riconnessione
            mei_connect(port);
        }
        catch (Exception e){}
    }

    /**
     * On success the flag is left to the download events. If the library refuses the flash, the
     * flag is cleared so check() resumes polling instead of waiting for a finish event that never
     * comes.
     */
    @Override
    public void mei_flash(String path)
    {
        try
        {
            meiAcceptor.flashDownload(path);
        }
        catch (AcceptorException e)
        {
            // Nessun download in corso: check() riprende i controlli
            isDownloading = false;
        }
    }

    @Override
    public void set_mei_timeout(int seconds)
    {
        try
        {
            // The same number of seconds is passed for both timeout arguments. Failures are
            // ignored.
            meiAcceptor.specifyEscrowTimeout(seconds, seconds);
        }
        catch (AcceptorException e){}
    }

    @Override
    public void mei_stack()
    {
        // Esegue allo stack della banconota
        try
        {
            // Commits the escrowed bill. A library exception is swallowed, so the caller gets no
            // failure signal here.
            meiAcceptor.escrowStack();
        }
        catch (AcceptorException e) {}
    }

    @Override
    public void mei_return()
    {
        // Restituisce la banconota in escrow
        try
        {
            // Hands back the escrowed bill. Errors are ignored, as in mei_stack.
            meiAcceptor.escrowReturn();
        }
        catch (AcceptorException e) {}
    }

    @Override
    public String mei_device_serial_number()
    {
        // Returns an empty string when the library cannot read the serial number.
        String result = "";
        try
        {
            result = meiAcceptor.getDeviceSerialNumber();
        }
        catch (AcceptorException e){}
        return result;
    }

    @Override
    public int getDeviceState()
    {
        // Delegates to mei_status, so -1 means not connected and triggers a reconnection attempt.
        return mei_status();
    }

    @Override
    public int getLastError()
    {
        return lastError;
    }

    @Override
    public boolean isReady()
    {
        // Ready means any non-negative summary status, so only the disconnected value -1 counts as
        // not ready.
        return mei_status() >= 0;
    }

    @Override
    public boolean is_connected()
    {
        return meiAcceptor.getConnected();
    }

    @Override
    public void notifyStatusChange()
    {
        if(notifier != null)
        {
            // The state is read again here, not taken from currentStatus, so a notification can
            // carry a value newer than the one just signalled.
            int state = getDeviceState();
            notifier.sendNotification(getDeviceName(), lastError, state);
        }
    }

    @Override
    public boolean is_cashBoxAttached()
    {
        // Queried even while disconnected, unlike is_cashBoxFull, so the result then depends on
        // what the library reports for a closed port.
        return meiAcceptor.getCashBoxAttached();
    }

    @Override
    public boolean is_cashBoxFull()
    {
        // A disconnected device is reported as not full without asking the library.
        if(meiAcceptor.getConnected())
            return meiAcceptor.getCashBoxFull();
        return false;
    }

    @Override
    public boolean is_cashBoxFailed()
    {
        // Reads the failure flag straight from the library, not from the event history kept in
        // lastError.
        return meiAcceptor.getDeviceFailure();
    }

    @Override
    public boolean is_cashBoxJammed()
    {
        // Reads the jam flag straight from the library, regardless of connection state.
        return meiAcceptor.getDeviceJammed();
    }

    @Override
    public String device_state()
    {
        // Returns the library State enum name as plain text.
        return meiAcceptor.getDeviceState().name();
    }

    @Override
    public void clear_cashbox_total()
    {
        try
        {
            // Asks the device to reset its cash box total. Failures are ignored.
            meiAcceptor.clearCashBoxTotal();
        }
        catch (AcceptorException e){}
    }

    @Override
    public String getDeviceName()
    {
        // Fixed name, used as the source name of every notification.
        return "Accettatore MEI";
    }

    @Override
    public boolean is_accepting()
    {
        // Only the Accepting state counts as accepting. Every other state, including escrow or
        // stacking states, gives false.
        State state = meiAcceptor.getDeviceState();
        
        if(state == State.Accepting)
            return true;
        
        return false;
    }

    @Override
    public String last_error_description()
    {
        // Empty after construction and after any clearing event.
        return extendedInfo;
    }

    /**
     * Builds the same Italian text as the failure branch from the current BNF state and last
     * error. If either read throws, the exception is logged and the text built so far is returned.
     */
    @Override
    public String bnf_error_description()
    {
        String bnf_stato = "";
        try 
        {
            BNFStatus stato = meiAcceptor.GetBNFStatus();

            if(stato == BNFStatus.Error)
                bnf_stato = "Errore ";
            else if(stato == BNFStatus.NotAttached)
                bnf_stato = "Non collegato";
            else if(stato == BNFStatus.OK)
                bnf_stato = "OK";

            // Impostazione dello stato dettagliato del BNF
            BNFErrorStatus status = meiAcceptor.GetLastBNFError();
            if(status == BNFErrorStatus.CartridgeRemoved)
                bnf_stato = bnf_stato.concat(" Cartidge rimossa o non correttamente posizionata");
            else if(status == BNFErrorStatus.CoveredStubOut)
                bnf_stato = bnf_stato.concat(" Inceppamento profondo");
            else if(status == BNFErrorStatus.MotorStall)
                bnf_stato = bnf_stato.concat(" Motore in stallo");
            else if(status == BNFErrorStatus.StubOut)
                bnf_stato = bnf_stato.concat(" Inceppamento superficiale");
            else if(status == BNFErrorStatus.TooManyRejects)
                bnf_stato = bnf_stato.concat(" Banconota rifiutata troppe volte");
        } 
        catch (AcceptorException ex) 
        {
            Logger.getLogger(MeiAcceptorManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bnf_stato;
    }

    /**
     * Audit getters share one pattern: 0 when the device lacks audit capability, a lazy
     * refresh_audit when the cache is empty, then a read from the cached object. If refresh_audit
     * declines because the device is not idling, the null dereference throws and the catch returns
     * 0. A filled cache is never refreshed by the getters themselves.
     */
    @Override
    public int cap_audit_last100()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            // Served from whatever snapshot is cached, which can be older than the device's
            // current counters.
            return auditQP.getLast100();
            
        } catch(Exception ex)
        {
            return 0;
        }

    }

    /**
     * Reads the same cached auditQP snapshot as the other cap_audit getters, so a refresh by any
     * one of them updates them all.
     */
    @Override
    public int cap_audit_motor_starts()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getMotorStarts();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_stacked()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            // Returns 0, indistinguishable from a real zero count, whenever capability, state or
            // the read fails.
            return auditQP.getDocsStacked();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_escrow()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsEscrow();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_recognition()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsRecognition();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_validated()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            // Same pattern as the getters above, reading the validated count from the cached
            // snapshot.
            return auditQP.getDocsValidated();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_rec_reject()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsRecReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_sec_reject()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsSecReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_orient_reject()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsOrientReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_disable_reject()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            // The library getter name differs from this method's name but reads the same cached
            // snapshot.
            return auditQP.getDocsDisabledReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_ff_reject()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsFFReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_while_disabled()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsWhileDisabled();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int cap_audit_docs_host_reject()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditQP == null)
                refresh_audit();
            
            return auditQP.getDocsHostReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * Performance getters follow the audit pattern but check auditP for null. refresh_audit fills
     * all three snapshots at once, so this call also fills auditQP and auditLT.
     */
    @Override
    public int performance_audit_cc0_rejects()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();
                       
            return auditP.getCC0Rejects();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_cc1_rejects()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();
            
            
            return auditP.getCC1Rejects();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_jams()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            // Any failure, including a null auditP when the device was not idling, turns into 0.
            return auditP.getJams();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_jam_recovery()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            return auditP.getJamRecovery();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_jam_rejects()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            
            return auditP.getJamReject();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_jam_stacker()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();
            
            return auditP.getJamStacker();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_jam_no_recovery()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            
            // Served from the cached performance snapshot like the other jam counters.
            return auditP.getJamNotRecovery();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_out_service()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            return auditP.getOutOfService();

            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_out_order()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();
    
            
            return auditP.getOutOfOrder();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_operating_hours()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();
        
            // Same pattern, reading operating hours from the performance snapshot, not from
            // auditLT.
            return auditP.getOperatingHours();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_doc_too_long()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            return auditP.getDocTooLong();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_doc_tease()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            return auditP.getDocTease();

         } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_failed_escrow_pos()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            // The library getter name differs from this method's name. The value still comes from
            // the cached performance snapshot.
            return auditP.getFailedReachEscrow();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_calibrations()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();
            
            return auditP.getCalibrations();

        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_resets()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;

            if(auditP == null)
                refresh_audit();

            return auditP.getResets();


        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_downloads()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            // Counts come only from the snapshot taken at the last successful refresh, so a
            // download done since then is not included until refresh_audit runs again.
            return auditP.getDownloads();

        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_cassette_full()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            return auditP.getCassetteFull();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int performance_audit_cassette_removed()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditP == null)
                refresh_audit();

            return auditP.getCassetteRemoved();
            
        } catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * Lifetime getters check auditLT for null but otherwise follow the same capability check, lazy
     * refresh and 0-on-failure pattern as the audit getters.
     */
    @Override
    public int lifetime_audit_data_map()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditLT == null)
                refresh_audit();

            return auditLT.getDataMap();

         } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int lifetime_audit_operating_hours()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditLT == null)
                refresh_audit();

            // Lifetime operating hours, kept apart from the performance snapshot's operating-hours
            // value read above.
            return auditLT.getOpHours();
             
         } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int lifetime_audit_motor_starts()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditLT == null)
                refresh_audit();

            return auditLT.getMotStart();

        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int lifetime_audit_escrow()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditLT == null)
                refresh_audit();

            return auditLT.getEscrow();
   
        } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int lifetime_audit_recognized()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditLT == null)
                refresh_audit();

            return auditLT.getRecognized();
  
         } catch(Exception ex)
        {
            return 0;
        }
    }

    @Override
    public int lifetime_audit_validated()
    {
        try
        {
            if(!meiAcceptor.getCapAudit())
                return 0;
            
            if(auditLT == null)
                refresh_audit();

            // Last of the lifetime counters. The shared catch turns a null snapshot or a library
            // error into 0.
            return auditLT.getValidated();
             
        } catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * Returns "Not supported" both when the capability is missing and when the read throws, so
     * callers cannot tell the two cases apart.
     */
    @Override
    public String device_type()
    {
        try
        {
            if(!meiAcceptor.getCapDeviceType())
                return "Not supported";
            
            return meiAcceptor.getDeviceType();
            
        } catch(AcceptorException ex)
        {
            return "Not supported";
        }
    }

    @Override
    public String device_application()
    {
        try
        {
            // Same capability guard as device_type, for the application part number.
            if(!meiAcceptor.getCapApplicationPN())
                return "Not supported";
            
            return meiAcceptor.getApplicationPN();
        } catch(AcceptorException ex)
        {
            return "Not supported";
        }
    }

    @Override
    public String device_billset() 
    {
        try
        {
            // Same capability guard, for the variant part number reported as the bill set.
            if(!meiAcceptor.getCapVariantPN())
                return "Not supported";
            
            return meiAcceptor.getVariantPN();
        } catch(AcceptorException ex)
        {
            return "Not supported";
        }
    }

    @Override
    public int device_resets()
    {
        try
        {
            // The library value is narrowed to int by the cast. A read error gives 0.
            return (int) meiAcceptor.getDeviceResets();
        } catch(AcceptorException ex)
        {
            return 0;
        }
    }

    @Override
    public int device_model()
    {
        // Unlike the other device getters, no capability check or catch surrounds this read.
        return (int) meiAcceptor.getDeviceModel();
    }

    /**
     * Returns false only when the device is not idling, leaving the caches untouched. It returns
     * true when idle without audit capability (nothing fetched) and also when any read throws. A
     * failure partway through leaves the snapshots read so far new and the rest as before.
     */
    @Override
    public boolean refresh_audit()
    {
        try
        {
            State  accState = meiAcceptor.getDeviceState();
            
            if(accState != State.Idling)
                return false;
            
            if(meiAcceptor.getCapAudit())
            {
                auditQP = meiAcceptor.GetAuditQP();
                
                auditLT = meiAcceptor.GetAuditLifeTimeTotals();
                
                auditP = meiAcceptor.GetAuditPerformance();  
            }
            
            return true;
            
        } 
        catch(Exception ex)
        {
            return true;
        }
    }

    public boolean isRemote()
    {
        // Always throws and carries no @Override, so it must not be called on this class.
        throw new UnsupportedOperationException("Not supported yet."); 
    }
    
    @Override
    public void setNotifier(Notifier notifier)
    {
        // Until this is set, status changes still go out on D-Bus but no notification is produced.
        this.notifier = notifier;
    }

    /**
     * Meant to be called periodically. The BNF poll runs before the reconnection attempt, and both
     * are skipped during a firmware download.
     */
    @Override
    public void check()
    {
        // Se l'accettatore non è impegnato (es. download del firmware)
        // effettua il controllo su:
        // - stato bnf
        // - connessione
        if(!isDownloading)
        {
            checkBnf();
            mei_connect(port);
        }
    }

    /**
     * Maps the feeder state to a code: 0 for OK, 134 for not attached, 135 for error, and 136 to
     * 140 for error plus a known detail. Unknown states give 0. A new code is reported only after
     * two straight readings differ from the reported one. Example: reported 0, then 136 then 137
     * brings the count to 2 and reports 137.
     */
    private void checkBnf()
    {
        // Se l'oggetto Acceptor mi comunica che è connesso ed ho
        // il cassetto bancnote read allora faccio una lettura dello stato di riferimento
        // del medesimo
        if(meiAcceptor.getConnected() && has_bnf)
        {
            int bnf_status = 0;
            try
            {
                BNFStatus bnfState = meiAcceptor.GetBNFStatus();

                // bnf_status starts at 0, so an Unknown state or a null reply is treated the same
                // as OK.
                if(bnfState == BNFStatus.Error)
                    bnf_status = 135; // Errore
                else if(bnfState == BNFStatus.NotAttached)
                    bnf_status = 134; // Non collegato
                else if(bnfState == BNFStatus.OK)
                    bnf_status = 0;  // OK

                // Se lo stato è errore va' approfondita e sommata l'errore
                if(bnf_status == 135)
                {
                    // The detail is read only for the Error state. Example: Error with MotorStall
                    // gives 135 + 3 = 138. An unlisted detail leaves plain 135.
                    BNFErrorStatus bnfError = meiAcceptor.GetLastBNFError();
                    if(bnfError == BNFErrorStatus.CartridgeRemoved)
                        bnf_status += 1; // Cartridge rimossa o non correttamente posizionata
                    else if(bnfError == BNFErrorStatus.CoveredStubOut)
                        bnf_status += 2; // Inceppamento profondo
                    else if(bnfError == BNFErrorStatus.MotorStall)
                        bnf_status += 3; // Motore in stallo: errore meccanico o inceppamento grave
                    else if(bnfError == BNFErrorStatus.StubOut)
                        bnf_status += 4; // Inceppamento superficiale
                    else if(bnfError == BNFErrorStatus.TooManyRejects)
                        bnf_status += 5; // Banconota rifiutata troppe volte
                }

                // Se l'errore è cambiato lo segnalo
                // applicando il criterio di vecchiaia di due letture
                if(bnf_status != current_bnf_error)
                {
                    // Any reading equal to the reported code resets the counter in the else branch
                    // below, so only consecutive differing readings count.
                    bnf_count++;
                    
                    // The counter starts again once a code is reported, so the next change is
                    // debounced the same way.
                    if(bnf_count == 2)
                    {
                        //valuto se l'errore è zero   
                        if(bnf_status == 0)
                        {
                            // Se ho degli errori da cancellare li invio sul dBus
                            if(!old_bnf_errors.isEmpty())
                            {
                                // A return to 0 sends one cleared signal for every code in the
                                // list. With an empty list nothing is sent, but current_bnf_error
                                // still becomes 0.
                                for (int i = 0; i < old_bnf_errors.size(); i++)
                                {
                                    bnfErrorSignal sig = new bnfErrorSignal(DBusPath,
                                                                            false,
                                                                            String.valueOf(old_bnf_errors.get(i)),
                                                                            "");
                                    dBus.sendSignal(sig);
                                }
                            }
                        }
                        else
                        {
                            // Controllo che l'elemento non sia già presente nella lista degli errori
                            // Se non è presente lo aggiungo.
                            if(!old_bnf_errors.contains(bnf_status))
                                old_bnf_errors.add(bnf_status);

                            // Invio l'errore sul BUS
                            bnfErrorSignal sig = new bnfErrorSignal(DBusPath,
                                                                    true,
                                                                    String.valueOf(bnf_status),
                                                                    "");
                            // The active error is sent with its numeric code as text and an empty
                            // description.
                            dBus.sendSignal(sig);
                        }
                        
                        // Aggiorno l'errore corrente
                        current_bnf_error = bnf_status;
                        // Recording the reported code and resetting the counter happens only once
                        // the second differing reading is reached. An exception from the library
                        // leaves both unchanged, because the catch below swallows it.
                        bnf_count = 0;
                    }
                }
                else
                    bnf_count=0;
            }
            catch(Exception ex){}

        }
    }
}
