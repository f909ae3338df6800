/*
 * Converts a Transaction into a fixed-width text message and parses a text message into a
 * Response. buildMessage checks each field against its maximum width, pads it with leading zeros
 * or trailing spaces, joins the fields in a fixed order and prefixes a four-digit length that
 * counts itself. readMessage walks the response fields in order and fills each one only while the
 * declared length still covers it, then reads an optional self-counting extra-data block. The two
 * padding helpers serve buildMessage.
 */
package at.elteren.smartpos.connector;

import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.TransactionFieldException;

public class MessageBuilder
{

	/**
	 * Required fields (ID, msgType, dateTime) throw when null or empty, and optional ones become
	 * padding. A field that is too long throws with its actual and maximum length before anything
	 * is joined. sourceID and originInd get defaults written back into the passed transaction, so
	 * the caller sees "01" and "0" afterwards.
	 */
	public static String buildMessage(Transaction transaction) throws TransactionFieldException
	{
		if (transaction.ID == null || transaction.ID.isEmpty())
			throw new TransactionFieldException("ID");
		else if (transaction.ID.length() > 20)
			throw new TransactionFieldException("ID", transaction.ID.length(), 20);
		
		// fillZeros right-aligns, so an ID of "123" becomes seventeen zeros followed by "123".
		String transID = fillZeros(transaction.ID, 20);
		
		if (transaction.msgType == null || transaction.msgType.isEmpty())
			throw new TransactionFieldException("msgType");
		else if (transaction.msgType.length() > 4)
			throw new TransactionFieldException("msgType", transaction.msgType.length(), 4);
		
		String msgType = fillZeros(transaction.msgType, 4);
		
		if (transaction.dateTime == null || transaction.dateTime.isEmpty())
			throw new TransactionFieldException("dateTime");
		else if (transaction.dateTime.length() > 14)
			throw new TransactionFieldException("dateTime", transaction.dateTime.length(), 14);
		
		String dateTime = fillZeros(transaction.dateTime, 14);
		
		if(transaction.sourceID == null || transaction.sourceID.isEmpty())
			transaction.sourceID = "01";
		else if(transaction.sourceID.length() > 2)
			throw new TransactionFieldException("sourceID", transaction.sourceID.length(), 2);
		
		String sourceID = fillZeros(transaction.sourceID, 2);
		
		if (transaction.cardNum != null && transaction.cardNum.length() > 40)
			throw new TransactionFieldException("cardNum", transaction.cardNum.length(), 40);
		
		// fillSpaces left-aligns, and a null card number becomes 40 spaces.
		String cardNum = fillSpaces(transaction.cardNum, 40);
		
		if(transaction.cvc2 != null && transaction.cvc2.length() > 4)
			throw new TransactionFieldException("cvc2", transaction.cvc2.length(), 4);
		
		String cvc2 = fillSpaces(transaction.cvc2, 4);
		
		if (transaction.amount != null && transaction.amount.length() > 11)
			throw new TransactionFieldException("amount", transaction.amount.length(), 11);
		
		// An amount of "1500" becomes "00000001500"; the text is not checked for digits.
		String amount = fillZeros(transaction.amount, 11);
		
		if (transaction.currency != null && transaction.currency.length() > 3)
			throw new TransactionFieldException("currency", transaction.currency.length(), 3);
		
		String currency = fillSpaces(transaction.currency, 3);
		
		if (transaction.terminalNum != null && transaction.terminalNum.length() > 8)
			throw new TransactionFieldException("terminalNum", transaction.terminalNum.length(), 8);
		
		String terminalNum = fillZeros(transaction.terminalNum, 8);
		
		if (transaction.receiptNum != null && transaction.receiptNum.length() > 20)
			throw new TransactionFieldException("receiptNum", transaction.receiptNum.length(), 20);
		
		String receiptNum = fillZeros(transaction.receiptNum, 20);
		
		if (transaction.paymentReason != null && transaction.paymentReason.length() > 39)
			throw new TransactionFieldException("paymentReason", transaction.paymentReason.length(), 39);
		
		String paymentReason = fillSpaces(transaction.paymentReason, 39);
		
		if (transaction.transPlace != null && transaction.transPlace.length() > 13)
			throw new TransactionFieldException("transPlace", transaction.transPlace.length(), 13);
		
		String transactionPlace = fillSpaces(transaction.transPlace, 13);
		
		if (transaction.authorNum != null && transaction.authorNum.length() > 9)
			throw new TransactionFieldException("authorNum", transaction.authorNum.length(), 9);
		
		String authorNum = fillSpaces(transaction.authorNum, 9);
		
		// originInd is padded with spaces, while the other one-character field, txOrigin, is
		// padded with zeros.
		if (transaction.originInd == null || transaction.originInd.isEmpty())
			transaction.originInd = "0";
		else if (transaction.originInd.length() > 1)
			throw new TransactionFieldException("originInd", transaction.originInd.length(), 1);
		
		String transOrig = fillSpaces(transaction.originInd, 1);
		
		if (transaction.password != null && transaction.password.length() > 8)
			throw new TransactionFieldException("password", transaction.password.length(), 8);
		
		String password = fillSpaces(transaction.password, 8);
		
		// Errors for this field are reported under the name userdata.
		if (transaction.ecrdata != null && transaction.ecrdata.length() > 250)
			throw new TransactionFieldException("userdata", transaction.ecrdata.length(), 250);
		
		String userData = fillSpaces(transaction.ecrdata, 250);
		
		if (transaction.langCode != null && transaction.langCode.length() > 2)
			throw new TransactionFieldException("langCode", transaction.langCode.length(), 2);
		
		String language = fillSpaces(transaction.langCode, 2);
		
		if (transaction.desCurrency != null && transaction.desCurrency.length() > 3)
			throw new TransactionFieldException("desCurrency", transaction.desCurrency.length(), 3);
		
		String desiredCurrency = fillSpaces(transaction.desCurrency, 3);
		
		if (transaction.receiptLayout != null && transaction.receiptLayout.length() > 2)
			throw new TransactionFieldException("receiptLayout", transaction.receiptLayout.length(), 2);
		
		String receiptLayout = fillZeros(transaction.receiptLayout, 2);
		
		if (transaction.txOrigin != null && transaction.txOrigin.length() > 1)
			throw new TransactionFieldException("txOrigin", transaction.txOrigin.length(), 1);
		
		// A null txOrigin becomes the single character "0".
		String txOrigin = fillZeros(transaction.txOrigin, 1);
		
		if (transaction.personalID != null && transaction.personalID.length() > 50)
			throw new TransactionFieldException("personalID", transaction.personalID.length(), 50);
		
		String personalID = fillSpaces(transaction.personalID, 50);
		
		// The field widths add up to 504 characters, so every built message is 508 characters
		// long.
		String msg = transID
				+ msgType
				+ dateTime
				+ sourceID
				+ cardNum
				+ cvc2
				+ amount
				+ currency
				+ terminalNum
				+ receiptNum
				+ paymentReason
				+ transactionPlace
				+ authorNum
				+ transOrig
				+ password
				+ userData
				+ language
				+ desiredCurrency
				+ receiptLayout
				+ txOrigin
				+ personalID;
		
		// The length counts its own four digits: 504 + 4 gives "0508".
		String length = fillZeros(String.valueOf(msg.length() + 4), 4);
	
		return length + msg;
	}
	
