/*
 * Receives contactless card results as a hex ID plus raw bytes, optionally with card digits, or an
 * error code and message.
 */
package at.evronix.pos.ecr.smartpos;

import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.Pair;

public interface CTLSCardListener {
    void onCardRead(String uuid, byte[] rawData);

    void onCardRead(String uuid, byte[] rawData, Pair<RFReturnCode, byte[]> cardDigits);

    void onError(String code, String message);
}
