/*
 * Holds six flags as static fields shared by every caller and converts them to and from one byte
 * written as two uppercase hex digits. getConfigByte packs the flags into bits 1-5 and 7. The
 * setConfigByte overloads unpack a byte back into all six flags at once. The per-flag accessors
 * read or change one flag at a time.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.util.BitSet;

public class ConfigByte {

	private static ILogger log = LogManager.getLogger();
	
	/**
	 * With these defaults the sum is 2+8+16+32+128 = 186, so getConfigByte returns "BA" until a
	 * setter runs.
	 */
	private static boolean ecrPrintsPaymentReceipt = true;
	private static boolean ecrPrintsAdministrativeReceipt = false;
	private static boolean ecrRequiredStatusInformation = true;
	private static boolean ecrControlsPaymentFunctions = true;
	private static boolean ecrControlsAdministrativeFunctions = true;
	private static boolean ecrRequestsReceipt = true;
	
	private ConfigByte() {	}
	
	/**
	 * Bits 0 and 6 are never set, so all flags true gives 190, "BE". %02X pads small sums, so only
	 * the payment-receipt flag gives "02".
	 */
	public static String getConfigByte() {
		int sum = 0;
		if(ecrPrintsPaymentReceipt) sum += 2;
		if(ecrPrintsAdministrativeReceipt) sum += 4;
		if(ecrRequiredStatusInformation) sum += 8;
		if(ecrControlsPaymentFunctions) sum += 16;
		if(ecrControlsAdministrativeFunctions) sum += 32;
		if(ecrRequestsReceipt) sum += 128;
		
		return String.format("%02X", sum);
	}
	
	/**
	 * Parses the text as hex, so "BA" becomes 186. On null, empty or non-hex text it only logs a
	 * warning and leaves every flag unchanged.
	 */
	public static void setConfigByte(String configByte) {
		try {
			setConfigByte(Integer.parseInt(configByte,16));
		} catch (NumberFormatException e) {
			log.warn("Can't set ConfigByte with value: " + configByte);
		}
	}
	
	public static void setConfigByte(int configByte) {
		// The cast keeps only the low eight bits, so 0x1BA acts like 0xBA. BitSet.valueOf maps bit
		// i of the byte to index i, so 0xBA sets indexes 1, 3, 4, 5 and 7. Bits 0 and 6 of the
		// input are dropped.
		BitSet bitMask = BitSet.valueOf(new byte[] {(byte) configByte});
		
		ecrPrintsPaymentReceipt = bitMask.get(1);
		ecrPrintsAdministrativeReceipt = bitMask.get(2);
		ecrRequiredStatusInformation = bitMask.get(3);
		ecrControlsPaymentFunctions = bitMask.get(4);
		ecrControlsAdministrativeFunctions = bitMask.get(5);
		ecrRequestsReceipt = bitMask.get(7);
	}
	
	public static boolean isEcrPrintsPaymentReceipt() { return ecrPrintsPaymentReceipt; }

	public static void setEcrPrintsPaymentReceipt(boolean ecrPrintsPaymentReceipt) {
		ConfigByte.ecrPrintsPaymentReceipt = ecrPrintsPaymentReceipt;
	}

	public static boolean isEcrPrintsAdministrativeReceipt() {
		return ecrPrintsAdministrativeReceipt;
	}

	public static void setEcrPrintsAdministrativeReceipt(boolean ecrPrintsAdministrativeReceipt) {
		ConfigByte.ecrPrintsAdministrativeReceipt = ecrPrintsAdministrativeReceipt;
	}

	public static boolean isEcrRequiredStatusInformation() {
		return ecrRequiredStatusInformation;
	}

	public static void setEcrRequiredStatusInformation(boolean ecrRequiredStatusInformation) {
		ConfigByte.ecrRequiredStatusInformation = ecrRequiredStatusInformation;
	}

	public static boolean isEcrControlsAdministrativeFunctions() {
		return ecrControlsAdministrativeFunctions;
	}

	public static void setEcrControlsAdministrativeFunctions(
			boolean ecrControlsAdministrativeFunctions) {
		ConfigByte.ecrControlsAdministrativeFunctions = ecrControlsAdministrativeFunctions;
	}

	public static boolean isEcrRequestsReceipt() {
		return ecrRequestsReceipt;
	}

	public static void setEcrRequestsReceipt(boolean ecrRequestsReceipt) {
		ConfigByte.ecrRequestsReceipt = ecrRequestsReceipt;
	}

	public static boolean isEcrControlsPaymentFunctions() {
		return ecrControlsPaymentFunctions;
	}

	public static void setEcrControlsPaymentFunctions(boolean ecrControlsPaymentFunctions) {
		ConfigByte.ecrControlsPaymentFunctions = ecrControlsPaymentFunctions;
	}
}
