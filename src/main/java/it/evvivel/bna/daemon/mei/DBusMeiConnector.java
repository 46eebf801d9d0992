package it.evvivel.bna.daemon.mei;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * D-Bus interface exported by the daemon; method names are the remote member names, so renaming
 * one changes the bus API seen by clients.
 */
public interface DBusMeiConnector extends DBusInterface {

	/**
	 * Apre la connessione al dispositivo.
	 */
	public void mei_connect(String port);
	
	/**
	 * Chiude la connessione al dispositivo.
	 */
	public void mei_disconnect();

	/**
	 * Manda il dispositivo in stacking.
	 */
	public void mei_stack();
	
	/**
	 * Manda il dispositivo in return.
	 */
	public void mei_return();
	
	/**
	* Abilita o disabilita l'accettazione automatica delle banconote.
	*/
	public void mei_accept_notes(boolean enable);
	
	/**
	 * Richiede l'invio del segnale con i dati del dispositivo.
	 */
	public void getData();
	
	/**
	 * Ritorna un intero indicante lo stato del dispositivo.
	 */
	public int mei_status();
	
	/**
	 * Ritorna un intero indicante lo stato del dispositivo BNF.
	 */
	public int mei_bnf_status();
	
	/**
	 * Ritorna il numero di serie del dispositivo.
	 */
	public String mei_device_serial_number();
	
	/**
	 * Ritorna true se il dispositivo è connesso e funzionante; 
	 * altrimenti ritorna false.
	 */
	public boolean is_connected();
	
	/**
	 * Ritorna true se la cassetta è connessa e funzionante; 
	 * altrimenti ritorna false.
	 */
	public boolean is_cashBoxAttached();
	
	/**
	 * Resetta il dispositivo.
	 */
	public void mei_reset();
	
	/**
	 * Aggiorna il firmware del dispositivo.
	 */
	public void mei_flash(String firmwareFileName);
	
	/**
	 * Imposta un nuovo tempo di attesa per l'accettazione.
	 */
	public void set_mei_timeout(int timeoutSegs);
	
	/**
	 * Ritorna true se la cassetta è piena; altrimenti ritorna false.
	 */
	public boolean is_cashBoxFull();
	
	/**
	 * Ritorna true se la cassetta è inceppata;
	 */
	public boolean is_cashBoxJammed();
	
	/**
	 * Ritorna true se il dispositivo di impilamento ha problemi;
	 * altrimenti ritorna false.
	 */
	public boolean is_cashBoxFailed();
	
	/**
	 * Ritorna lo stato del dispositivo in formato testuale.
	 */
	public String device_state();
	
	/**
	 * Azzera i contatori vari per cass. piena.
	 */
	public void clear_cashbox_total();

        /**
         * Ritorna lo stato di pulizia del cassetto.
         */
        public boolean is_dirty();

	/**
	 * Ritorna true se il device è abilitato; altrimenti
	 * ritorna false.
	 */
	public boolean is_accepting();

	/**
	 * Ritorna l'ultimo errore occorso in formato testuale.
	 */
	public String last_error_description();

	/**
	 * Ritorna l'ultimo errore occorso sul BNF in formato testuale.
	 */
	public String bnf_error_description();
	
	/**
	 * Aggiorna i dati degli audit.
	 */
	public boolean refresh_audit();
	
	/**
	 * Audit getters return the values of the last refresh_audit call, so call that first to get
	 * current counts.
	 */
	public int cap_audit_last100();
	public int cap_audit_motor_starts();
	public int cap_audit_docs_stacked();
	public int cap_audit_docs_escrow();
	public int cap_audit_docs_recognition();
	public int cap_audit_docs_validated();
	public int cap_audit_docs_rec_reject();
	public int cap_audit_docs_sec_reject();
	public int cap_audit_docs_orient_reject();
	public int cap_audit_docs_disable_reject();
	public int cap_audit_docs_ff_reject();
	public int cap_audit_docs_while_disabled();
	public int cap_audit_docs_host_reject();
	public int performance_audit_cc0_rejects();
	public int performance_audit_cc1_rejects();
	public int performance_audit_jams();
	public int performance_audit_jam_recovery();
	public int performance_audit_jam_rejects();
	public int performance_audit_jam_stacker();
	public int performance_audit_jam_no_recovery();
	public int performance_audit_out_service();
	public int performance_audit_out_order();
	public int performance_audit_operating_hours();
	public int performance_audit_doc_too_long();
	public int performance_audit_doc_tease();
	public int performance_audit_failed_escrow_pos();
	public int performance_audit_calibrations();
	public int performance_audit_resets();
	public int performance_audit_downloads();
	public int performance_audit_cassette_full();
	public int performance_audit_cassette_removed();
	public int lifetime_audit_data_map();
	public int lifetime_audit_operating_hours();
	public int lifetime_audit_motor_starts();
	public int lifetime_audit_escrow();
	public int lifetime_audit_recognized();
	public int lifetime_audit_validated();
	
