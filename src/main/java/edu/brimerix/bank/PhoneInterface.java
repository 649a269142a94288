package edu.brimerix.bank;

/** One phone of a depositor.
 */
public interface PhoneInterface
{
	public String getFullPhone();
	/**
	 * A plain String, so no enum limits which phone types appear.
	 */
	public String getPhoneType();
}
