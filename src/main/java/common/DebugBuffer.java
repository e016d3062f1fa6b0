package common;

import java.nio.ByteBuffer;

/**
 * Utility class to get Buffer status for debug purposes.
 */
public class DebugBuffer 
{
	/**
	 * Formats a byte array as a human friendly
	 * dump of the hex codes and readable ASCII.
	 * 
	 * @param data - Byte array to be dumped
	 * @return String dump
	 */
	public static final String toHexDump(byte[] data)
	{

		String dump = "";
		String ascii = "";
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		dump = data.length + " bytes:\n";
		for (int i=0; i < data.length; i++)
		{
			if ((i % 16) == 0)
			{
				if (i > 0)
				{
					dump += "    " + ascii + "\n";
					ascii = "";
				}
				// The offset column shows only the low 16 bits of the index as four hex digits, so
				// offset 65552 prints as "0010".
				dump += hex[(i >> 12) & 0x0f];
				dump += hex[(i >> 8) & 0x0f];
				dump += hex[(i >> 4) & 0x0f];
				dump += hex[i & 0x0f] + "  ";
			}

			// High nibble; the shift is signed, so correct negative values
			byte bvalue = (byte) (data[i] >> 4);
			// Example: byte 0xA5 is -91, and -91 >> 4 gives -6; adding 16 gives 10, which prints
			// as 'a'.
			if (bvalue < 0)
			{
				bvalue = (byte) (bvalue + 16);
			}

			dump += hex[bvalue] + ""
					+ hex[(data[i] & 0x0F)] + " ";
			char a = (char) data[i];
			if (Character.isISOControl(a))
				ascii += ".";
			else
				ascii += a;
		}
		if ((data.length % 16) != 0) {
			dump += "    " + ascii + "\n";
		}

		return dump;
	}

	/**
	 * Converts a human friendly hex dump of the inputBuffer as a String.
	 * 
	 * @param inputBuffer - Buffer to be displayed
	 * @return String - human friendly dump
	 */
	public static final String inputToHexDump(ByteBuffer inputBuffer)
	{
		ByteBuffer working = inputBuffer.duplicate();
		// The flip is done on the duplicate so the caller's position and limit stay unchanged.
		// After the flip, the dump covers index 0 up to the former position, so a buffer at
		// position 10 dumps 10 bytes.
		working.flip();
		byte[] byteArray = new byte[working.limit()];
		working.get(byteArray);
		return (toHexDump(byteArray));
	}

	/**
	 * Converts a human friendly hex dump of the outputBuffer as a String.
	 * 
	 * @param outputBuffer - Buffer to be displayed
	 * @return String - human friendly dump
	 */
	public static final String outputToHexDump(ByteBuffer outputBuffer)
	{
		// Only the bytes from position to limit are dumped. Reading through a duplicate leaves the
		// caller's position where it was.
		byte[] byteArray = new byte[outputBuffer.remaining()];
		ByteBuffer working = outputBuffer.duplicate();
		working.get(byteArray);
		return (toHexDump(byteArray));
	}

}
