/*
 * Turns the text in eodJson into one DetailedEODData per record by stripping quotes, cutting off
 * the wrapper, and splitting records on "},{" and fields on commas and colons. Keys map to
 * setters, amounts go through Helper.BCDAmountToDouble, and any exception yields an empty list.
 */
package at.evronix.helper;

import at.evronix.pos.ecr.tecs.DetailedEODData;
import at.evronix.pos.ecr.zvt.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TecsEODHelper {

   public static List<DetailedEODData> parseDetailedTecsEODJson(String eodJson) {
      List<DetailedEODData> detailedEODData = new ArrayList<>();

      // Unescapes &quot; and then removes every quote, so the keys and values are parsed as bare
      // tokens.
      eodJson = eodJson.replace("&quot;", "\"").replace("\"", "").trim();
      try {
    	  // Input that does not start with "{CBD:" or has 13 characters or fewer returns an empty
    	  // list without error.
    	  if (eodJson.startsWith("{CBD:") && eodJson.length()>13) {
    		 //remove "CBD" from the json string first
    		 String tmp = eodJson.substring(7, eodJson.length() - 3);
    		 String[] entries = tmp.replaceAll("(?m)^[ \t]*\r?\n", "").split(Pattern.quote("},{"));
    		 for (String entry : entries) {
				      DetailedEODData eodData = new DetailedEODData();
				      String[] parts = entry.split(",");
				      for (String part : parts) {
				    	 String[] item = part.split(":");
				    	 // Keys are trimmed and matched case-insensitively and unknown keys are
				    	 // skipped, but values are not trimmed; a field without a colon makes
				    	 // item[1] throw.
				    	 switch(item[0].trim().toUpperCase()) {
				    	 	case "CB":
				    	 		eodData.setCardBrand(item[1]);
				    	 		break;
				    	 	case "DC":
				    	 		eodData.setCreditCount(Integer.parseInt(item[1]));
				    	 		break;
				    	 	case "DA":
				    	 		eodData.setCreditAmount(Helper.BCDAmountToDouble(item[1]));
				    	 		break;
				    	 	case "TA":
                                Double tipAmount = Helper.BCDAmountToDouble(item[1]);
                                // A tip value of at most two characters whose conversion exceeds
                                // 1.0 is divided by 100, so a converted 50.0 becomes 0.5.
                                if (item[1].length()<=2 && tipAmount > 1.0) {
                                 tipAmount = tipAmount/100;
                                }
				    	 		eodData.setTipAmount(tipAmount);
				    	 		break;
				    	 	case "DT":
				    	 		eodData.setCreditTotal(Helper.BCDAmountToDouble(item[1]));
				    	 		break;
				    	 	case "CC":
				    	 		eodData.setDebitCount(Integer.parseInt(item[1]));
				    	 		break;
				    	 	case "CT":
				    	 		eodData.setDebitTotal(Helper.BCDAmountToDouble(item[1]));
				    	 		break;				    	 		
				    	 	default:
				    	 		break;
				    	 }
				      }
					  detailedEODData.add(eodData); 
    		 }
    	 } 
      } catch (Exception e) {
    	 // Discards records already parsed, so one bad field empties the whole result.
    	 return new ArrayList<DetailedEODData>();
      }
      
      return detailedEODData;
   }

}
