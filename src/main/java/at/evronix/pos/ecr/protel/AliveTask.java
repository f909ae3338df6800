/*
 * Closes the protocol's client socket once no data packet has been recorded for a set number of
 * milliseconds. PMS schedules one such task per timer and moves lastAlive forward on each message.
 */
package at.evronix.pos.ecr.protel;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

public class AliveTask extends TimerTask {
	PMS protocol;
	int mseconds;
	public AliveTask(PMS p){
		protocol = p;
		mseconds = 60000;
	}
	public AliveTask(PMS p, int milliSeconds){
		protocol = p;
		mseconds = milliSeconds;
	}
	@Override
	public void run() {
		Calendar c = Calendar.getInstance();
		c.setTime(protocol.lastAlive);
		c.add(Calendar.MILLISECOND, mseconds);
		Date now = new Date();
		try {
			protocol.log.debug("Last data packet at "+protocol.lastAlive+", timeout at "+c.getTime());
			if (c.getTime().before(now)) {
				// Integer division, so 90000 ms logs as 90.
				protocol.log.info("No datapacket since "+mseconds/1000+" seconds. Closing socket.");
				protocol.getClientSocket().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
