/*
 * Maps a one-byte result code from the terminal to a fixed English description and keeps the raw
 * byte for display. The constructor does all the work: a guard first gives nonzero codes a
 * placeholder, then a switch over the unsigned value overwrites it for known codes. After
 * construction nothing changes the two fields, and the getters and toString only read them.
 */
package at.evronix.pos.ecr.zvt;

class ErrorMessages {
	/**
	 * Kept signed as received. getErrorID and toString each read it as unsigned, so 0xFF shows as
	 * 255 or "FF" rather than -1.
	 */
	private byte errorID;
	/**
	 * Never null once the constructor returns: code 0 reaches case 0x00, and every other code gets
	 * "-" from the guard first.
	 */
	private String definition;

	/**
	 * The byte is read as unsigned, 0-255. Every code above 0 is given "-" by the check before the
	 * switch, and keeps it when the switch has no case for it, such as 1-99 or 105.
	 */
	protected ErrorMessages(byte errorID) {
		// Code 0 skips this branch and is handled only by case 0x00 below. Every other value gets
		// the raw byte and "-" here, which is why the switch needs no default.
		if (Helper.getUnsignedByte(errorID) > 0) {
			this.errorID = errorID;
			this.definition = "-";
		}
		// Switching on the unsigned value lets the cases above 127 match. The signed byte 0xFF
		// would be -1 and could never reach case 255.
		switch (Helper.getUnsignedByte(errorID)) {
		// The labels mix hex and decimal, but all of them compare against the same 0-255 value.
		// For example, byte 0x64 is 100 and selects the card-not-readable text.
		case 0x00:
			// For code 0 this is the only assignment of errorID, since the guard skipped it. In
			// the other cases it repeats what the guard already stored.
			this.errorID = errorID;
			this.definition = "no error";
			break;
		case 100:
			this.errorID = errorID;
			this.definition = "card not readable (LRC-/parity-error)";
			break;
		case 101:
			this.errorID = errorID;
			this.definition = "card-data not present (neither track-data nor chip found)";
			break;
		case 102:
			this.errorID = errorID;
			this.definition = "processing-error (also for problems with card-reader mechanism)";
			break;
		case 103:
			this.errorID = errorID;
			this.definition = "function not permitted for ec- and Maestro-cards";
			break;
		case 104:
			this.errorID = errorID;
			this.definition = "function not permitted for credit- and tank-cards";
			break;
		// Gaps between cases, such as 109, 112 or 116-118, keep the "-" from the guard.
		case 106:
			this.errorID = errorID;
			this.definition = "turnover-file full";
			break;
		case 107:
			this.errorID = errorID;
			this.definition = "function deactivated (PT not registered)";
			break;
		case 108:
			this.errorID = errorID;
			this.definition = "abort via timeout or abort-key";
			break;
		case 110:
			this.errorID = errorID;
			this.definition = "card in blocked-list (response to command 06 E4)";
			break;
		case 111:
			this.errorID = errorID;
			this.definition = "wrong currency";
			break;
		case 113:
			this.errorID = errorID;
			this.definition = "credit not sufficient (chip-card)";
			break;
		case 114:
			this.errorID = errorID;
			this.definition = "chip error";
			break;
		case 115:
			this.errorID = errorID;
			this.definition = "card-data incorrect (e.g. country-key check, checksum-error)";
			break;
		case 119:
			this.errorID = errorID;
			this.definition = "end-of-day batch not possible";
			break;
		case 120:
			this.errorID = errorID;
			this.definition = "card expired";
			break;
		case 121:
			this.errorID = errorID;
			this.definition = "card not yet valid";
			break;
		case 122:
			this.errorID = errorID;
			this.definition = "card unknown";
			break;
		case 123:
			this.errorID = errorID;
			this.definition = "fallback to magnetic stripe for girocard not possible";
			break;
		case 124:
			this.errorID = errorID;
			this.definition = "fallback to magnetic stripe not possible (used for non girocard cards)";
			break;
		case 125:
			this.errorID = errorID;
			this.definition = "communication error (communication module does not answer or is not present)";
			break;
		case 126:
			this.errorID = errorID;
			this.definition = "fallback to magnetic stripe not possible, debit "
					+ "advice possible (used only for girocard)";
			break;
		case 131:
			this.errorID = errorID;
			this.definition = "function not possible";
			break;
		case 133:
			this.errorID = errorID;
			this.definition = "key missing";
			break;
		// Codes 137 and 237 map to the same text, so the definition alone does not identify the
		// code; getErrorID does.
		case 137:
			this.errorID = errorID;
			this.definition = "PIN-pad defective";
			break;
		case 154:
			this.errorID = errorID;
			this.definition = "ZVT protocol error. e. g. parsing error, mandatory message element missing";
			break;
		case 155:
			this.errorID = errorID;
			this.definition = "error from dial-up/communication fault";
			break;
		case 156:
			this.errorID = errorID;
			this.definition = "please wait";
			break;
		case 160:
			this.errorID = errorID;
			this.definition = "receiver not ready";
			break;
		case 161:
			this.errorID = errorID;
			this.definition = "remote station does not respond";
			break;
		case 163:
			this.errorID = errorID;
			this.definition = "no connection";
			break;
		case 164:
			this.errorID = errorID;
			this.definition = "submission of Geldkarte not possible";
			break;
		case 177:
			this.errorID = errorID;
			this.definition = "memory full";
			break;
		case 178:
			this.errorID = errorID;
			this.definition = "merchant-journal full";
			break;
		case 180:
			this.errorID = errorID;
			this.definition = "already reversed";
			break;
		case 181:
			this.errorID = errorID;
			this.definition = "reversal not possible";
			break;
		case 183:
			this.errorID = errorID;
			this.definition = "pre-authorisation incorrect (amount too high) or amount wrong";
			break;
		case 184:
			this.errorID = errorID;
			this.definition = "error pre-authorisation";
			break;
		// Codes 185 to 190 have no case here, so they keep "-".
		case 191:
			this.errorID = errorID;
			this.definition = "voltage supply to low (external power supply)";
			break;
		case 192:
			this.errorID = errorID;
			this.definition = "card locking mechanism defective";
			break;
		case 193:
			this.errorID = errorID;
			this.definition = "merchant-card locked";
			break;
		case 194:
			this.errorID = errorID;
			this.definition = "diagnosis required";
			break;
		case 195:
			this.errorID = errorID;
			this.definition = "maximum amount exceeded";
			break;
		case 196:
			this.errorID = errorID;
			this.definition = "card-profile invalid. New card-profiles must be loaded.";
			break;
		case 197:
			this.errorID = errorID;
			this.definition = "payment method not supported";
			break;
		case 198:
			this.errorID = errorID;
			this.definition = "currency not applicable";
			break;
		case 200:
			this.errorID = errorID;
			this.definition = "amount too small";
			break;
		case 201:
			this.errorID = errorID;
			this.definition = "max. transaction-amount too small";
			break;
		case 203:
			this.errorID = errorID;
			this.definition = "function only allowed in EURO";
			break;
		case 204:
			this.errorID = errorID;
			this.definition = "printer not ready";
			break;
		case 205:
			this.errorID = errorID;
			this.definition = "Cashback not possible";
			break;
		case 210:
			this.errorID = errorID;
			this.definition = "function not permitted for service-cards/bank-customer-cards";
			break;
		case 220:
			this.errorID = errorID;
			this.definition = "card inserted";
			break;
		case 221:
			this.errorID = errorID;
			this.definition = "error during card-eject (for motor-insertion reader)";
			break;
		case 222:
			this.errorID = errorID;
			this.definition = "error during card-insertion (for motor-insertion reader)";
			break;
		case 224:
			this.errorID = errorID;
			this.definition = "remote-maintenance activated";
			break;
		case 226:
			this.errorID = errorID;
			this.definition = "card-reader does not answer / card-reader defective";
			break;
		case 227:
			this.errorID = errorID;
			this.definition = "shutter closed";
			break;
		case 228:
			this.errorID = errorID;
			this.definition = "Terminal activation required";
			break;
		case 231:
			this.errorID = errorID;
			this.definition = "min. one goods-group not found";
			break;
		case 232:
			this.errorID = errorID;
			this.definition = "no goods-groups-table loaded";
			break;
		case 233:
			this.errorID = errorID;
			this.definition = "restriction-code not permitted";
			break;
		case 234:
			this.errorID = errorID;
			this.definition = "card-code not permitted (e.g. card not activated via Diagnosis)";
			break;
		case 235:
			this.errorID = errorID;
			this.definition = "function not executable (PIN-algorithm unknown)";
			break;
		case 236:
			this.errorID = errorID;
			this.definition = "PIN-processing not possible";
			break;
		case 237:
			this.errorID = errorID;
			this.definition = "PIN-pad defective";
			break;
		case 240:
			this.errorID = errorID;
			this.definition = "open end-of-day batch present";
			break;
		case 241:
			this.errorID = errorID;
			this.definition = "ec-cash/Maestro offline error";
			break;
		case 245:
			this.errorID = errorID;
			this.definition = "OPT-error";
			break;
		case 246:
			this.errorID = errorID;
			this.definition = "OPT-data not available (= OPT personalisation required)";
			break;
		case 250:
			this.errorID = errorID;
			this.definition = "error transmitting offline-transactions (clearing error)";
			break;
		case 251:
			this.errorID = errorID;
			this.definition = "turnover data-set defective";
			break;
		case 252:
			this.errorID = errorID;
			this.definition = "necessary device not present or defective";
			break;
		case 253:
			this.errorID = errorID;
			this.definition = "baudrate not supported";
			break;
		case 254:
			this.errorID = errorID;
			this.definition = "register unknown";
			break;
		// 255 is the top of the unsigned range; a received byte of -1 lands here.
		case 255:
			this.errorID = errorID;
			this.definition = "system error (= other/unknown error), See TLV tags 1F16 and 1F17";
			break;
		}
	}

	/**
	 * Returns 0-255 rather than the signed byte, so a code above 127 compares correctly with
	 * decimal constants such as 255.
	 */
	protected int getErrorID() {
		return Helper.getUnsignedByte(errorID);
	}

	/**
	 * Holds "-" for a code with no known text, such as 105 or 186.
	 */
	protected String getDefinition() {
		return definition;
	}

	/**
	 * Formatter prints a negative byte as unsigned, so code 255 gives "FF - system error ..." and
	 * an unknown code 5 gives "05 - -".
	 */
	public String toString() {
		return String.format("%02X - %s", errorID, definition);
	}
}
