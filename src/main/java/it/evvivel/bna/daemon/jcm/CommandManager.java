/*
 * Builds complete command frames for a JCM cash acceptor as byte arrays ready to send. Each public
 * builder sets the frame length, allocates a fresh zero-filled array into the shared buffer field,
 * and writes the command code at index 2 and any data from index 3 onward. It then calls
 * CreateFullCommand, which fills in the sync and length header and appends a two-byte CRC computed
 * through Crc16. Because buffer and commandSize are instance fields rewritten by every builder,
 * one builder call has to finish before the next one starts on the same instance.
 */
package it.evvivel.bna.daemon.jcm;

/**
 * A CommandManager object is in charge of creating all the commands necessary
 * for communication with a JCM cash acceptor.
 * <p>
 * It uses parameters passed in as arguments, if any, to create a byte string
 * according to the manual information. <br>
 * The passed in arrays are not validated here, so ensuring they are large
 * enough is demanded to the caller.
 * 
 * @see CommunicationDefinitions
 */
public class CommandManager {
	/**
	 * Single CRC engine created once and reused for every frame; it holds no running state, since
	 * the running CRC value is passed in and returned on each call.
	 */
	private Crc16 crcHelper;
	/**
	 * Frame currently being built; each builder replaces it with a new array, so an array returned
	 * earlier is never written again by later calls.
	 */
	private byte[] buffer;
	/**
	 * Total frame length: sync, length byte, command and data bytes, plus two CRC bytes.
	 */
	private int commandSize;

	public CommandManager() {
		crcHelper = new Crc16();
	}

	/**
	 * Folds the first length bytes of buffer into the CRC one byte at a time, in array order.
	 * Starting from zero, Crc_Update only ever yields values in 0..0xFFFF, so the result always
	 * fits the two trailer bytes.
	 */
	private int CalculateCrc(byte[] buffer, int length) {
		// The CRC restarts from zero for every frame, so no value carries over from the previous
		// command.
		int crc = 0;

		for (int i = 0; i < length; i++) {
			crc = crcHelper.Crc_Update(crc, buffer[i]);
		}

		return (crc);
	}

	/**
	 * Precondition: buffer has exactly length bytes, with the command and data already placed in
	 * positions 2 to length-3; positions 0, 1 and the last two are overwritten here.
	 */
	private void CreateFullCommand(int length) {
		int commandCrc;

		// Sync byte and total command length always lead the command.
		buffer[0] = CommunicationDefinitions.SYNC;
		// The cast keeps only the low 8 bits, so a frame length of 300 would be written as 44.
		buffer[1] = (byte) length;

		// CRC is calculated on everything from the sync byte up to the
		// last data byte.
		commandCrc = CalculateCrc(buffer, length - 2);

		// Place the CRC in the two last position of the command buffer
		// LSB comes first in CRC transmission.
		buffer[length - 2] = (byte) (commandCrc & 0xff);
		// The high CRC byte goes last; the CRC is below 0x10000, so this shift gives 0..255.
		buffer[length - 1] = (byte) (commandCrc >> 8);
	}