	/**
	 * Expects message to start with a four-digit length and to hold at least that many characters;
	 * a header that is not a number throws NumberFormatException. read tracks the offset of the
	 * next field, starting after the header, and every field is kept as raw text.
	 */
	public static Response readMessage(String message)
	{
		Response response = new Response();
		
		response.length = message.substring(0, 4);
		
		int len = Integer.parseInt(response.length);
		int read = 4;
		
		// Each field is read only when it ends within the declared length, so a shorter message
		// leaves fields unset. With header "0135" the fields up to responseText fill offsets 4 to
		// 134, and transactionType, which would need 137, stays unset.
		if (len >= read + 20)
		{
			response.transID = message.substring(read, read + 20);
			read += response.transID.length();
		}
		if (len >= read + 4)
		{
			response.msgType = message.substring(read, read + 4);
			read += response.msgType.length();
		}
		
		if (len >= read + 14)
		{
			response.transactionDateTime = message.substring(read, read + 14);
			read += response.transactionDateTime.length();
		}
		if (len >= read + 9)
		{
			response.authorNum = message.substring(read, read + 9);
			read += response.authorNum.length();
		}
		if (len >= read + 4)
		{
			response.responseCode = message.substring(read, read + 4);
			read += response.responseCode.length();
		}
		if (len >= read + 80)
		{
			response.responseText = message.substring(read, read + 80);
			read += response.responseText.length();
		}
		if (len >= read + 2)
		{
			response.transactionType = message.substring(read, read + 2);
			read += response.transactionType.length();
		}
		if (len >= read + 40)
		{
			response.cardNum = message.substring(read, read + 40);
			read += response.cardNum.length();
		}
		if (len >= read + 40)
		{
			response.creditCardIssuer = message.substring(read, read + 40);
			read += response.creditCardIssuer.length();
		}
		if (len >= read + 15)
		{
			response.VUNum = message.substring(read, read + 15);
			read += response.VUNum.length();
		}
		if (len >= read + 12)
		{
			response.operatorID = message.substring(read, read + 12);
			read += response.operatorID.length();
		}
		if (len >= read + 9)
		{
			response.serienNR = message.substring(read, read + 9);
			read += response.serienNR.length();
		}
		if (len >= read + 20)
		{
			response.origTXID = message.substring(read, read + 20);
			read += response.origTXID.length();
		}
		if (len >= read + 6)
		{
			response.stan = message.substring(read, read + 6);
			read += response.stan.length();
		}
		if (len >= read + 6)
		{
			response.origStan = message.substring(read, read + 6);
			read += response.origStan.length();
		}
		if (len >= read + 3)
		{
			response.svc = message.substring(read, read + 3);
			read += response.svc.length();
		}
		if (len >= read + 250)
		{
			response.ecrData = message.substring(read, read + 250);
			read += response.ecrData.length();
		}
		if (len >= read + 20)
		{
			response.exchangeRate = message.substring(read, read + 20);
			read += response.exchangeRate.length();
		}
		if (len >= read + 20)
		{
			response.foreignTXAmount = message.substring(read, read + 20);
			read += response.foreignTXAmount.length();
		}
		if (len >= read + 20)
		{
			response.balanceAmount = message.substring(read, read + 20);
			read += response.balanceAmount.length();
		}
		if (len >= read + 25)
		{
			response.merchantName = message.substring(read, read + 25);
			read += response.merchantName.length();
		}
		if (len >= read + 50)
		{
			response.merchantAddress = message.substring(read, read + 50);
			read += response.merchantAddress.length();
		}
		if (len >= read + 100)
		{
			response.receiptHeader = message.substring(read, read + 100);
			read += response.receiptHeader.length();
		}
		if (len >= read + 100)
		{
			response.receiptFooter = message.substring(read, read + 100);
			read += response.receiptFooter.length();
		}
		if (len >= read + 100)
		{
			response.bonusPoints = message.substring(read, read + 100);
			read += response.bonusPoints.length();
		}
		if (len >= read + 20)
		{
			response.exFee = message.substring(read, read + 20);
			read += response.exFee.length();
		}
		// Trailing block: four digits giving its total size including those digits, then the data;
		// "0010" yields 6 characters of extra data.
		int extraLength = 0;
		
		if (len >= read + 4)
		{
			try
			{
				extraLength = Integer.parseInt(message.substring(read, read + 4));
				extraLength -= 4;
				read += 4;
			}
			catch (NumberFormatException exception)
			{
				// A size field that is not a number ends parsing and returns the fields read so
				// far.
				return response;
			}
		}
		
		// A length field below 4 announces no extra data
		if (len >= read + extraLength && extraLength > 0)
		{
			response.setExtraData(message.substring(read, read + extraLength));
		}
		
		return response;
	}
	
	/**
	 * Prepends zeros one at a time until the text has exactly length characters; the loop only
	 * grows the text, so callers must reject longer input first, as buildMessage does.
	 */
	private static String fillZeros(String text, int length)
	{
		if (text == null)
			text = "";
		
		StringBuilder stringBuilder = new StringBuilder(text);
		
		while (stringBuilder.length() != length)
			stringBuilder = new StringBuilder("0" + stringBuilder.toString());
		
		return stringBuilder.toString();
	}
	
	/**
	 * Same as fillZeros but appends spaces: "de" at width 4 becomes "de  ", and "EUR" at width 3
	 * stays as it is.
	 */
	private static String fillSpaces(String text, int length)
	{
		if (text == null)
			text = "";
		
		StringBuilder stringBuilder = new StringBuilder(text);
		
		while (stringBuilder.length() != length)
			stringBuilder = new StringBuilder(stringBuilder.toString() + " ");
		
		return stringBuilder.toString();
	}
	
}
