package at.evronix.pos.ecr.tecs;

import at.evronix.helper.TecsEODHelper;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.zvt.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * One TECS answer, cut at the fixed offsets TecsClientSimulator.generateResponse writes them: the
 * 4-digit length, transaction id, message type, date, auth code, response code and text, card data,
 * terminal data, the ';'-separated ECR data, receipt header, footer and bonus point fields, and the
 * extras block with its own 4-digit length.
 */
public class TecsResponse extends Response {

	private String messageType = "";
	private String iban = "";
	private String mandateId = "";
	/** the length prefix and the fixed fields up to the TAC; the extras follow */
	private static final int FIXED_LENGTH = 993;

	public TecsResponse(String message) {
		super();
		// Shorter messages are rejected before any field is read; only the extras block may be
		// missing.
		if (message.length() < FIXED_LENGTH) {
			throw new IllegalArgumentException("A TECS response has at least " + FIXED_LENGTH + " characters, this one " + message.length());
		}
		// A one-element array lets field() advance the read position. Every call moves it by the
		// full width, so the order of the calls below is the layout.
		int[] pos = { 4 };
		setTransactionId(field(message, pos, 20));
		messageType = field(message, pos, 4);
		try {
			setTransactionDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(field(message, pos, 14)));
		} catch (ParseException e) {
			log.debug("TecsResponse - no transaction date: " + e.getMessage());
		}
		setAuthCode(field(message, pos, 9).trim());
		setResponseCode(field(message, pos, 4).trim());
		// a terminal status request is answered with 8018, PinPad Ready
		setOk("0000".equals(getResponseCode())
				|| TecsMessageType.TERMINAL_STATUS.getCode().equals(messageType) && "8018".equals(getResponseCode()));
		setResponseText(field(message, pos, 80).trim());
		field(message, pos, 2); // transaction type
		setCard(field(message, pos, 40).trim());
		String issuer = field(message, pos, 40).trim();
		// Without ';' the acquirer is empty and the whole text is the brand, since indexOf gives
		// -1. For example, "ACME UPC;VISA" gives "ACME UPC" and "VISA".
		setAcquirer(issuer.contains(";") ? issuer.substring(0, issuer.indexOf(';')) : "");
		setBrand(issuer.substring(issuer.indexOf(';') + 1));
		setVu(field(message, pos, 15).trim());
		setOperator(field(message, pos, 12).trim());
		setSerialNo(field(message, pos, 9).trim());
		field(message, pos, 20); // original transaction id
		setStan(field(message, pos, 6).trim());
		field(message, pos, 6); // original stan
		field(message, pos, 3); // agreement id
		Map<String, String> ecrData = values(field(message, pos, 250));
		field(message, pos, 20); // exchange rate
		String foreignAmount = field(message, pos, 20).trim();
		// A blank or non-numeric field leaves the foreign amount unset.
		if (foreignAmount.matches("\\d+")) {
			setForeignAmount(Helper.BCDAmountToDouble(foreignAmount));
		}
		field(message, pos, 20); // balance amount
		setMerchantName(field(message, pos, 25).trim());
		field(message, pos, 50); // merchant address
		Map<String, String> header = values(field(message, pos, 100));
		String footer = field(message, pos, 100);
		Map<String, String> bonus = values(field(message, pos, 100));
		field(message, pos, 20); // TAC
		String extrasLength = field(message, pos, 4);
		// The extras length counts its own four digits, so "0014" reads 10 characters. Anything
		// but four digits gives no extras.
		String extras = extrasLength.matches("\\d{4}") ? field(message, pos, Integer.parseInt(extrasLength) - 4) : "";

