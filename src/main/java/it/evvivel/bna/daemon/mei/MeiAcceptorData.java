/*
 * Converts the state reported by an EBDS Acceptor into integer codes. getBNFCurrentStatus and
 * getMeiCurrentStatus query the acceptor on every call, reduce its enum to a coarse code and cache
 * that code in a field. getMeiOriginalStatus gives each State its own code, and
 * getMeiExtendedStatus returns the raw State.
 */
package it.evvivel.bna.daemon.mei;

import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.BNFStatus;
import com.meiglobal.ebds.api.pub.State;

/**
 * Classe contenente le informazioni necessarie a descrivere lo stato del BNA.
 */
public class MeiAcceptorData {
	
	// Stato attuale del BNF
	private int BNFCurrentStatus;
	// Stato attuale del dispositivo MEI
	private int MeiCurrentStatus;
	//Stato esteso
	private String extendedInfo;
	// Oggetto acceptor
	private Acceptor acceptor;
	private int lastStatus = -1;
	
	public MeiAcceptorData(Acceptor pAcceptor)
	{
		acceptor = pAcceptor;
		// -1 means no status has been read yet; the getters overwrite it.
		BNFCurrentStatus = -1;
		MeiCurrentStatus = -1;
	}
	public int getBNFCurrentStatus() throws AcceptorException
	{
		// -11 survives only if the BNF status matches none of the four cases. Every non-OK case
		// maps to 1, so callers cannot tell NotAttached from Error or Unknown.
		int localStatus = -11;
		// If GetBNFStatus throws AcceptorException, the exception reaches the caller and the
		// cached field keeps its previous value.
		BNFStatus localState = acceptor.GetBNFStatus();
		
		switch(localState)
		{
			case OK:
				localStatus = 0;
				break;
			case NotAttached:
				localStatus = 1;
				break;
			case Error:
				localStatus = 1;
				break;
			case Unknown:
				localStatus = 1;
				break;
		}
			BNFCurrentStatus = localStatus;
		
		return BNFCurrentStatus;
	}
	
	public int getMeiCurrentStatus()
	{
		State localState = acceptor.getDeviceState();
		// Resulting codes: -1 disconnected, 2 connecting or calibrating, 0 any normal
		// bill-handling state, 3 Failed, Jammed or Stalled, 4 any download state. The value stays
		// -11 if the state matches no listed case.
		int localStatus = -11;
		
		switch(localState)
		{
			case Disconnected:
				localStatus = -1;
				break;
			case Connecting:
				localStatus = 2;
				break;
			case Idling:
				localStatus = 0;
				break;
			case Accepting:
				localStatus = 0;
				break;
			case Escrow:
				localStatus = 0;
				break;
			case Rejected:
				localStatus = 0;
				break;
			case Stacked:
				localStatus = 0;
				break;
			case CalibrateStart:
				localStatus = 2;
				break;
			case Calibrating:
				localStatus = 2;
				break;
			case DownloadStart:
				localStatus = 4;
				break;
			case DownloadRestart:
				localStatus = 4;
				break;
			case Downloading:
				localStatus = 4;
				break;
			case Failed:
				localStatus = 3;
				break;
			case Jammed:
				localStatus = 3;
				break;
			case Stalled:
				localStatus = 3;
				break;
			case Stacking:
				localStatus = 0;
				break;
			case Returning:
				localStatus = 0;
				break;
			case Returned:
				localStatus = 0;
				break;
			case PupEscrow:
				localStatus = 0;
				break;
		}
		
		MeiCurrentStatus = localStatus;
		return MeiCurrentStatus;
	}
	
	public State getMeiExtendedStatus()
	{
		return acceptor.getDeviceState();
	}
	
	/**
	 * Ritorna il codice numerico dello stato originale del dispositivo.
	 */
	public int getMeiOriginalStatus()
	{
		State localState = acceptor.getDeviceState();
		
		// Stays -1 only for a state outside the cases; each listed State gets a distinct code from
		// 0 to 18, e.g. Jammed gives 17 and Stalled 18. Unlike getMeiCurrentStatus, the result is
		// not cached.
		int retState = -1;
		
		switch(localState)
		{
			case Disconnected:
				retState = 0;
				break;
			case Idling:
				retState = 1;
				break;
			case Accepting:
				retState = 3;
				break;
			case Connecting:
				retState = 2;
				break;
			case Jammed:
				retState = 17;
				break;
			case CalibrateStart:
				retState = 4;
				break;
			case Calibrating:
				retState = 5;
				break;
			case DownloadStart:
				retState = 6;
				break;
			case DownloadRestart:
				retState = 7;
				break;
			case Downloading:
				retState = 8;
				break;
			case Escrow:
				retState = 9;
				break;
			case PupEscrow:
				retState = 10;
				break;
			case Rejected:
				retState = 11;
				break;
			case Returned:
				retState = 12;
				break;
			case Returning:
				retState = 13;
				break;
			case Stacked:
				retState = 14;
				break;
			case Stacking:
				retState = 15;
				break;
			case Failed:
				retState = 16;
				break;
			case Stalled:
				retState = 18;
				break;				
		}
		
		return retState;
	}
}
