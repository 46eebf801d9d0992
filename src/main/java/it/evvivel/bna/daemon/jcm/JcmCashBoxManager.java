package it.evvivel.bna.daemon.jcm;

import it.evvivel.bna.daemon.Notifier;
import it.evvivel.bna.devices.DeviceManager;

/***********************************************************************************/
/** 																				*/
/** Handler per la gestione della cassa dell'accettore								*/
/** 																				*/
/***********************************************************************************/

public class JcmCashBoxManager implements AcceptorEventListener, DeviceManager 
{
	/* Handler per la comunicazione con l'accettore */
	private final JcmAcceptor acceptor;
	
	/* Verso il collegamento della cassa */
	private int CashBoxConnected = -1;
	
	/* Verso lo stato di riempimento della cassa */
	private int CashBoxFull = -1;
	
	/* Ritorna l'ultimo errore rilevato; 0 = OK */
	public int lastError = 0;
	
    /* Current device state */
    private int currentStatus = -1;
    
    /* Old device state */
    private int oldStatus = -1;
    
    /* Notifica dei cambi di stato sul DBus */
    private Notifier notifier;
	
	/***********************************************************************************/
	/** 																				*/
	/** Costruttore																    */
	/** @param jcm_acceptor Indirizzamento del dispositivo							*/
	/** 																				*/
	/***********************************************************************************/
	public JcmCashBoxManager(JcmAcceptor jcm_acceptor)
	{
		/* Inizializzo l'acceptor e lo associo a se stesso come listener */
		this.acceptor = jcm_acceptor;
		// Registering in the constructor publishes this before construction has finished, so
		// events may arrive from the polling thread immediately.
		acceptor.addAcceptorListener(this);
	}

	/***********************************************************************************/
	/** 																				*/
	/** Ritorna il totale in cassa													    */
	/** Nel caso dell'accettore JCM non c'è la possibilità tramite comandi di 			*/
	/** controllo del monte inserito													*/
	/**																					*/
	/**	@return Sempre 0 perchè la funzione non è supportata							*/
	/** 																				*/
	/***********************************************************************************/
	public long getCashBoxTotal()
	{
		/* Nel caso JCM non ritorno nulla */
		
		return 0;
	}
	
	/***********************************************************************************/
	/** 																				*/
	/** Ritorna lo stato del dispositivo; possibili stati di errore sono:				*/
	/**	  1 -> Cassa scollegata														    */
	/**   2 -> Cassa piena														    	*/
	/**	  3 -> Cassa inceppata														*/
	/**																					*/
	/**	@return 0 se tutto OK, altrimenti lo stato di errore							*/
	/** 																				*/
	/***********************************************************************************/
	public int getDeviceState()
	{
		// The checks run in order and each one sends its own status request, so one call costs up
		// to three round trips of at least 50 ms each. Only the first error found is reported,
		// with attached checked before full and full before jammed.
		int result = 0;
		
		/* Stato di cassa scollegata */
		if(!acceptor.cashboxAttached())
		{
			result = 1;
			// lastError is only ever set here and is never reset to 0 when the state is OK again.
			lastError = 10007;
		}
		/* Stato di cassa piena */
		else if(acceptor.cashboxFull())
		{
			result = 2;
			lastError = 10008;
		}
		/* Stato di cassa inceppata */
		else if(acceptor.cashboxJammed())
		{
			result = 3;
			lastError = 10009;
		}
		
		return result;
	}
	
	/***********************************************************************************/
	/** 																				*/
	/** Ritorna l'ultimo errore rilevato sulla cassa								    */
	/**																					*/
	/**	@return Errore individuato nella cassa o 0 in caso di tutto ok					*/
	/** 																				*/
	/***********************************************************************************/
	public int getLastError()
	{
		return lastError;
	}
	
	/***********************************************************************************/
	/** 																				*/
	/** Ritorna lo stato del dispositivo; true ok; false esistono errori 				*/
	/**																					*/
	/**	@return true se pronto, false altrimenti									    */
	/** 																				*/
	/***********************************************************************************/
	public boolean isReady()
	{
		boolean ready = false;
		
		/* Se tutti gli stati OK */
		if(getDeviceState() == 0) ready = true;
		
		return ready;
	}

	@Override
	public void acceptorEventOccurred(AcceptorEvent evt) 
	{
		switch(evt.getCommand())
		{
		    case CommunicationDefinitions.ENABLE:
		    case CommunicationDefinitions.DISABLE:
		    case CommunicationDefinitions.STACKER_FULL:
		    case CommunicationDefinitions.STACKER_OPEN:
		    case CommunicationDefinitions.JAM_IN_STACKER:
		    case CommunicationDefinitions.STACKER_ATTACHED:
		        // Only a change between the listed codes is recorded; repeated events with the
		        // same code are ignored. 0x11 and 0x1A bring the status back to OK, so a fault
		        // that comes back is recorded again.
		        if(currentStatus != evt.getCommand())
		        {
		            /* Update old status */
		            oldStatus = currentStatus;
		            currentStatus = evt.getCommand();
		            /* Notify the changes */
		            notifyStatusChange();
		        }
		        break;
		    default:
		        break;
		}
	}

    @Override
    public String getDeviceName()
    {
        return "Cassetto JCM";
    }

    @Override
    public void notifyStatusChange()
    {
        /* Il notifier arriva dopo la registrazione come listener */
        if(notifier != null)
        {
            int state = getDeviceState();
            notifier.sendNotification(getDeviceName(), lastError, state);
        }
    }

	@Override
	public void setNotifier(Notifier notifier)
	{
		this.notifier = notifier;
	}
}
