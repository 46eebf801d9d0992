package it.evvivel.bna.daemon.mei;

import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.BNFStatus;

import it.evvivel.bna.daemon.Notifier;
import it.evvivel.bna.devices.BnaDevice;
import it.evvivel.bna.devices.DeviceManager;

/**
 * DeviceManager for the BNF unit of the MEI acceptor.
 */
public class MeiBnfManager implements DeviceManager {

	private Acceptor acceptor = null;
	private String extendedInfo = "";
	/**
	 * Reset on each getDeviceState call, so it describes only the most recent reading.
	 */
	public int lastError = 0;
    public BnaDevice device;
	
	public MeiBnfManager(Acceptor meiAcceptor)
	{
		acceptor = meiAcceptor;
	}
	
    /**
     * Torna un codice indicante lo stato del dispositivo.
     * 
     * @return Lo stato del dispositivo.
     */
	@Override
	public int getDeviceState() {
		// Clearing here means an OK status leaves no old error code behind.
		lastError = 0;
		int BNFCurrentStatus = 0;
		
        try {
			BNFStatus status = acceptor.GetBNFStatus();

			switch (status) {
			case OK:
				BNFCurrentStatus = 0;
				break;
			case NotAttached:
				BNFCurrentStatus = 1;
				lastError = 10131;
				break;
			case Error:
				BNFCurrentStatus = 2;
				lastError = 10132;
				break;
			case Unknown:
				// Unknown maps to -1, which also makes isReady false.
				BNFCurrentStatus = -1;
				lastError = 10130;
				break;				
			}
		} catch (AcceptorException ex) {
			// In caso di errore di lettura lo stato resta OK
		}

		// If reading throws, the result stays 0 and lastError stays 0, so the unit counts as
		// ready.
		return BNFCurrentStatus;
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
		// Every call queries the acceptor again and updates lastError.
		return getDeviceState() == 0;
	}

    /**
     * Notifica al dispositivo BNA lo stato del modulo.
     */
	@Override
	public void notifyStatusChange() {
        // device must be set before this is called.
        device.deviceStatusChanged(getDeviceState());
    }

    /**
     * Torna il nome del modulo.
     * 
     * @return Il nome del modulo.
     */
	@Override
	public String getDeviceName() {
		return "BNF MEI";
	}

    /**
     * This manager does not use a notifier.
     */
    @Override
    public void setNotifier(Notifier notifier)
    {
    }
}
