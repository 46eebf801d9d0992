package it.evvivel.bna.daemon.mei;

import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.pub.AcceptorException;

import it.evvivel.bna.daemon.Notifier;
import it.evvivel.bna.devices.DeviceManager;

/**
 * DeviceManager for the cash box of the MEI acceptor.
 */
public class MeiCashBoxManager implements DeviceManager {

	private int CashBoxConnected = -1;
	private int CashBoxFull = -1;
	public int lastError = 0;
	private final Acceptor acceptor;
	
	public MeiCashBoxManager(Acceptor meiAcceptor)
	{
		acceptor = meiAcceptor;
	}
	
	/**
	 * Ritorna il valore presente nella cassa.
	 * @return Il valore in cassa.
	 */
	public long getCashBoxTotal()
	{
		// Returns -1 when the device does not report the total, and 0 when reading it throws.
		long returnValue = 0;
		try {
			
			if(acceptor.getCapCashBoxTotal())
			{
				returnValue = acceptor.getCashBoxTotal();
			}
			else
				returnValue = -1;
			
		} catch (AcceptorException e) {
			returnValue = 0;
		}
		return returnValue;
	}

    /**
     * Torna un codice indicante lo stato del dispositivo.
     * 
     * @return Lo stato del dispositivo.
     */
	@Override
	public int getDeviceState() {
		// Checks run in priority order: full, detached, jammed, failed; only the first match sets
		// the result and error code.
		int result = 0;
		
		if(acceptor.getCashBoxFull())
        {
			result = 2;
			lastError = 10008;
        }
        else if(!acceptor.getCashBoxAttached())
        {
            result = 1; 
			// Code 1 means the box is not attached.
			lastError = 10007;
        }
        else if(acceptor.getDeviceJammed())
        {
			result = 3;
			lastError = 10009;
        }
        else if(acceptor.getDeviceFailure())
        {
			result = 4;
			lastError = 10010;
        }
		
		// 0 means no problem was found; lastError is not cleared then, so it keeps the code of the
		// last fault.
		return result;
	}

    /**
     * Ritorna il codice dell'ultimo errore occorso sul dispositivo
     * 
     * @return Il codice dell'ultimo errore
     */
	@Override
	public int getLastError() {
		return lastError;
	}

    /**
     * Controlla se il dispositivo è pronto.
     * 
     * @return Vero se il dispositivo è pronto; altrimenti falso.
     */
	@Override
	public boolean isReady() {
		return getDeviceState() == 0;
	}

	/**
	 * Cash box state changes are not pushed through this manager.
	 */
	@Override
	public void notifyStatusChange() {
	}

    /**
     * Torna il nome del modulo.
     * 
     * @return Il nome del modulo.
     */
	@Override
	public String getDeviceName() {
		return "Cassetto MEI";
	}

    @Override
    public void setNotifier(Notifier notifier)
    {
    }
}
