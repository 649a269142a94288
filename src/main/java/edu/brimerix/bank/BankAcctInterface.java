package edu.brimerix.bank;

/** A bank account, as it is put into the database.
 */
public interface BankAcctInterface
{
	public String getAcctHolder();
	/**
	 * A double, so amounts are binary floating point, not exact cents.
	 */
	public double getAcctValue();
	public AcctType getAcctType();
	public java.util.Date getDateOpened();  // Could be null
	public String getSpecialInfo();
	public Depositor getDepositor();
}