	/**
	 * Identification data of the connected device, as returned by the acceptor.
	 */
	public String device_type();
	public String device_application();
	public String device_billset();
	public int device_resets();
	public int device_model();
	
	/**
	 * Definizione del segnale per la notifica di connessione.
	 */
	public class connectedSignal extends DBusSignal {
		/**
		 * Each signal's fields must match the constructor arguments passed to super in the same
		 * order, because they form the signal body sent on the bus.
		 */
		public final boolean connected;
		/**
		 * The first argument is the object path the signal is emitted from, despite the parameter
		 * name.
		 */
		public connectedSignal(String interfaceName, boolean connected) throws DBusException {
			super(interfaceName, connected);
			this.connected = connected;
		}
	}
	
	/**
	 * Definizione del segnale per la notifica di cassetta collegata.
	 */
	public class cashBoxAttachedSignal extends DBusSignal {
	 	/**
	 	 * True when the cash box has been attached, false when it has been removed.
	 	 */
	 	public final boolean attached;
		public cashBoxAttachedSignal(String interfaceName, boolean attached) throws DBusException {
			super(interfaceName, attached);
			this.attached = attached;
		}
	}
	
	/**
	 * Definizione del segnale per la notifica di cassetta inceppata.
	 */
	public class cashboxJammedSignal extends DBusSignal {
	 	/**
	 	 * descr carries the text description of the jam and bnfStatus the state of the BNF at the
	 	 * same moment.
	 	 */
	 	public final boolean jammed;
		public final String descr;
		public final String bnfStatus;
		
		public cashboxJammedSignal(String interfaceName, boolean jammed, String descr, String bnfStatus) throws DBusException {
			super(interfaceName, jammed, descr, bnfStatus);
			this.jammed = jammed;
			this.descr = descr;
			this.bnfStatus = bnfStatus;
		}
	}
	
	/**
	 * Definizione del segnale per la notifica di cassetta guasta.
	 */
	public class cashboxFailedSignal extends DBusSignal {
	 	public final boolean failed;
		public final String descr;
		public final String bnfStatus;
		
		public cashboxFailedSignal(String interfaceName, boolean failed, String descr, String bnfStatus) throws DBusException {
			super(interfaceName, failed, descr, bnfStatus);
			this.failed = failed;
			this.descr = descr;
			this.bnfStatus = bnfStatus;
		}
	}

	/**
	 * Definizione del segnale per la notifica di cassetta bloccata.
	 */
	public class cashboxStalledSignal extends DBusSignal {
	 	public final boolean stalled;
		public final String descr;
		public final String bnfStatus;
		
		public cashboxStalledSignal(String interfaceName, boolean stalled, String descr, String bnfStatus) throws DBusException {
			super(interfaceName, stalled, descr, bnfStatus);
			this.stalled = stalled;
			this.descr = descr;
			this.bnfStatus = bnfStatus;
		}
	}
	
	/**
	 * Definizione del segnale per la notifica di cassetta piena.
	 */
	public class cashboxFullSignal extends DBusSignal {
	 	public final boolean full;
		public cashboxFullSignal(String interfaceName, boolean full) throws DBusException {
			super(interfaceName, full);
			this.full = full;
		}
	}
	
	/**
	 * Definizione del segnale per la notifica di cambiamento dello stato
	 */
	public class statusChangedSignal extends DBusSignal {
		/**
		 * acceptorState is the summary code from MeiAcceptorData.getMeiCurrentStatus,
		 * originalState the detailed code from getMeiOriginalStatus.
		 */
		public final int acceptorState;
		public final int originalState;

		public statusChangedSignal(String interfaceName, int acceptorState, int originalState) throws DBusException {
			super(interfaceName, acceptorState, originalState);
			this.acceptorState = acceptorState;
			this.originalState = originalState;
		}
	}

	/**
	 * Definizione del segnale per la notifica di inizio download software
	 */
	public class downloadStartSignal extends DBusSignal {
		/**
		 * Total packet count of the firmware image, so receivers can compute progress from the
		 * later packetNumber values.
		 */
		public final int totalPackets;

		public downloadStartSignal(String interfaceName, int totalPackets) throws DBusException {
			super(interfaceName, totalPackets);
			this.totalPackets = totalPackets;
		}
	}

	/**
	 * Definizione del segnale per la notifica dell'avanzamento del download software
	 */
	public class downloadProgressSignal extends DBusSignal {
		/**
		 * Number of the packet just sent, counted against totalPackets from downloadStartSignal.
		 */
		public final int packetNumber;

