package edu.brimerix.bank;

/** The person behind an account: address and phones.
 */
public interface Depositor
{
	public String getStreetAddr();
	/**
	 * A String, so leading zeros in a postal code are kept.
	 */
	public String getPostalCode();
	public PhoneInterface[] getPhones();  // null when there are none
}
