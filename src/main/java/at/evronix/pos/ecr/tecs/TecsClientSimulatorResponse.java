/*
 * Simulates a terminal reply to one fixed-width request string. The constructor accepts the
 * request only when its four-digit prefix matches the string length. build() slices fields at
 * fixed offsets and picks a response code from the message type and amount. It fills in random
 * authorization, card and reference values and adds its own length prefix. getResponseString
 * returns an empty string until build runs on an accepted request.
 */
package at.evronix.pos.ecr.tecs;

import java.util.Random;

import org.apache.log4j.Logger;

public class TecsClientSimulatorResponse
{
    Logger log;
    int msgLength = -1;
    String req;
    String res = "";
	
	boolean isOk = false;

    public TecsClientSimulatorResponse(String request)
	{
		this.req = request;

		log = Logger.getLogger(TecsClientSimulatorResponse.class);

		try
		{
            // Stays -1 when the first four characters are missing or are not a number, and the
            // exception is only printed.
            msgLength = Integer.parseInt(req.substring(0, 4));
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		// The prefix must equal the length minus 3, so a 200-character request is accepted only
		// when it starts with "0197".
		if (msgLength == (req.length()-4+1))
			isOk = true;
		else
			isOk = false;
    }

    public int getMsgLength()
    {
        return msgLength;
    }

    public String getResponseString()
    {
        return res;
    }

    public void build()
    {
		if (isOk)
		{
			log.debug("Parse request and build response string...");

			long origTxId = 0;

			// These offsets need a request of at least 130 characters, and a shorter one throws
			// StringIndexOutOfBoundsException out of build.
			String cardNumber = req.substring(44, 84);
			String transId = req.substring(4, 24); // für response übernehmen
			String msgType = req.substring(24, 28);
			String datetime = req.substring(28, 42); // für response übernehmen
			String transType = req.substring(42, 44);
			String amount = req.substring(88, 99);
			String receiptNumber = req.substring(110, 130);

			res = "";
			res += transId; // tranId
			res += "0002"; // pinpad id
			res += datetime;

			// random authorization code made of a letter, digits and a letter
			String[] randomLetter = {"A", "B", "R", "U", "T", "Z", "V", "S", "X", "M", "F"};
			// Indices are drawn from 0 to 9 only, so the last letter is never picked. The middle
			// number has one to seven digits, giving three to nine characters.
			String randomAuth = randomLetter[(int) (Math.random() * 10)] + (int) (Math.random() * 10000000) + randomLetter[(int) (Math.random() * 10)];
			// Right-aligned to exactly nine characters, so "B42T" becomes five spaces followed by
			// "B42T".
			res += String.format("%1$9.9s", randomAuth);

			// Parsed outside the try below, so a non-numeric message type throws out of build.
			int intMsgType = Integer.parseInt(msgType);
			// Integer division drops the last two digits, so "00000800150" gives 8001. Values
			// above the int range throw NumberFormatException.
			int msgAmount = Integer.parseInt(amount)/100;
			try
			{
				// Every branch appends a 4-character code and 80 characters of padded or cut text,
				// which keeps the reply layout fixed.
				switch(intMsgType)
				{
					case 1:
						// For message type 1 the reduced amount selects a simulated error, and any
						// value not listed is approved with 0000.
						switch(msgAmount) {
							case 8001:
								res+="8001"; //response code
								res+=String.format("%-80.80s","Parsing error");
								break;
							case 8002:
								res+="8002"; //response code
								res+=String.format("%-80.80s","Message Type not supported");
								break;
							case 8003:
								res+="8003"; //response code
								res+=String.format("%-80.80s","PinPad device error");
								break;
							case 8004:
								res+="8004"; //response code
								res+=String.format("%-80.80s","Transaction canceled by PinPad");
								break;
							case 8005:
								res+="8005"; //response code
								res+=String.format("%-80.80s","Transaction declined by PinPad");
								break;
							case 8006:
								res+="8006"; //response code
								res+=String.format("%-80.80s","Communication with TecsEngine failed");
								break;
							case 8007:
								res+="8007"; //response code
								res+=String.format("%-80.80s","Invalid card number");
								break;
							case 8008:
								res+="8008"; //response code
								res+=String.format("%-80.80s","Technical cancellation failed");
								break;
							case 8009:
								res+="8009"; //response code
								res+=String.format("%-80.80s","Technical cancellation");
								break;
							case 8010:
								res+="8010"; //response code
								res+=String.format("%-80.80s","Invalid response code from TecsEngine");
								break;
							case 8011:
								res+="8011"; //response code
								res+=String.format("%-80.80s","Unable to read magswipe");
								break;
							case 8012:
								res+="8012"; //response code
								res+=String.format("%-80.80s","ECRNotification communication failed");
								break;
							case 8013:
								res+="8013"; //response code
								res+=String.format("%-80.80s","PinPad not operable");
								break;
							case 8014:
								res+="8014"; //response code
								res+=String.format("%-80.80s","PinPad busy (transaction in progress)");
								break;
							case 9001:
								res+="9001"; //response code
								res+=String.format("%-80.80s","Invalid message received");
								break;
							case 9002:
								res+="9002"; //response code
								res+=String.format("%-80.80s","Invalid transaction");
								break;
							case 9003:
								res+="9003"; //response code
								res+=String.format("%-80.80s","Invalid amount");
								break;
							case 9004:
								res+="9004"; //response code
								res+=String.format("%-80.80s","Invalid currency");
								break;
							case 9005:
								res+="9005"; //response code
								res+=String.format("%-80.80s","Invalid transaction number");
								break;
							case 9006:
								res+="9006"; //response code
								res+=String.format("%-80.80s","Technical error: connection failed");
								break;
							case 9008:
								res+="9008"; //response code
								res+=String.format("%-80.80s","Invalid card number");
								break;
							case 9009:
								res+="9009"; //response code
								res+=String.format("%-80.80s","Invalid terminal number");
								break;
							case 9010:
								res+="9010"; //response code
								res+=String.format("%-80.80s","CVV/CVC2 must be present");
								break;
							case 9011:
								res+="9011"; //response code
								res+=String.format("%-80.80s","Invalid amount");
								break;
							case 9013:
								res+="9013"; //response code
								res+=String.format("%-80.80s","Invalid acquirer");
								break;
							case 9901:
								res+="9901"; //response code
								res+=String.format("%-80.80s","Technical error: internal application error");
								break;
							case 9902:
								res+="9902"; //response code
								res+=String.format("%-80.80s","Technical error: database");
								break;
							// These three amounts all report code 9010 and not their own value.
							case 9906:
								res+="9010"; //response code
								res+=String.format("%-80.80s","CVV/CVC2 must be present");
								break;
							case 9908:
								res+="9010"; //response code
								res+=String.format("%-80.80s","CVV/CVC2 must be present");
								break;
							case 9909:
								res+="9010"; //response code
								res+=String.format("%-80.80s","CVV/CVC2 must be present");
								break;
							default:
								res+="0000"; //response code
								res+=String.format("%-80.80s","Approved transaction");
								break;
						}
						break;
					// Message types 9, 11 and 13 are approved, and every other type except 1 gets
					// 9002.
					case 9:
						res+="0000"; //response code
						res+=String.format("%-80.80s","Approved transaction");
						break;
					case 11:
						res+="0000"; //response code
						res+=String.format("%-80.80s","Approved transaction");
						break;
					case 13:
						res+="0000"; //response code
						res+=String.format("%-80.80s","Approved transaction");
						break;
					default:
						res+="9002"; //response code
						res+=String.format("%-80.80s","Invalid transaction");
						break;

				}
			}
			catch(NumberFormatException e)
			{
				res+="8103"; //response code
				res+=String.format("%-80.80s","This is not a valid message type");
				e.printStackTrace();
			}

			//Auswahl zwischen Visa, Vpay, Mastercard, Maestro, AMEX
			Random generate = new Random();
			// One index picks both the card number and the brand, so the two stay paired.
			int randomInt = generate.nextInt(5);
			String[] randomNumber = {"6799998900000010062_1412", "5413330089010038_1412", "7849999999000000401_1612", "6549999900000000732_1412", "4559999000000433321_1412"};
			String[] randomBrand = {"VISA", "VPAY", "MASTERCARD", "MAESTRO", "AMEX"};

			// Uses the same reduced amount: 10 gives the fixed "L " marker and the ELV text, and
			// anything else gives two random letters and the chosen brand.
			switch(msgAmount)
			{
				case 10: // Lastschrift
					res+="L ";
					res+=String.format("%1$-40.40s", randomNumber[randomInt]);
					res+=String.format("%1$-40.40s","ACME UPC ELV;ELV");
					break;
				default:
					res+=randomLetter[(int)(Math.random()*10)]+randomLetter[(int)(Math.random()*10)];
					res+=String.format("%1$-40.40s", randomNumber[randomInt]);
					res+=String.format("%1$-40.40s","ACME UPC;"+randomBrand[randomInt]);
					break;
			}


			String randomVU = "";
			// Runs for i from 1 to 15, giving exactly 15 digits.
			for(int i=1;i< 16;i++)
			{
				randomVU+=generate.nextInt(10);
			}
			res+= String.format("%1$-15.15s", randomVU);
			res+=String.format("%1$12.12s","");
			res+=String.format("%1$9.9s","");
			// For types 9 and 13 the original transaction id is the card field after its first
			// four characters, trimmed. A non-numeric value there throws out of build, and other
			// types keep 0.
			if((intMsgType==13)||(intMsgType==9)) {
			  origTxId = Long.parseLong(cardNumber.substring(4, cardNumber.length()).trim());
			}
			// Zero-padded to 20 digits, so 12345 becomes 00000000000000012345.
			res+=String.format("%1$020d",origTxId);
			String randomSTAN = "";
			for(int i=1;i< 7;i++)
			{
				randomSTAN+=generate.nextInt(10);
			}
			res+=String.format("%1$-6.6s", randomSTAN);
			res+=String.format("%1$6.6s","");
			res+=String.format("%1$3.3s","201");
			res+=String.format("%1$250.250s","");
			res+=String.format("%1$20.20s","");
			res+=String.format("%1$-20.20s",amount);
			res+=String.format("%1$20.20s","");
			res+=String.format("%1$25.25s","");
			res+=String.format("%1$50.50s","");
			res+=String.format("%1$100.100s","");
			res+=String.format("%1$100.100s","");
			res+=String.format("%1$100.100s","");
			res+=String.format("%1$20.20s","");

			// Every piece has a fixed width, so the body is 989 characters and the prefix, which
			// counts its own four characters, is always "0993".
			res = String.format("%04d", (res.length()+4))+res;
			// Added after the prefix is computed, so the newline is not counted in it.
			res+="\n";
		}
		else
		{
			log.debug("Cannot build response string.");
		}
    }
}