	/**
	 * Plain commands with no data are 5 bytes long: SYNC, 5, command code, CRC low, CRC high. Most
	 * of the no-argument builders below follow the same layout.
	 */
	public byte[] StatusRequest() {
		commandSize = 5;
		// A new array starts zero-filled, so any position not written by the builder is sent as 0.
		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.STATUS_REQUEST;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Reset() {
		commandSize = 5;
		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.RESET;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Stack1() {
		commandSize = 5;
		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.STACK1;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Stack2() {
		commandSize = 5;
		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.STACK2;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Return() {
		commandSize = 5;
		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.RETURN;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Hold() {
		commandSize = 5;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.HOLD;

		CreateFullCommand(commandSize);

		return buffer;
	}

	/**
	 * Same command code as the no-argument Hold, but with one data byte at index 3, which makes
	 * the frame 6 bytes long.
	 */
	public byte[] Hold(byte data) {
		commandSize = 6;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.HOLD;

		buffer[3] = data;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Wait() {
		commandSize = 5;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.WAIT;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] Ack() {
		commandSize = 5;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.ACK;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] DownloadStart() {
		commandSize = 5;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.DOWNLOAD_START_REQUEST;

		CreateFullCommand(commandSize);

		return buffer;
	}

	/**
	 * Frame layout: header of sync, length, command and a 4-byte address in positions 0 to 6, then
	 * the data, then 2 CRC bytes, giving lunghezza + 9. For example, lunghezza 16 gives a 25-byte
	 * frame with its CRC at positions 23 and 24.
	 */
	public byte[] DownloadData(int lunghezza, int indirizzo, byte[] letto) {
		commandSize = lunghezza + 9;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.DOWNLOAD_DATA;

		// The address is stored least significant byte first: 0x00012345 becomes 0x45, 0x23, 0x01,
		// 0x00 in positions 3 to 6.
		buffer[3] = (byte) indirizzo;
		buffer[4] = (byte) (indirizzo >> 8);
		buffer[5] = (byte) (indirizzo >> 16);
		buffer[6] = (byte) (indirizzo >> 24);

		// Copies all of letto, not lunghezza bytes, so letto is expected to hold at most lunghezza
		// bytes. Shorter data leaves zero padding before the CRC.
		System.arraycopy(letto, 0, buffer, 7, letto.length);

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] DownloadEnd() {
		commandSize = 5;

		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.DOWNLOAD_END_CONFIRM;

		CreateFullCommand(commandSize);

		return buffer;
	}

	/**
	 * Two-data-byte commands are 7 bytes long, with the caller's bytes at indexes 3 and 4 in
	 * argument order.
	 */
	public byte[] SetEnableDeno(byte data1, byte data2) {
		commandSize = 7;
		buffer = new byte[commandSize];

		buffer[2] = CommunicationDefinitions.SET_ENABLE_DENOMI;

		buffer[3] = data1;
		buffer[4] = data2;

		CreateFullCommand(commandSize);

		return buffer;
	}

	public byte[] SetSecurity(byte data1, byte data2) {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_SECURITY;
		buffer[3] = data1;
		buffer[4] = data2;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetComm_Mode(byte data1) {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_COMM_MODE;
		buffer[3] = data1;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetInhibit(byte data1) {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_INHIBIT;
		buffer[3] = data1;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetDirection(byte data1) {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_DIRECTION;
		buffer[3] = data1;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetOpFunction(byte data1, byte data2) {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_OP_FUNC;
		buffer[3] = data1;
		buffer[4] = data2;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetBarCodeFunction(byte data1, byte data2) {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_BARCODE_FUNC;
		buffer[3] = data1;
		buffer[4] = data2;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetBarCodeInhibit(byte data1) {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_BARCODE_INH;
		buffer[3] = data1;
		CreateFullCommand(commandSize);
		return buffer;
	}

	/**
	 * Although only one byte is passed in, the frame carries two data bytes: a fixed 1 at index 3
	 * and then data1 at index 4.
	 */
	public byte[] SetCountry(byte data1) {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_COUNTRY_TYPE_SETTING_COMMAND;
		buffer[3] = 1;
		buffer[4] = data1;
		CreateFullCommand(commandSize);
		return buffer;
	}

	/**
	 * Frame length grows with the data: 5 + mNumberLength. The loop reads mNumber[0] through
	 * mNumber[mNumberLength-1], so mNumber needs at least that many bytes. A length of 0 yields a
	 * plain 5-byte frame.
	 */
	public byte[] SetMachineNumber(byte[] mNumber, int mNumberLength) {
		commandSize = 5 + mNumberLength;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.SET_MACHINE_NUMBER;
		for (int i = 3; i < 3 + mNumberLength; i++) {
			buffer[i] = mNumber[i - 3];
		}
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetEnableDeno() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_ENABLE_DENO;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetSecurity() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_SECURITY;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetComm_Mode() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_COMM_MODE;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetInhibit() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_INHIBIT;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetDirection() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_DIRECTION;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetOpFunction() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_OP_FUNC;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetVersion() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_VERSION;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetBootVersion() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_BOOT_VERSION;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetCurrencyAssign() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_CURRENCY_ASSIGN;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetBarCodeFunction() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_BARCODE_FUNC;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetBarCodeInhibit() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_BARCODE_INH;
		CreateFullCommand(commandSize);
		return buffer;
	}

	/**
	 * Uses the same command code as GetCountry, but puts a fixed 3 at index 3 before the caller's
	 * byte. That makes this frame 7 bytes, against 6 bytes for GetCountry.
	 */
	public byte[] GetCountryCurrencyAssign(byte commandchar0) {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_COUNTRY_REQUEST;
		buffer[3] = 3;
		buffer[4] = commandchar0;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetCountry(byte commandchar) {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_COUNTRY_REQUEST;
		buffer[3] = commandchar;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetSecretNumber() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_SECRET_NUMBER;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetMachineNumber() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_MACHINE_NUMBER;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetSerialNumber() {
		commandSize = 5;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.GET_SERIAL_NUMBER;
		CreateFullCommand(commandSize);
		return buffer;
	}

	/**
	 * ICB frames put ICB_REQUEST at index 2 and the sub-command at index 3. The status and
	 * machine-number queries therefore need 6 bytes, and the enable setting needs 7.
	 */
	public byte[] GetICBMachineNumber() {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.ICB_REQUEST;
		buffer[3] = CommunicationDefinitions.ICB_MACHINE_NUMBER;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] SetICBEnableDisable(byte commandchar) {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.ICB_REQUEST;
		buffer[3] = CommunicationDefinitions.ICB_ENABLE;
		buffer[4] = commandchar;
		CreateFullCommand(commandSize);
		return buffer;
	}

	public byte[] GetICBStatus() {
		commandSize = 6;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.ICB_REQUEST;
		buffer[3] = CommunicationDefinitions.ICB_STATUS;
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	/**
	 * 14 bytes = 4 header bytes (sync, length, command, sub-command) + 8 key bytes + 2 CRC bytes.
	 * Exactly encrKey[0] to encrKey[7] are read, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte[] SetEncryptionKey(byte[] encrKey) {
		commandSize = 14;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.ENCRYPTION_COMMAND;
		buffer[3] = CommunicationDefinitions.ENCRYPTION_KEY_SETTING_COMMAND;
		
		for (int i=0; i<8; i++) {
			buffer[i+4] = encrKey[i];
		}
		CreateFullCommand(commandSize);
		
		return buffer;
	}
	
	public byte[] SetEncryptionNumber(byte encrNumber) {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.ENCRYPTION_COMMAND;
		buffer[3] = CommunicationDefinitions.ENCRYPTION_NUMBER_SETTING_COMMAND;
		buffer[4] = encrNumber;
		
		CreateFullCommand(commandSize);
		
		return buffer;
	}
	
	/**
	 * Extension frames share a 5-byte header: EXTENSION_COMMAND at index 2, the constant 0x20 at
	 * index 3 and the sub-command at index 4. With no data this gives 7 bytes, and every Recycler
	 * builder uses the same header.
	 */
	public byte[] StatusRequestExtend() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.STATUS_REQUEST_EXTENDED;
		
		CreateFullCommand(commandSize);
		
		return buffer;
	}
	
	/**
	 * 9 bytes: the extension header, the note count at index 5, the box number at index 6 and the
	 * CRC.
	 */
	public byte[] RecyclerPayOut(byte numberOfNotes, byte boxNumber) {
		commandSize = 9;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_PAY_OUT;
		buffer[5] = numberOfNotes;
		buffer[6] = boxNumber;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerCollect(byte mode, byte boxNumber) {
		commandSize = 9;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_COLLECT;
		buffer[5] = mode;
		buffer[6] = boxNumber;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerErrorClear() {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_CLEAR;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerEmergencyStop() {
		commandSize = 7;
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_EMERGENCY_STOP;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	/**
	 * dataNumber 1 gives a 10-byte frame (5 header + 3 + 2 CRC), and any other value gives 13
	 * bytes. The loop copies 3 * dataNumber bytes from denomi, so only 1 and 2 fill the data area
	 * exactly. With 2, six bytes land in positions 5 to 10 and the CRC goes in 11 and 12.
	 */
	public byte[] RecyclerCurrencySetting(byte[] denomi, int dataNumber) {
		if ( dataNumber == 1 ) {
			commandSize = 10; 
		}
		else {
			commandSize = 13;
		}
		buffer = new byte[commandSize];
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_CURRENCY_SETTING;
		for (int i=0; i<(3*dataNumber); i++) {
			buffer[i+5] = denomi[i];
		}
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	/**
	 * 8 bytes: the extension header, the single key byte at index 5 and the CRC.
	 */
	public byte[] RecyclerKeySetting(byte recycleKey) {
		commandSize = 8;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_KEY_SETTING;
		buffer[5] = recycleKey;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	/**
	 * 10 bytes: the extension header, countData[0] to countData[2] at indexes 5 to 7 and the CRC.
	 * Any bytes past the third in countData are ignored.
	 */
	public byte[] RecyclerCountSetting(byte[] countData) {
		commandSize = 10;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_COUNT_SETTING;
		
		for(int i=0; i<3; i++) {
			buffer[5+i] = countData[i];
		}
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerRefillModeSetting(byte mode) {
		commandSize = 8;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_REFILL_MODE_SETTING;
		buffer[5] = mode;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	/**
	 * Same 3-byte payload layout as RecyclerCountSetting, but with a different sub-command;
	 * curCount needs at least 3 bytes.
	 */
	public byte[] RecyclerCurrentCountSetting(byte[] curCount) {
		commandSize = 10;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_CURRENCY_COUNT_SETTING;
		
		for(int i=0; i<3; i++) {
			buffer[5+i] = curCount[i];
		}
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	/**
	 * Unlike the recycler queries around it, this is a plain 5-byte command with no extension
	 * header.
	 */
	public byte[] UnitInformationRequest() {
		commandSize = 5;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.UNIT_INFORMATION_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerRecycleCurrencyRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_CURRENCY_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerRecycleCountRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_COUNT_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerSoftwareVersionRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_SOFTWARE_VERSION_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerRecycleRefillModeRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_REFILL_MODE_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerTotalCountRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_TOTAL_COUNT_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerTotalCountClear() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_TOTAL_COUNT_CLEAR;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerCurrentCountRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLCER_CURRENT_COUNT_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
	
	public byte[] RecyclerRecycleKeySettingRequest() {
		commandSize = 7;
		buffer = new byte[commandSize];
		
		buffer[2] = CommunicationDefinitions.EXTENSION_COMMAND;
		buffer[3] = 0x20;
		buffer[4] = CommunicationDefinitions.RECYCLER_KEY_SETTING_REQUEST;
		
		CreateFullCommand(commandSize);
		return buffer;
	}
}