		public downloadProgressSignal(String interfaceName, int packetNumber) throws DBusException {
			super(interfaceName, packetNumber);
			this.packetNumber = packetNumber;
		}
	}

	/**
	 * Definizione del segnale per la notifica della fine del download software
	 */
	public class downloadFinishSignal extends DBusSignal {
		/**
		 * Sent once at the end of the firmware download, whatever its outcome.
		 */
		public final boolean success;

		public downloadFinishSignal(String interfaceName, boolean success) throws DBusException {
			super(interfaceName, success);
			this.success = success;
		}
	}

	/**
	 * Definizione del segnale per la notifica di restart del download software
	 */
	public class downloadRestartSignal extends DBusSignal {
		public downloadRestartSignal(String interfaceName) throws DBusException {
			super(interfaceName);
		}
	}
	
	/**
	 * Definizione del segnale per la notifica di accensione completata
	 */
	public class powerupCompleteSignal extends DBusSignal {
		public powerupCompleteSignal(String interfaceName) throws DBusException {
			super(interfaceName);
		}
	}

	/**
	 * Definizione del segnale per la notifica impilamento note
	 */
	public class stackedSignal extends DBusSignal {
		/**
		 * Value of the note that was stacked.
		 */
		public final Double value;

		public stackedSignal(String interfaceName, Double value) throws DBusException {
			super(interfaceName, value);
			this.value = value;
		}
	}
	
	/**
	 * Definizione del segnale per la notifica salita in Escrow
	 */
	public class escrowSignal extends DBusSignal {
		/**
		 * Identity of the note held in escrow: country, value and the type, series, compatibility
		 * and version codes.
		 */
		public final String country;
		public final Double value;
		public final Byte noteType;
		public final Byte series;
		public final Byte compatibility;
		public final Byte Version;
		
		public escrowSignal(String interfaceName, String country, Double value, Byte type, Byte series, Byte compatibility, Byte version) throws DBusException {
			// The body order is country, value, type, series, compatibility, version; receivers
			// unpack it positionally.
			super(interfaceName, country, value, type, series, compatibility, version);
			this.country = country;
			this.value = value;
			this.noteType = type;
			this.series = series;
			this.compatibility = compatibility;
			this.Version = version;
		}
	}

	/*
	 * Segnale che notifica una variazione dell'indice di pulizia del cassetto.
	 */
	public class cashboxCleanlinessSignal extends DBusSignal {
		/**
		 * Text state of the cash box cleanliness index.
		 */
		public final String stato;

		public cashboxCleanlinessSignal(String interfaceName, String stato) throws DBusException {
			super(interfaceName, stato);
			this.stato = stato;
		}
	}

	/**
	 * Definizione del segnale per la notifica di escrow all'accensione
	 */
	public class pupEscrowSignal extends DBusSignal {
		public pupEscrowSignal(String interfaceName) throws DBusException {
			super(interfaceName);
		}
	}

	/**
	 * Signal for a communication error with the device; descr is the error text and bnf the BNF
	 * state.
	 */
	public class communicationErrorSignal extends DBusSignal {
		public final boolean failed;
		public final String descr;
		public final String bnf;

		public communicationErrorSignal(String interfaceName, boolean failed, String descr, String bnf) throws DBusException {
			super(interfaceName, failed, descr, bnf);
			this.failed	= failed;
			this.descr	= descr;
			this.bnf	= bnf;
		}
	}

	/**
	 * Signal for a detected cheat attempt.
	 */
	public class cheatedErrorSignal extends DBusSignal {
		public final boolean cheated;
		public final String descr;
		public final String bnf;

		public cheatedErrorSignal(String interfaceName, boolean cheated, String descr, String bnf) throws DBusException {
			super(interfaceName, cheated, descr, bnf);
			this.cheated	= cheated;
			this.descr	= descr;
			this.bnf	= bnf;
		}
	}
	
	/**
	 * Signal for a jammed stacker.
	 */
	public class stackerJammedErrorSignal extends DBusSignal {
		public final boolean jammed;
		public final String descr;
		public final String bnf;

		public stackerJammedErrorSignal(String interfaceName, boolean jammed, String descr, String bnf) throws DBusException {
			super(interfaceName, jammed, descr, bnf);
			this.jammed	= jammed;
			this.descr	= descr;
			this.bnf	= bnf;
		}
	}

	/**
	 * Signal for an error on the BNF unit; descr and bnf are sent together with the flag.
	 */
	public class bnfErrorSignal extends DBusSignal {
		public final boolean error;
		public final String descr;
		public final String bnf;

		public bnfErrorSignal(String interfaceName, boolean error, String descr, String bnf) throws DBusException {
			super(interfaceName, error, descr, bnf);
			this.error	= error;
			this.descr	= descr;
			this.bnf	= bnf;
		}
	}
}
