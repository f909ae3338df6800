/*
 * Lists TECS response codes, each with an English and a German text, and picks the text by the
 * current I18n language. Codes are not unique: six constants share "0000", so a code by itself
 * can't tell OK from KEEPALIVE_SUCCESSFULLY or TECS_EOD_OK, and the enum offers no lookup by code.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.I18n;

enum ResponseCodes {
	OK("0000","Authorized","Genehmigt"),
	TRANSACTION_ALREADY_CANCELLED("0000", "Cancel  Denied, TX already canceld","Cancel  Denied, TX already canceld"),
	
	INVALID_MESSAGE_TYPE("8002", "Invalid message type","Invalid message type"),
	PINPAD_DEVICE_ERROR("8003", "PinPad device Error","PinPad device Error"),
	TRANSACTION_CANCELLED("8004", "Transaction cancelled","Transaction cancelled"),
	PINPAD_READY("8018", "PinPad Ready","PinPad Ready"),

	TX_INITIALSE("0704","TX_INITIALSE","TX_INITIALSE"),
	TX_IN_PROGRESS("0701","TX_IN_PROGRESS","TX_IN_PROGRESS"),
	STATUS_MESSAGE_SALE("0100","SALE","SALE"),
	DATA_EXCHANGE_START("3001","DATA_EXCHANGE_START","DATA_EXCHANGE_START"),
	DATA_EXCHANGE_END("3002","DATA_EXCHANGE_END","DATA_EXCHANGE_END"),
	INVALID_MESSAGE("9001","Invalid message received","Invalid message received"),
	INVALID_TRANSACTION("9002","INVALID TRANSACTION","INVALID TRANSACTION"),
	AMOUT_TO_HIGH("9003","Amt to High or to Low Terminal","Amt to High or to Low Terminal"),
	INVALID_TERMINAL("9009","INVALID TERMINAL","INVALID TERMINAL"),
	KEEPALIVE_SUCCESSFULLY("0000","KEEPALIVE sent successfully","KEEPALIVE sent successfully"),
	KILL_APP("0000","TERM_KILL_APP","TERM_KILL_APP"),
	PINPAD_ERROR("8999","PinPad error.","PinPad error."),
	
	TECS_EOD_EMPTY("0000", "EOD:No Tx Found", "EOD:No Tx Found"),
	TECS_EOD_OK("0000", "EOD:OK", "EOD:OK");
	
	
	String responseCode;//Responsecode
	String responseTextEN;//Response text EN
	String responseTextDE ;//Response text DE
	
	ResponseCodes(String responseCode,String responseTextEN,String responseTextDE) {
		this.responseCode = responseCode;
		this.responseTextEN = responseTextEN;
		this.responseTextDE = responseTextDE;
	}
	
	public String getRC() {
		return responseCode;
	}
	
	/**
	 * Only the DE language returns the German text, and every other value falls through to
	 * English. OK is the only constant whose two texts differ, so for all the others the language
	 * makes no difference.
	 */
	public String getResponseText() {
		switch (I18n.getLanguage()) {
		case DE: return responseTextDE;
		default: return responseTextEN;
		}
	}


}