		if (ecrData.containsKey("TIP")) {
			setTipAmount(Helper.BCDAmountToDouble(ecrData.get("TIP")));
		}
		if (ecrData.containsKey("TOTAL")) {
			setAmount(Helper.BCDAmountToDouble(ecrData.get("TOTAL")));
		}
		if (ecrData.containsKey("EOD")) {
			// EOD=TOTAL:<credit count>:<credit cents>:<debit count>:<debit cents>
			String[] eod = ecrData.get("EOD").split(":");
			setReconciliationData(ecrData.get("EOD"));
			setTotalCountCredit(Integer.parseInt(eod[1]));
			setTotalAmountCredit(Helper.BCDAmountToDouble(eod[2]));
			setTotalCountDebit(Integer.parseInt(eod[3]));
			setTotalAmountDebit(Helper.BCDAmountToDouble(eod[4]));
		}
		if (extras.startsWith("EOD_DATA=")) {
			setEodDetails(TecsEODHelper.parseDetailedTecsEODJson(extras.substring("EOD_DATA=".length())));
		}
		// diagnosis
		// the terminal reports its TID zero-padded; it is kept as the number the ECR is configured with
		String tid = ecrData.getOrDefault("TID", "");
		setHardwareTerminal(tid.matches("\\d+") ? String.valueOf(Long.parseLong(tid)) : tid);
		setHost(ecrData.getOrDefault("HOST", ""));
		setNetworkMedia(ecrData.getOrDefault("MEDIA", ""));
		setSwVersion(ecrData.getOrDefault("NAT", ""));
		setPackageVersion(ecrData.getOrDefault("PKG", ""));
		setTerminalIpAddress(header.getOrDefault("IP", ""));
		setTerminalSubnetMask(header.getOrDefault("SM", ""));
		setTerminalGateway(header.getOrDefault("GW", ""));
		setMacAddress(header.getOrDefault("MAC", ""));
		setFirmwareVersion(bonus.getOrDefault("FW", ""));
		setSdkVersion(bonus.getOrDefault("SDK", ""));
		if (bonus.containsKey("SN")) {
			// A serial number in the bonus field replaces the one from the fixed field.
			setSerialNo(bonus.get("SN"));
		}
		if (TecsMessageType.CONNECTION_STATUS.getCode().equals(messageType)) {
			setConnectionStatus(getResponseText());
		}
		setFooter(footer);
		iban = ecrData.getOrDefault("IBAN", "");
		mandateId = ecrData.getOrDefault("MANDATE", "");
	}

	/**
	 * The card field holds the PAN and the expiry as YYMM, joined by '_'.
	 */
	private void setCard(String card) {
		String[] parts = card.split("_");
		setCardNumber(parts[0]);
		if (parts.length > 1 && parts[1].length() == 4) {
			// YYMM becomes MM/YY; for example, "2612" gives "12/26". An expiry of any other length
			// is ignored.
			setExpiry(parts[1].substring(2, 4) + "/" + parts[1].substring(0, 2));
		}
	}

	/**
	 * The footer of a card payment lists the cardholder verification text, "AID: ", "AC: ", "CVM: ",
	 * "RRN," and "CTLS", separated by ';'.
	 */
	private void setFooter(String footer) {
		boolean cvmSet = false;
		for (String element : footer.trim().split(";")) {
			if (element.startsWith("AID: ")) {
				setApplicationIdentifier(element.substring(5));
			} else if (element.startsWith("AC: ")) {
				setActionCode(element.substring(4));
			} else if (element.equals("CTLS")) {
				setContactless(true);
			} else if (!cvmSet && footer.contains("AID: ") && !element.contains(":") && !element.contains(",")) {
				setCVM(element);
				setSignature(element.contains("SIGNATURE"));
				cvmSet = true;
			}
		}
	}

	/**
	 * @return the next length characters, or what is left of the message
	 */
	private static String field(String message, int[] pos, int length) {
		// The bounds are clamped, so a read past the end gives a short or empty string instead of
		// throwing; pos still advances by length.
		int from = Math.min(pos[0], message.length());
		int to = Math.min(pos[0] + length, message.length());
		pos[0] += length;
		return message.substring(from, to);
	}

	/**
	 * @return the KEY=value pairs of a ';'-separated field
	 */
	private static Map<String, String> values(String data) {
		Map<String, String> map = new HashMap<>();
		for (String element : data.trim().split(";")) {
			int eq = element.indexOf('=');
			// Elements without '=' or with nothing before it are skipped. Keys are upper-cased, so
			// "tip=" matches "TIP", and a repeated key keeps its last value.
			if (eq > 0) {
				map.put(element.substring(0, eq).trim().toUpperCase(), element.substring(eq + 1).trim());
			}
		}
		return map;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getIBAN() {
		return iban;
	}

	public String getMandateId() {
		return mandateId;
	}

	@Override
	public void setTransactionType(TransactionType transactionType) {
		super.setTransactionType(transactionType);
	}

	@Override
	public void setAmount(double amount) {
		super.setAmount(amount);
	}

	@Override
	public void setCurrency(String currency) {
		super.setCurrency(currency);
	}

	@Override
	public void setTerminal(String terminal) {
		super.setTerminal(terminal);
	}

	@Override
	public String getHardwareTerminalID() {
		return super.getHardwareTerminalID();
	}

	@Override
	public void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID) {
		super.setDiagnosisReturnsDifferentTID(diagnosisReturnsDifferentTID);
	}

	@Override
	public void setReference(String reference) {
		super.setReference(reference);
	}

	@Override
	public void setClientId(String clientId) {
		super.setClientId(clientId);
	}
}
