package at.evronix.helper;

/**
 * How the card was read; toString() gives the value of ZVT tag 1F12 as two hex digits.
 */
public enum CardTechnology {
	MAGNETIC_STRIPE(0x00),
	CHIP(0x01),
	NFC(0x02);

	private final int value;

	CardTechnology(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Upper-case hex digits: NFC gives "02".
		return String.format("%02X", value);
	}
}
