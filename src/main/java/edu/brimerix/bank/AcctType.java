package edu.brimerix.bank;

/** The kinds of bank account.
 */
public enum AcctType
{
	/**
	 * Reordering these constants changes their ordinal() values and compareTo order.
	 */
	ACCT_CHECKING, ACCT_SAVINGS, ACCT_CC, ACCT_CD
}
