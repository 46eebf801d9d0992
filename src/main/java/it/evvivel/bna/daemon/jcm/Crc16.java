package it.evvivel.bna.daemon.jcm;

/**
 * CRC-16 calculation processing one nibble at a time through a 16-entry
 * lookup table.
 */
public class Crc16 {
	private final int crc_tab[] = { 0x0000, 0x1081, 0x2102, 0x3183, 0x4204,
			0x5285, 0x6306, 0x7387, 0x8408, 0x9489, 0xa50a, 0xb58b, 0xc60c,
			0xd68d, 0xe70e, 0xf78f };

	/**
	 * Each byte is folded in as two nibbles, low first, then high. crc must start at 0 for
	 * CommandManager frames.
	 */
	public int Crc_Update(int crc, byte c) {
		int tmp;

		// Update normalCCITT_CRC
		tmp = crc_tab[(crc ^ c) & 0x0F];
		// Masking the shifted value to 12 bits, with table entries at most 0xFFFF, keeps crc
		// within 16 bits.
		crc = ((crc >> 4) & 0x0FFF) ^ tmp;
		// Masking with 0x0F discards the sign-extended bits that c >> 4 produces for negative
		// bytes.
		tmp = crc_tab[(crc ^ (c >> 4)) & 0x0F];
		crc = ((crc >> 4) & 0x0FFF) ^ tmp;

		return crc;
	}
}
