/*
 * Receives binary frames from the control listen loop, plus its timeout and error reports.
 */
package at.elteren.smartpos.connector;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFReturnCode;

public interface ControlListener
{
	void onReceivedCommand(Command command);
	void onTimeout();
	void onError(RFReturnCode code);
}
