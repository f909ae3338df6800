package at.evronix.pos.ecr.zvt;

import java.io.ByteArrayOutputStream;

/**
 * Table-driven 16-bit CRC using the bit-reversed polynomial 0x8408
 * and a start value of 0x0000.
 */
class CrcXModem {
	
	private static final int POLYNOMIAL = 0x8408;
	/**
	 * Lookup table holding the CRC of every single byte value; it is filled once, when the class
	 * loads, before update_crc can use it.
	 */
	private static int[] tab = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			tab[i] = initial((byte) i);
		}
	}
	
	protected CrcXModem(){
		
	}

    /**
     * Runs the byte through eight bit-serial steps from a zero CRC, consuming the low bit first to
     * match the reflected polynomial.
     */
    private static int initial(byte c) {
        int crc = 0;
        int j;
        for (int i = 0; i < 8; i++) {
            j = crc ^ c;
            if (((j) & 0x01) == 1) {
                crc = (crc >> 1) ^ POLYNOMIAL;
            } else {
                crc = (crc >> 1);
            }
            // The byte is signed, so this shift copies the sign bit; only the low bit is tested,
            // and all eight original bits are consumed within the eight rounds.
            c = (byte) (c >> 1);
        }
        return crc;
    }
	
	/*
	 * Algorithm of CRC calculation
	 */
    protected static int update_crc(int crc, byte c) {
        // Masks off the sign extension, so bytes 0x80-0xFF index the table as 128-255.
        int cc = 0xff & c;
        int tmp = crc ^ cc;
        crc = (crc >> 8) ^ tab[tmp & 0xff];
        return crc;
    }
    
	/**
	 * Swap upper and lower byte (big endian, little endian) 
	 *
	 * @param n integer which has to be swapped
	 * @return swapped low byte and high byte 
	 */
	private static int swab(int n) {
		// Only the low 16 bits survive; for example 0x1234 becomes 0x3412.
		return ((n & 0xff00) >> 8) + ((n & 0xff) << 8);
	}
	
	/*
	 * Get checksum for sending data as bytes
	 */
	protected static byte[] getCrc(ByteArrayOutputStream baos, int intBytes) {
		intBytes = CrcXModem.swab(intBytes);
		byte crcLSB = (byte) (intBytes & 0xff);				// LSB of CRC
		byte crcMSB = (byte) ((intBytes & 0xff00) >> 8);	// MSB of CRC

		// After the swap the MSB holds the CRC's low byte, so the CRC goes out low byte first; for
		// example 0x1234 writes 0x34 then 0x12.
		baos.write(crcMSB);
		baos.write(crcLSB);

		return baos.toByteArray();
	}

}
