package at.evronix.pos.ecr.tecs;

/**
 * One card brand's end-of-day totals as the TECS simulator sums them up before it writes them into
 * the EOD_DATA of its answer; the simulator keeps the debit amount (the CT value it sends).
 */
public class TecsSimulatorDetailedEOD extends DetailedEODData {

	private double debitAmount;

	public double getDebitAmount() {
		return debitAmount;
	}

	/**
	 * Stores the value as given. No rounding or sign check is applied, and the field is 0.0 until
	 * set.
	 */
	public void setDebitAmount(double debitAmount) {
		this.debitAmount = debitAmount;
	}
}
