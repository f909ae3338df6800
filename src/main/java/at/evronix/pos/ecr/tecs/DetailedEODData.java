/*
 * Mutable bean for one card brand's end-of-day figures: credit count, credit amount, tip, credit
 * total, debit count and debit total. Fields start at null or zero, and no setter validates its
 * input or derives one value from another.
 */
package at.evronix.pos.ecr.tecs;

public class DetailedEODData {

	private String cardBrand;
	private int creditCount;
	private double creditAmount;
	private double tipAmount;
	/**
	 * Stored exactly as set; it is not computed from creditAmount and tipAmount, and like the
	 * other sums it is a double.
	 */
	private double creditTotal;
	private int debitCount;
	private double debitTotal;
	
	public String getCardBrand() {
		return cardBrand;
	}
	public void setCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
	}
	public int getCreditCount() {
		return creditCount;
	}
	public void setCreditCount(int creditCount) {
		this.creditCount = creditCount;
	}
	public double getCreditAmount() {
		return creditAmount;
	}
	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}
	public double getTipAmount() {
		return tipAmount;
	}
	public void setTipAmount(double tipAmount) {
		this.tipAmount = tipAmount;
	}
	public double getCreditTotal() {
		return creditTotal;
	}
	public void setCreditTotal(double creditTotal) {
		this.creditTotal = creditTotal;
	}
	public int getDebitCount() {
		return debitCount;
	}
	public void setDebitCount(int debitCount) {
		this.debitCount = debitCount;
	}
	public double getDebitTotal() {
		return debitTotal;
	}
	public void setDebitTotal(double debitTotal) {
		this.debitTotal = debitTotal;
	}

}
