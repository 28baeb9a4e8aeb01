/*
 * Converts between byte arrays and the standard Base64 alphabet. encode takes the input three
 * bytes at a time through a small state counter, carries the previous byte in left, and adds a
 * newline after every 72 input bytes. decode removes newlines, counts the trailing '=' padding to
 * size its output, and packs each run of four 6-bit indexes into three bytes.
 */
package app.util;

/**
 * Encode and decode Base64
 */
public abstract class Base64Codec {
	/**
	 * Maps each 6-bit value 0..63 to its ASCII alphabet byte; filled once by the static block
	 * below.
	 */
	public static final byte[] encodeTable;
	static
	{
		String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		encodeTable = new byte[table.length()];
		for (int i = 0; i < encodeTable.length; ++i)
		{
			encodeTable[i] = (byte) table.charAt(i);
		}
	}

	public static byte[] decode(String input) {
		StringBuilder sb = new StringBuilder(input);
		for (int a = sb.indexOf("\n"); a != -1; a = sb.indexOf("\n")) {
			sb.deleteCharAt(a);
		}
		input = sb.toString();
		int padding = 0;
		if (input.endsWith("=")) {
			padding++;
		}
		if (input.endsWith("==")) {
			padding++;
		}
		// Three bytes for each started group of four characters, minus the padding; e.g. "QUI="
		// gives (4+3)/4*3-1 = 2.
		byte[] decoded = new byte[(((input.length() + 3) / 4) * 3) - padding];
		final String encodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		int j = 0;
		try {
			for (int i = 0; i < input.length(); i++) {
				final char c = input.charAt(i);
				final int index = encodeTable.indexOf(c);
				// The first character outside the alphabet, such as '=', ends decoding and returns
				// the buffer as filled so far.
				if (index == -1) {
					return decoded;
				}
				// Each character adds 6 bits: position 0 fills the top six bits of a byte, 1 adds
				// two bits and starts the next byte with four, 2 adds four and starts one with
				// two, and 3 adds the last six.
				switch (i % 4) {
				case 0: {
					decoded[j] = (byte) (index << 2);
					break;
				}
				case 1: {
					decoded[j++] |= (byte) ((index >> 4) & 3);
					decoded[j] = (byte) (index << 4);
					break;
				}
				case 2: {
					decoded[j++] |= (byte) ((index >> 2) & 15);
					decoded[j] = (byte) (index << 6);
					break;
				}
				case 3: {
					decoded[j++] |= (byte) (index & 63);
					break;
				}
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		return decoded;
	}

	// Base64 encoding scheme
	public static String encode(final byte[] chars) {
		// Four characters for each started 3-byte group plus one newline per 72 input bytes; e.g.
		// 5 bytes give (7/3)*4+0 = 8.
		final int buflen = (((chars.length + 2) / 3) * 4) + (chars.length / 72);
		final byte[] buffer = new byte[buflen];

		int state = 0;

		byte left = 0;
		int pos = 0;
		int linelen = 0;

		for (int i = 0; i < chars.length; i++) {
			final byte current = chars[i];
			switch (++state) {
			case 1: {
				buffer[pos++] = encodeTable[(current >> 2) & 0x3f];
				break;
			}
			case 2: {
				buffer[pos++] = encodeTable[((left << 4) & 0x30) | ((current >> 4) & 0xf)];
				break;
			}
			case 3: {
				buffer[pos++] = encodeTable[((left << 2) & 0x3c) | ((current >> 6) & 0x3)];
				buffer[pos++] = encodeTable[current & 0x3f];
				state = 0;
				break;
			}
			}
			// linelen counts input bytes, not output characters.
			if (++linelen >= 72) {
				buffer[pos++] = '\n';
				linelen = 0;
			}
			left = current;
		}
		// One or two leftover bytes emit their remaining bits in the high part of one more
		// character, then '=' fills the group of four.
		switch (state) {
		case 1: {
			buffer[pos++] = encodeTable[(left << 4) & 0x30];
			buffer[pos++] = '=';
			buffer[pos++] = '=';
			break;
		}
		case 2: {
			buffer[pos++] = encodeTable[(left << 2) & 0x3c];
			buffer[pos++] = '=';
			break;
		}
		}
		return new String(buffer);
	}
}
