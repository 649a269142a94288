package edu.brimerix.dbobj;

/** One record of the xaction table: the vendor and the amount.
 */
public class XaObj
{
	public String vend_id;
	/**
	 * A double; the tests store negative amounts such as -25.5.
	 */
	public double amt_effect;
}
