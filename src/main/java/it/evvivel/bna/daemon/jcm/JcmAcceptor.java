package it.evvivel.bna.daemon.jcm;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/********************************************************************************/
/**																				*/
/** Classe di gestione dell'accettore JCM										*/
/**	La comunicazione è con polling periodico									*/
/**																				*/
/********************************************************************************/

public class JcmAcceptor implements Runnable 
{
	/* Handler per la seriale */
	private static SerialPort serialPort;
	
	/* Invia e riceve comandi */
	private static CommandManager commandManager;

	/* Valore dell'ultima nota inserita; "0" se sconosciuto */
	private String valore;
	
	/* Stato attuale della comunicazione host-accettore */
	public static enum HostReadState {WAIT_SYNC_LENGHT, WAIT_FULL_COMMAND}
	private static volatile HostReadState readState;
	
	/* Stato attuale dell'host */
	public static enum HostState {POLL, HANDLE_COMMAND, HANDLE_RESPONSE, WAIT, ERROR}
	private static volatile HostState hostState;
	
	/* Dati da inviare */
	private static byte[] sendBuffer;
	/* Dati ricevuti */
	private static byte[] receiveBuffer;
	/* Dati ricevuti completi */
	private static volatile byte[] received;
	
	/* Connesso */
	private volatile boolean connected;
	
	/* Ultimo comando ricevuto */
	private byte activeCommand;
	
	/* Upgrade in corso */
	private volatile boolean upgrading;
	
	/* Listeners */
	private List<AcceptorEventListener> _listeners = new ArrayList<>();
	
	/********************************************************************************/
	/**																				*/
	/** Costruttore																	*/
	/**																				*/
	/********************************************************************************/
	public JcmAcceptor(String port)
	{
		/* Istanzio l'acceptor manager */
		commandManager	= new CommandManager();
		readState		= HostReadState.WAIT_SYNC_LENGHT;
		hostState		= HostState.POLL;
		upgrading		= false;
		
		/* Istanzio la porta seriale */
		serialPort = new SerialPort(port);
		connected = false;
		
		/* Stabilisco il valore di default dell'accettore */
		valore = "0";
	}

	/********************************************************************************/
	/**																				*/
	/** Permette di inviare comandi particolari										*/
	/**																				*/
	/** @param command Comando da eseguire												*/
	/**																				*/
	/********************************************************************************/
	public synchronized void executeCommand(byte command)
	{
		// Codes that are not listed leave sendBuffer unchanged, so the previous packet is sent
		// again.
		switch(command)
		{
			case CommunicationDefinitions.RESET:
				sendBuffer = commandManager.Reset();
				break;
			case CommunicationDefinitions.SET_ENABLE:
				sendBuffer = commandManager.SetInhibit((byte)0x00);
				break;
			case CommunicationDefinitions.DISABLE:
				sendBuffer = commandManager.SetInhibit((byte)0x01);
				break;
			case CommunicationDefinitions.ACK:
				sendBuffer = commandManager.Ack();
				break;
			case CommunicationDefinitions.RETURN:
				sendBuffer = commandManager.Return();
				break;
			case CommunicationDefinitions.STACK2:
				sendBuffer = commandManager.Stack2();
				break;
			case CommunicationDefinitions.GET_VERSION:
				sendBuffer = commandManager.GetVersion();
				break;
			case CommunicationDefinitions.DOWNLOAD_START_REQUEST:
				sendBuffer = commandManager.DownloadStart();
				break;
			case CommunicationDefinitions.DOWNLOAD_END:
				sendBuffer = commandManager.DownloadEnd();
				break;
			default:
				break;
		}
	
		try
		{
			/* Se connesso scrivo sulla porta seriale */
			if(connected) writeSerial(sendBuffer);
		}
		catch(Exception e)
		{
		}
		
		/* A comando gestito questo ciclo torna a polling */
		hostState = HostState.POLL;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Imposta il validatore se pronto ad accettare banconote						*/
	/**																				*/
	/** @param accept True abilita l'accettore, false altrimenti					*/
	/**																				*/
	/********************************************************************************/
	public synchronized byte acceptNotes(boolean accept)
	{
		/* Compongo il pacchetto di comunicazione */
		if(accept)
			sendBuffer = commandManager.SetInhibit((byte)0x00);
		else
			sendBuffer = commandManager.SetInhibit((byte)0x01);
		
		byte toret = 0;
		
		try
		{
			/* Se connesso scrivo sulla porta seriale */
			if(connected)
			{
				/* Stato di ascolto la risposta */
				hostState = HostState.HANDLE_RESPONSE;
				/* Invio il pacchetto */
				writeSerial(sendBuffer);
				// Gives the reader thread time to fill received before the first check, since
				// writeSerial has just emptied it.
				Thread.sleep(50);
				/* Controllo i dati ricevuti */
				for(int i = 0; i < 50; i++)
				{
					// Polls up to 50 times at 50 ms, so the wait lasts about 2.55 s at most. It
					// returns the byte after the 0xC3 response code, or 0 if no matching reply
					// arrives.
					if(received.length > 3 && received[2] == CommunicationDefinitions.SET_INHIBIT)
					{
						toret = received[3];
						break;
					}
					// attesa
					Thread.sleep(50);
				}
			}
		}
		catch(Exception e)
		{
		}

		/* A comando gestito questo ciclo torna a polling */
		hostState = HostState.POLL;
			
		return toret;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Ritorna il numero seriale del validatore									*/
	/**																				*/
	/** @return Numero seriale in formato stringa									*/
	/**																				*/
	/********************************************************************************/
	public synchronized String getSerial()
	{
		String toret = "";
		
		try
		{
			/* Se connesso scrivo sulla porta seriale */
			if(connected)
			{
				/* Stato di ascolto la risposta */
				hostState = HostState.HANDLE_RESPONSE;
				/* Compongo il pacchetto di comunicazione */
				sendBuffer = commandManager.GetSerialNumber();
				/* Invio il pacchetto */
				writeSerial(sendBuffer);
				Thread.sleep(50);
				/* Controllo i dati ricevuti */
				for(int i = 0; i < 50; i++)
				{
					// Waits up to about 2.55 s for a 0x91 reply. The check below runs whether or
					// not the wait succeeded, so an empty received array throws here and the
					// method returns an empty string.
					if(received.length > 2 && received[2] == CommunicationDefinitions.GET_SERIAL_NUMBER) break;
					// attesa
					Thread.sleep(50);
				}
				
				
				if(received[2] == CommunicationDefinitions.GET_SERIAL_NUMBER)
				{
					/* Estraggo i 12 byte del seriale che seguono il codice di risposta */
					byte[] tmp = new byte[12];
					// The reply must hold at least 15 bytes; a shorter array throws and the empty
					// string is returned.
					System.arraycopy(received, 3, tmp, 0, tmp.length);
					toret = new String(tmp);
				}
			}
		}
		catch(Exception e)
		{
		}

		/* A comando gestito questo ciclo torna a polling */
		hostState = HostState.POLL;
			
		return toret;
	}

	/********************************************************************************/
	/**																				*/
	/** Ritorna lo stato attuale del validatore										*/
	/**																				*/
	/** @return Stato in formato int (0=OK, 2=ERRORE DISPOSITIVO, 3=PROBLEMA CASSA,	*/
	/**         -1=ERRORE)															*/
	/**																				*/
	/********************************************************************************/
	public synchronized int getStatus()
	{
		/* Durante l'Upgrade restituisce sempre 0 */
		if(upgrading) return 0;
		/* Interrogo il dispositivo */
		byte tmp;
		
		try
		{
			/* Stato di ascolto la risposta */
			hostState = HostState.HANDLE_RESPONSE;
			/* Invio comando POLLING */
			sendBuffer = commandManager.StatusRequest();
			writeSerial(sendBuffer);
			// Unlike the other queries, this one resets hostState to POLL before reading received;
			// the background loop writes only under this object's lock, so it cannot clear it here.
			Thread.sleep(50);
			/* A comando gestito questo ciclo torna a polling */
			hostState = HostState.POLL;
			/* Opero sul risultato */
			if(received.length == 0) return -1;
            // Reads a single reply after a fixed 50 ms wait. A frame that is shorter or still
            // incomplete throws or returns -1; codes that are not listed, including 0x4A, also
            // give -1.
            tmp = received[2];
            switch(tmp)
            {
                /******************************************/
                /** Operazioni Normali                   **/
                /******************************************/
                case CommunicationDefinitions.ENABLE:
                    return 0;
                case CommunicationDefinitions.ACCEPTING:
                	return 0;
                case CommunicationDefinitions.ESCROW:
                	return 0;
                case CommunicationDefinitions.STACKING:
                    return 0;
                case CommunicationDefinitions.VEND_VALID:
                    return 0;
                case CommunicationDefinitions.STACKED:
                	return 0;
                case CommunicationDefinitions.REJECTING:
                	return 0;
                case CommunicationDefinitions.RETURNING:
                	return 0;
                case CommunicationDefinitions.HOLDING:
                    return 0;
                case CommunicationDefinitions.DISABLE:
                    return 0;
                /******************************************/
                /** Errori devices                       **/
                /******************************************/
                case CommunicationDefinitions.INITIALIZE:
                    return 2;
                case CommunicationDefinitions.POWERUP:
                    return 2;
                case CommunicationDefinitions.POWERUP_WITH_BILL_IN_ACCEPTOR:
                    return 2;
                case CommunicationDefinitions.POWERUP_WITH_BILL_IN_STACKER:
                    return 2;
                /******************************************/
                /** Problemi con la cassa                **/
                /******************************************/
                case CommunicationDefinitions.STACKER_FULL:
                    return 3;
                case CommunicationDefinitions.STACKER_OPEN:
                    return 3;
                case CommunicationDefinitions.JAM_IN_ACCEPTOR:
                    return 3;
                case CommunicationDefinitions.JAM_IN_STACKER:
                    return 3;
                case CommunicationDefinitions.PAUSE:
                    return 3;
                case CommunicationDefinitions.CHEATED:
                    return 3;
                case CommunicationDefinitions.FAILURE:
                	return 3;
                case CommunicationDefinitions.COMM_ERROR:
                	break;
            }
		}
		catch(Exception ex)
		{
			return -1;
		}
		
		return -1;
	}

	/********************************************************************************/
	/**																				*/
	/** Verifica che la cassa sia collegata											*/
	/**																				*/
	/** @return true se collegata, false altrimenti									*/
	/**																				*/
	/********************************************************************************/
	public boolean isConnected()
	{
		boolean toret = false;
		/* Interrogo il dispositivo */
		try
		{
            /* Controllo il flag di connessione */
			if(!connected) return false;
            /* Sono in attesa della risposta al comando POLL */
            if(received.length == 0) Thread.sleep(50);
			/* Interrogo il dispositivo */
            if(received.length == 0)
            	return false;
            else
            	return true;
		}
		catch(Exception ex)
		{
			toret = false;
		}
		
		return toret;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Ritorna lo stato della cassa												*/
	/**																				*/
	/** @return true se piena, false altrimenti										*/
	/**																				*/
	/********************************************************************************/
	public synchronized boolean cashboxFull()
	{
		boolean full = false;
		/* Interrogo il dispositivo */
		try
		{
			/* Stato di ascolto la risposta */
			hostState = HostState.HANDLE_RESPONSE;
			/* Invio comando POLLING */
			sendBuffer = commandManager.StatusRequest();
			writeSerial(sendBuffer);
			Thread.sleep(50);
			/* Opero sul risultato */
            if(received[2] == CommunicationDefinitions.STACKER_FULL) full = true;
		}
		catch(Exception e) {}

		/* A comando gestito questo ciclo torna a polling */
		hostState = HostState.POLL;
		
		return full;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Ritorna lo stato di collegamento della cassa								*/
	/**																				*/
	/** @return true se attached, false se rimossa									*/
	/**																				*/
	/********************************************************************************/
	public synchronized boolean cashboxAttached()
	{
		boolean attached = true;
		/* Interrogo il dispositivo */
		try
		{
			/* Stato di ascolto la risposta */
			hostState = HostState.HANDLE_RESPONSE;
			/* Invio comando POLLING */
			sendBuffer = commandManager.StatusRequest();
			writeSerial(sendBuffer);
			Thread.sleep(50);
			/* Opero sul risultato */
            if(received[2] == CommunicationDefinitions.STACKER_OPEN) attached = false;
		}
		catch(Exception e) {}

		/* A comando gestito questo ciclo torna a polling */
		hostState = HostState.POLL;
		
		return attached;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Ritorna lo stato di inceppamento della cassa								*/
	/**																				*/
	/** @return true se inceppata, false altrimenti									*/
	/**																				*/
	/********************************************************************************/
	public synchronized boolean cashboxJammed()
	{
		boolean err = false;
		/* Interrogo il dispositivo */
		try
		{
			/* Stato di ascolto la risposta */
			hostState = HostState.HANDLE_RESPONSE;
			/* Invio comando POLLING */
			sendBuffer = commandManager.StatusRequest();
			writeSerial(sendBuffer);
			Thread.sleep(50);
			/* Opero sul risultato */
            if(received[2] == CommunicationDefinitions.JAM_IN_STACKER) err = true;
		}
		catch(Exception e) {}

		/* A comando gestito questo ciclo torna a polling */
		hostState = HostState.POLL;
		
		return err;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Permette di aprire una connessione con il dispositivo						*/
	/**																				*/
	/** @return 0 OK, -1 se ci sono stati problemi									*/
	/**																				*/
	/********************************************************************************/
	public int connect()
	{
		try
		{
			/* Apro la porta seriale se non era già aperta */
			if (!serialPort.isOpened())
			{
                /* Open serial port */
				serialPort.openPort();
                /* Set params */
                serialPort.setParams(9600, 8, 1, 2, false, true);
                /* Add an interface through which we will receive information about events */
                serialPort.addEventListener(new SerialPortReader());
				/* Abilito il flag di connessione */
				connected = true;
				/* Start the loop thread */
				Thread t = new Thread(this);
	            t.start();
			}
		}
		catch (SerialPortException ex)
		{
			/* Chiudo la porta aperta ma non configurata */
			try { serialPort.closePort(); } catch (SerialPortException e) {}
			return -1;
		}
		
		return 0;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Handler della seriale														*/
	/**																				*/
	/********************************************************************************/
    static class SerialPortReader implements SerialPortEventListener 
    {
    	public void serialEvent(SerialPortEvent event) 
        {
        	if(event.isRXCHAR())
		    {
        		if(event.getEventValue() > 0)
		        {
        			try 
                    {
        				/* Prima leggo la lunghezza dei dati */
						if(readState == HostReadState.WAIT_SYNC_LENGHT && serialPort.getInputBufferBytesCount() >= 2)
						{
							/* Leggo due byte; il primo sincronismo e il secondo la lunghezza */
							byte[] tempByte = serialPort.readBytes(2);
							/* Controllo che sia effettivamente un sincronismo processabile */
							if(tempByte[0] == CommunicationDefinitions.SYNC)
							{
								// The second byte is the total frame length including the sync and
								// length bytes, so the array is sized to the whole frame; a length
								// above 127 becomes negative as a signed byte and makes this
								// allocation throw, which the catch below swallows. The frame is
								// assembled here and published in received only once complete.
								receiveBuffer = new byte[tempByte[1]];
			            		System.arraycopy(tempByte, 0, receiveBuffer, 0, 2);
			            		readState = HostReadState.WAIT_FULL_COMMAND;
							}
						}
						
						/* Poi leggo il resto del comando */
						if(readState == HostReadState.WAIT_FULL_COMMAND &&  serialPort.getInputBufferBytesCount() >= receiveBuffer[1] - 2)
						{
							/* Leggo i byte restanti del comando */
							byte[] tempByte = serialPort.readBytes(receiveBuffer[1] - 2);
							/* Assemblo il comando completo; ricordare che ho già letto 2 byte */
							receiveBuffer[2] = tempByte[0];
			            	// A frame whose tail is three bytes or fewer carries only the response
			            	// code, so only received[2] is filled.
			            	if(tempByte.length > 3)
			            		/* -5 perchè i dati non contenuti sono fissi */
			            		System.arraycopy(tempByte, 1, receiveBuffer, 3, receiveBuffer[1] - 5);
			            	readState = HostReadState.WAIT_SYNC_LENGHT;
			            	received = receiveBuffer;
						
							/* Se nessun comando è stato ancora gestito e non sono in risposta imposto HANDLE COMMAND */
							if(hostState != HostState.HANDLE_RESPONSE)
								hostState = HostState.HANDLE_COMMAND;
						}
					}
                    catch(Exception ex)
                    {
                    }
		        }
		    }
    	}
   	}

	/********************************************************************************/
	/**																				*/
	/** Gestore del loop con il dispositivo											*/
	/**																				*/
	/********************************************************************************/
	@Override
	public void run()
	{
		/* Variabile di comunicazione interna */
		String descr;
		String why_rejected;
		AcceptorEvent evt;
		
		// Polls every 200 ms forever; there is no exit, so the thread lives as long as the
		// process. While upgrading, flashDownload runs its own poll loop and this one only sleeps.
		while(true)
		{
			/* Se non è in corso alcun aggiornamento */
			if(!upgrading)
			{
				/* Se sono disconnesso generare l'evento di mancanza di connessione */
				if(!connected)
				{
					/* Lancio l'evento di mancanza di connessione */
					evt = new AcceptorEvent(this, CommunicationDefinitions.COMM_ERROR, "");
					_fireAcceptorEvent(evt);
				}
				/* Esamino il risultato */
				else if(hostState == HostState.POLL)
				{
					/* Non serve nulla, posso reimpostare il comando di POLL */
					// Writing a new StatusRequest clears received; the reply comes back through
					// SerialPortReader, which switches the state to HANDLE_COMMAND. The write
					// waits for a caller's command and its reply.
					synchronized(this)
					{
						sendBuffer = commandManager.StatusRequest();
						writeSerial(sendBuffer);
					}
					/* A comando gestito questo ciclo torna a polling */
					hostState = HostState.POLL;
				}
				else if(hostState == HostState.HANDLE_COMMAND)
				{
					/* Risposta da gestire: la scrittura di un altro thread svuota received */
					byte[] reply = received;
					/* Opero sul risultato */
		            switch(reply.length > 3 ? reply[2] : 0)
		            {
		                case CommunicationDefinitions.ENABLE:
		                	/* Cassa rimessa ad accettore abilitato: nessun evento dedicato */
		                	activeCommand = CommunicationDefinitions.ENABLE;
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.ENABLE, "");
		        			_fireAcceptorEvent(evt);
		                	break;
		                case CommunicationDefinitions.ACCEPTING:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.ACCEPTING, "");
		        			_fireAcceptorEvent(evt);
		                	break;
		                case CommunicationDefinitions.ESCROW:
		                    switch(reply[3])
		                    {
		                    	case (byte)0x62: valore = "5"; break;
		                    	case (byte)0x63: valore = "10"; break;
		                    	case (byte)0x64: valore = "20"; break;
		                    	case (byte)0x65: valore = "50"; break;
		                    	case (byte)0x66: valore = "100"; break;
		                    	case (byte)0x67: valore = "200"; break;
		                    	case (byte)0x68: valore = "500"; break;
		                    	// The last value is kept and reused by the 0x15 and 0x16 events
		                    	// that follow, so it must be set before those codes arrive.
		                    	default: valore = "0"; break;
		                    }
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.ESCROW, valore);
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.VEND_VALID:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.VEND_VALID, valore);
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.STACKED:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.STACKED, valore);
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.REJECTING:
		                	// Byte.toString gives the signed decimal value, so codes of 0x80 and
		                	// above appear as negative numbers.
		                	why_rejected = Byte.toString(reply[3]);
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.REJECTING, why_rejected);
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.RETURNING:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.RETURNING, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.HOLDING:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.HOLDING, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.DISABLE:
		                	// The first 0x1A frame after a 0x44 frame, with no 0x11 between, produces
		                	// 0x4E instead.
		                	if(activeCommand == CommunicationDefinitions.STACKER_OPEN)
		                	{
		                		/* Ultimo comando ricevuto 0x44: evento dedicato */
		                		activeCommand = CommunicationDefinitions.DISABLE;
		                		evt = new AcceptorEvent(this, CommunicationDefinitions.STACKER_ATTACHED, "");
			                    _fireAcceptorEvent(evt);
		                	}
		                	else
		                	{
			        			evt = new AcceptorEvent(this, CommunicationDefinitions.DISABLE, "");
			        			_fireAcceptorEvent(evt);
		                	}
		                	break;
		                case CommunicationDefinitions.INITIALIZE:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.INITIALIZE, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.POWERUP:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.POWERUP, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.POWERUP_WITH_BILL_IN_ACCEPTOR:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.POWERUP_WITH_BILL_IN_ACCEPTOR, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.POWERUP_WITH_BILL_IN_STACKER:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.POWERUP_WITH_BILL_IN_STACKER, "0");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.STACKER_FULL:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.STACKER_FULL, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.STACKER_OPEN:
		                	/* Memorizzo il comando ricevuto */
		                	activeCommand = CommunicationDefinitions.STACKER_OPEN;
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.STACKER_OPEN, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.JAM_IN_ACCEPTOR:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.JAM_IN_ACCEPTOR, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.JAM_IN_STACKER:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.JAM_IN_STACKER, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.PAUSE:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.PAUSE, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.CHEATED:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.CHEATED, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.FAILURE:
		                	switch(reply[3])
		                	{
		                		case(byte)0xA2: descr = "Stack motor failure"; break;
		                		case(byte)0xA5: descr = "Transport feed; motor speed failure"; break;
		                		case(byte)0xA6: descr = "Transport feed; motor failure"; break;
		                		case(byte)0xAB: descr = "Cashbox not ready"; break;
		                		case(byte)0xAF: descr = "Validator head is removed or wrong type is installed"; break;
		                		case(byte)0xB0: descr = "Boot rom failure"; break;
		                		case(byte)0xB1: descr = "External rom failure"; break;
		                		case(byte)0xB2: descr = "Rom failure"; break;
		                		case(byte)0xB3: descr = "External rom writing failure"; break;
		                		case(0x02): descr = "Cashbox communication error"; break;
		                		case(0x03): descr = "ICB Feature disabled"; break;
		                		case(0x07): descr = "Checksum error"; break;
		                		case(0x08): descr = "Installed cashbox has been used for other acceptor once"; break;
		                		case(0x09): descr = "ICB-Calculated cashbox is installed"; break;
		                		default: descr = ""; break;
		                	}
		                	/* Messaggio esterno con la descrizione dell'errore */
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.FAILURE, descr);
		        			_fireAcceptorEvent(evt);
		                    break;
		                case CommunicationDefinitions.COMM_ERROR:
		        			evt = new AcceptorEvent(this, CommunicationDefinitions.COMM_ERROR, "");
		        			_fireAcceptorEvent(evt);
		                    break;
		            }
		            /* A comando gestito questo ciclo torna a polling */
		            hostState = HostState.POLL;
				}
			}
			
	        try
	        {
				Thread.sleep(200);
			}
	        catch(InterruptedException e)
	        {
			}
		}
	}

	/********************************************************************************/
	/**																				*/
	/** Permette di aggiornare il FW acceptore										*/
	/**																				*/
	/** @param data Dati da scrivere sul dispositivo								*/
	/**																				*/
	/********************************************************************************/
	public boolean flashDownload(byte[] data)
	{
		byte[] bytes;
		int indirizzo = 0;
		boolean ciclo = true;
		boolean result = true;
		/* Ultima risposta del dispositivo ai comandi di download */
		long ultimaRisposta = System.currentTimeMillis();

        /* E' in corso un aggiornamento */
        upgrading = true;
        
        try
        {
            /* Disabilito l'accettore */
        	executeCommand(CommunicationDefinitions.DISABLE);
        	/* Pacchetto */
            bytes = new byte[246];
            /* Costruisco l'InputStream a partire dai dati del file */
            ByteArrayInputStream read = new ByteArrayInputStream(data);
            /* Loop di scrittura */
        	while(ciclo)
        	{
				/* Senza risposte al download per 30 secondi l'aggiornamento non è riuscito */
				if(System.currentTimeMillis() - ultimaRisposta > 30000)
				{
					result = false;
					ciclo = false;
				}
				/* Se esecuzione comandi */
				else if(hostState == HostState.POLL)
				{
					sendBuffer = commandManager.StatusRequest();
					writeSerial(sendBuffer);
					/* A comando gestito questo ciclo torna a polling */
					hostState = HostState.POLL;
				}
				else if(hostState == HostState.HANDLE_COMMAND)
				{
					/* Risposta da gestire: la scrittura di un altro thread svuota received */
					byte[] reply = received;
	                /* Opero sul risultato */
                    switch(reply.length > 3 ? reply[2] : 0)
                    {
                        /* Stato 0x1A: invio il download start */
                        case CommunicationDefinitions.DISABLE:
                            sendBuffer = commandManager.DownloadStart();
                            writeSerial(sendBuffer);
                            break;
                        /* Risultato del download data */
                        case CommunicationDefinitions.DOWNLOAD_STATUS:
                        	ultimaRisposta = System.currentTimeMillis();
                        	/* Se aggiornamento OK invio i dati */
                            if(reply[3] == 0)
                            {
                            	// Sends chunks of at most 246 bytes; the address moves forward by
                            	// the full 246 even when the last chunk is shorter. A 500-byte
                            	// image goes out at addresses 0, 246 and 492, the last chunk
                            	// holding 8 bytes.
                            	int line = read.read(bytes, 0, 246);
                            	/* Se ci sono ancora dati invio il pacchetto */
                                if (line != -1)
                                {
                                    sendBuffer = commandManager.DownloadData(line, indirizzo, Arrays.copyOf(bytes, line));
                                    writeSerial(sendBuffer);
                                    indirizzo += 246;
                                }
                                /* Invio il download end */
                                else
                                {
                                    sendBuffer = commandManager.DownloadEnd();
                                    writeSerial(sendBuffer);
                                }
                            }
                            break;
                        /* Risultato download end */
                        case CommunicationDefinitions.DOWNLOAD_END:
                        	/* Aggiornamento riuscito */
                            if (reply[3] == 0)
                            {
                                result = true;
                            }
                            /* Aggiornamento non riuscito */
                            else
                            {
                            	result = false;
                            }
                            /* Fine della gestione del loop */
                            ciclo = false;
                            break;
                    }
                    /* A comando gestito questo ciclo torna a polling */
		            hostState = HostState.POLL;
				}
				
                Thread.sleep(200);
        	}
        	read.close();
        }
    	catch(Exception ex)
    	{
    		/* Aggiornamento interrotto */
    		result = false;
    	}
    	/* Aggiornamento terminato */
    	upgrading = false;
    	
    	return result;
	}

	/********************************************************************************/
	/**																				*/
	/** Scrive i dati sulla porta seriale											*/
	/**																				*/
	/** @param data Dati da scrivere sulla porta									*/
	/**																				*/
	/** @return 0 OK, -1 se ci sono stati problemi									*/
	/**																				*/
	/********************************************************************************/
	private static int writeSerial(byte[] data)
	{
		// Clearing received before each write lets callers tell a fresh reply from a stale one by
		// checking length; it also means any write, including the background poll, discards a
		// reply that has not been read yet.
		received = new byte[0];
		
        /* Se porta aperta provo a scriverci */
		if(serialPort.isOpened())
        {
            try
            {
                serialPort.writeBytes(data);
                return 0;
            }
            catch (SerialPortException ex)
            {
            	return -1;
            }
        }
        
        return -1;
	}
	
	/********************************************************************************/
	/**																				*/
	/** Permette di aggiungere un listener a questo oggetto							*/
	/** @param l Listener da aggiungere												*/
	/**																				*/
	/********************************************************************************/
	public synchronized void addAcceptorListener(AcceptorEventListener l)
	{
	    /* Aggiunge un listener */
	    _listeners.add(l);
	}
	
	/********************************************************************************/
	/**																				*/
	/** Permette di rimuovere un listener da questo oggetto							*/
	/** @param l Listener da rimuovere												*/
	/**																				*/
	/********************************************************************************/
	public synchronized void removeAcceptorListener(AcceptorEventListener l)
	{
	    /* Rimuove un listener */
	    _listeners.remove(l);
	}
	
	/********************************************************************************/
	/**																				*/
	/** Permette di lanciare evento									*/
	/**																				*/
	/********************************************************************************/
	private synchronized void _fireAcceptorEvent(AcceptorEvent evt)
	{
	    /* Lancia un evento ai listeners */
	    Iterator<AcceptorEventListener> listeners = _listeners.iterator();
	    // Runs on the polling thread while holding this object's lock, so a listener that blocks
	    // stops polling; listeners must not add or remove listeners from inside the callback.
	    while(listeners.hasNext())
	    {
	        listeners.next().acceptorEventOccurred(evt);
	    }
	}
}
