package edu.brimerix.dbobj;

import edu.brimerix.bank.AcctType;
import edu.brimerix.bank.BankAcctInterface;
import edu.brimerix.bank.Depositor;
import edu.brimerix.bank.PhoneInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Management of the actual database operations, connect and disconnect.
 * This class is implemented as a singleton, though not using the advanced
 * features when creating multiple threaded programs.
 */
public class DBServer
{
	private Connection connection;

	// This is the singleton pattern.  There will only be 1 instance of
	// of this class in the system.
	private DBServer()
	{
		// Not connected until connect() is called.
		connection = null;
	}

	// How to use:  DBServer db = getInstance();
	public static DBServer getInstance()
	{
		// First one in gets to make it, a brand new DBServer object
		if( inst == null )
			inst = new DBServer();
		return(inst);
	}

	/** Pick up the vendor id and amount for each
	 * record in the xaction table.  This list will be in internal order,
	 * so you need to sort to get the order you want.
	 */
	public List<XaObj> getXAList()
	{
		Statement st = null;
		ResultSet rs = null;
		List<XaObj> lst = new LinkedList<XaObj>();

		try
		{
			// Requires a successful connect() first; with a null connection this throws
			// NullPointerException, which the SQLException catch does not handle.
			st = connection.createStatement();
			rs = st.executeQuery( "SELECT vend_id, amt_effect from xaction" );
			while( rs.next() )
			{	// Put all the found stuff into a regular object, and add to the list
				XaObj xa = new XaObj();
				xa.amt_effect = rs.getDouble("amt_effect");
				xa.vend_id = rs.getString("vend_id");
				lst.add( xa );
			}
		}
		catch( SQLException se )
		{	System.out.println( "Error:"+se );
		}
		// Never null. After an SQLException it holds only the rows read before the failure,
		// possibly none.
		return( lst );
	}

	/** Print the name of each record in the vendor table.
	 */
	public void showVendors()
	{
		Statement st = null;
		ResultSet rs = null;

		try
		{
			st = connection.createStatement();
			rs = st.executeQuery( "SELECT vend_name from vendor" );
			while( rs.next() )
			{	// Print each vendor name found
				String vn = rs.getString("vend_name");
				System.out.println( "Name:" + vn );
			}
		}
		catch( SQLException se )
		{	System.out.println( "Error:"+se );
		}
	}

	/** Connects us to the named Derby database, unless already connected.
	 *
	 */
	public void connect( String qualDBName )
	{
		// Returns without checking the name, so connecting to a different database requires
		// closeDB() first.
		if( connection != null )  // If it's not null,  return
			return;
		try
		{
			if( qualDBName == null )
				throw new SQLException( "No db name given" );
			// Else it's ok to continue
			String dbUrl =  "jdbc:derby:"+qualDBName;
			// A URL that ends at the prefix's colon names no database. This RuntimeException is
			// not caught below and goes to the caller, unlike the null case, which is only
			// printed.
			if( dbUrl.endsWith(":") )
				throw new RuntimeException( "Must complete the url above, then comment out this throw" );

			// Obtain our connection to the database.  Key is the dbUrl!
			connection = DriverManager.getConnection( dbUrl );
		}
		catch( SQLException sqe )
		{	System.out.println( "Opening problem:"+sqe );
		}
	}

	/** Close out our connection to the database.
	 */
	public void closeDB()
	{
		try { if( connection != null )
			connection.close();
		}
		catch( SQLException e )
		{} // Ignore if not open.
		// Reset even if close() failed, so a later connect() opens a fresh connection.
		connection = null;
	}

	///////////////////////////////////////////////////////////////////////
	// Actual table manipulation
	///////////////////////////////////////////////////////////////////////

	public static void createDBData( String dbName )
	{
		Connection c = null;
		String dbUrl =  "jdbc:derby:"+dbName;
		if( dbUrl.endsWith(":") )
			throw new RuntimeException( "Database URL not set correctly" );
		try
		{	// Create a list here.  This can be done in any procedure.
			// BankCust is an inner (non-static) class, so building the list needs an enclosing
			// DBServer instance; that is why this static method goes through getInstance().
			ArrayList<BankAcctInterface> lst = getInstance()._getStudentAcctsList();

			// This method opens and closes its own connection, separate from the singleton's
			// connection, so connect() is not needed for it.
			c = DriverManager.getConnection( dbUrl );

			// Pre-compile the statements we intend to use.  Has speed benefits.
			PreparedStatement psBA = c.prepareStatement( "INSERT INTO BankAcct (ba_id,ba_holder,ba_value,ba_type,ba_dtopen,ba_special_info,ba_howadded) VALUES(default,?,?,?,?,?,?)" );
			PreparedStatement psDep = c.prepareStatement( "INSERT INTO depositor (dp_id,dp_ba_id,dp_addr,dp_postal_code) VALUES(default,?,?,?)" );
			PreparedStatement psPh = c.prepareStatement( "INSERT INTO phones(ph_id,ph_depo_key,ph_type,ph_full_phone) VALUES(default,?,?,?)" );

			// Now add all of our data.
			for( int bai = 0; bai < lst.size(); bai++ )
			{	// Turn off commits, either all go in or none.
				// Auto-commit stays off for the whole loop and the only commit() is after it, so
				// every account, depositor and phone goes in as one transaction, and any exception
				// rolls back all of them.
				c.setAutoCommit(false);

				// Slightly convoluted, but there is no way (yet) to
				// directly add a List object (like BankAcctInterface)
				// into a statement.
				BankAcctInterface ba = lst.get( bai );
				// Cleared for each account so no value from the previous row is reused.
				psBA.clearParameters();
				System.out.println( "Working on holder:"+ba.getAcctHolder() );
				psBA.setString( 1, ba.getAcctHolder() );
				psBA.setDouble( 2, ba.getAcctValue() );
				// Convert the enum value to string to match what the DB
				// expects.
				switch( ba.getAcctType() )
				{
					case ACCT_CHECKING: psBA.setString( 3, "ch" );
						break;
					case ACCT_SAVINGS: psBA.setString( 3, "sav" );
						break;
					case ACCT_CC: psBA.setString( 3, "cc" );
						break;
					case ACCT_CD: psBA.setString( 3, "cd" );
						break;
					// Just let it go to default for now.
					default:
				}
				// If there is no date for it in the imported list, assign it a recent date
				if( ba.getDateOpened() == null )
					psBA.setDate( 4, new java.sql.Date( new java.util.Date().getTime()-663723 ) );
				else
					psBA.setDate( 4, new java.sql.Date( ba.getDateOpened().getTime() ) );
				psBA.setString( 5, ba.getSpecialInfo() );
				// Every row inserted by this method is tagged "legacy" in ba_howadded.
				psBA.setString( 6, "legacy" );
				psBA.executeUpdate();
				// Get the last id (identity) of elment added to the table
				int lastBAId = getLastIdentity( c );

				psDep.clearParameters();
				psDep.setInt( 1, lastBAId );
				// Only the street address and postal code are stored; personID and uniqueID are
				// never written to the database.
				psDep.setString( 2, ba.getDepositor().getStreetAddr() );
				psDep.setString( 3, ba.getDepositor().getPostalCode() );
				psDep.executeUpdate();
				// Read before any phone insert, so every phone row of this account points at this
				// depositor.
				int lastDepId = getLastIdentity( c );

				// Add the phones related to this depositor, if any
				PhoneInterface[] phones = ba.getDepositor().getPhones();
				if( phones != null )
				{
					for( int i = 0; i<phones.length; i++ )
					{
						PhoneInterface pi = phones[i];
						psPh.clearParameters();
						psPh.setInt( 1, lastDepId );
						psPh.setString( 2, pi.getPhoneType() );
						psPh.setString( 3, pi.getFullPhone() );
						psPh.executeUpdate();
					}
				}
			}
			// Assuming we didn't generate any exceptions, use this commit() method.
			c.commit();
		}
		catch( Exception e )
		{	try
			{
			c.rollback();
			}catch( Exception e1 ){}
			System.err.println( "error adding:"+e );
			e.printStackTrace();
		}
		finally
		{
			try {c.close();}catch( Exception e1 )
			{} // Yet another trap
		}
	}

	/**
	 * Uses the caller's connection because the identity value belongs to a single connection.
	 * Exactly one row is expected, and no row is raised as an SQLException so createDBData rolls
	 * back.
	 */
	private static int getLastIdentity( Connection conn ) throws SQLException
	{
		Statement s = conn.createStatement();
		ResultSet rs = null;
		// It is done with a query on the connection, just like regular queries
		String q  = "VALUES IDENTITY_VAL_LOCAL()";
		rs = s.executeQuery( q );
		if( rs.next() )
			return( rs.getInt(1) );
		throw new SQLException( "No identity found!" );
	}

	///////////////////////////////////////////////////////////////
	// Start Private methods
	///////////////////////////////////////////////////////////////

	final class BankCust implements BankAcctInterface
	{
		private String acctHolder,uniqueID,personID,cmmts;
		private double acctValue;
		private AcctType aType;
		private java.util.Date dtOpen;
		private List<PhoneInterface> lstPh;

		// See data model for what a depositor is
		private Depositor dp;
		private String streetAddr, pCode;
		public BankCust( double v, String ah, String uid, String pi, String addr, String pc )
		{	// Work the 'nested' constructor.
			// The short form defaults to a checking account with no special info and no open date,
			// so the insert uses the recent-date fallback.
			this( v, ah, uid, pi, addr, pc, AcctType.ACCT_CHECKING, null, null );
		}
		public BankCust( double v, String ah, String uid, String pi, String addr, String pc, 
		AcctType at, String info, java.util.Date dt )
		{
			acctHolder = ah; uniqueID = uid; acctValue = v;
			// Depositor's stuff
			personID = pi; streetAddr = addr; pCode = pc;
			aType = at; cmmts = info;
			dp = new Depo();  // Add the depositor info
			dtOpen = dt;  // Could be null
		}

		@Override
		public java.util.Date getDateOpened() 
		{	return( dtOpen ); 
		}

		@Override
		public Depositor getDepositor()
		{
			return( dp );
		}

		@Override
		public String getSpecialInfo()
		{
			return( cmmts );
		}

		@Override
		public AcctType getAcctType()
		{
			return( aType );
		}

		@Override
		public String getAcctHolder()
		{
			return( acctHolder );
		}

		public String getUniqueID()
		{	return( uniqueID );
		}

		@Override
		public double getAcctValue()
		{
			return( acctValue );
		}

		@Override
		public String toString()
		{	String disp = getUniqueID()+" belongs to "+getAcctHolder()+" with a balance of $"+getAcctValue();
			return( disp );
		}

		public void addPhone( String pnum, String t )
		{
			if( lstPh == null )
				lstPh = new ArrayList<PhoneInterface>( 10 );
			lstPh.add( new Ph( pnum, t ) );
		}

		final class Ph implements PhoneInterface
		{
			String fullPhone, phoneType;
			Ph( String ph, String t )
			{
				fullPhone = ph; phoneType = t;
			}
			@Override
			public String getFullPhone()
			{
				return( fullPhone );
			}

			@Override
			public String getPhoneType()
			{
				return( phoneType );
			}
		}

		final class Depo implements Depositor
		{	public String getPersonID()
			{	return( personID );
			}
			@Override
			public String getStreetAddr()
			{	return( streetAddr ); 
			}
			@Override
			public String getPostalCode()
			{	return( pCode ); 
			}
			@Override
			public PhoneInterface[] getPhones()
			{
				// Stays null until addPhone() is first called, which is why the insert loop checks
				// for null phones.
				if( lstPh == null )
					return null;
				// Builds a new array on each call, so changing the returned array does not change
				// lstPh.
				return( lstPh.toArray(new PhoneInterface[0]) );
			}
		}
	}

	private ArrayList<BankAcctInterface> _getStudentAcctsList()
	{	BankCust ba = null;
	ArrayList<BankAcctInterface> ll = new ArrayList<BankAcctInterface>( 200 );
	// The open dates below are this base minus whole days. For example, 86400000 ms is 1 day and
	// 38534400000 ms is 446 days.
	java.util.Date dt = new java.util.Date( 1519687895692L );  // Fixed base date for the open dates
	
	// Primary Key: (bank) AcctId, Holder, Balance,Date
	ba = new BankCust( 0.23, "Jon", "34", "002", "244 Main Ave, Apt 2", "20034", AcctType.ACCT_CHECKING, "Our first customer.", null );
	ll.add( ba );

	// (options) Checking, Savings, credit-card, CD, other (flag-able
	// (Dep) id (ss, passport), Name, Address, Primary key: Last, First, Address
	// Phones: Work, Home, Cell (chose 1 of each if available)
	ba = new BankCust( 746.0,    "Wayne",      "4992", "062", "931 902nd Ave.", "30011", AcctType.ACCT_SAVINGS,  "", new java.util.Date( dt.getTime()-38534400000L ) );
	ll.add( ba );

	ba = new BankCust( 3459.13,  "Patti",      "37",   "009", "282 41st NE", "21980" );
	ll.add( ba );

	ba = new BankCust( 39.87,    "William",    "4534", "003", "2244 22nd Ave, Suite 1B", "20034", AcctType.ACCT_SAVINGS,  "Tends to overdraw account.", null);
	ll.add( ba );
	ba.addPhone( "202-667-8261", "hom" );

	ba = new BankCust( 7829.07,  "Pat",        "14",   "213", "24 B St. SE, Basement", "20034", AcctType.ACCT_CD, "A good customer.", null);
	ll.add( ba );

	ba = new BankCust( 0.00,     "John",       "65",   "013", "99 9th Road", "22204", AcctType.ACCT_CHECKING, "Detests JavaScript.", null );
	ba.addPhone( "232-333-1009", "cel" );
	ba.addPhone( "202-331-0229", "hom" );
	ll.add( ba );

	ba = new BankCust( 0.00,     "Wally",      "328",  "021", "22 22nd Ave, Penthouse", "20034", AcctType.ACCT_SAVINGS,  "", null );
	ba.addPhone( "476-231-1197", "cel" );
	ll.add( ba );

	ba = new BankCust( 13416.0,  "Jean-Michel","405",  "050", "3902 Easy Silver St.", "21903", AcctType.ACCT_CD, "Prefers French interpreter.", new java.util.Date( dt.getTime()-53740800000L ) );
	ll.add( ba );

	ba = new BankCust( 1.80,     "Mary",       "429",  "022", "22 Kelly Court", "20034", AcctType.ACCT_SAVINGS, "Low balance, contact saver.", new java.util.Date( dt.getTime()-68601600000L ) );
	ll.add( ba );
	ba.addPhone( "426-991-1197", "bus" );

	ba = new BankCust( 175.0,    "Michelle",   "426",  "046", "763 Old Eagle Hill Rd.", "21923", AcctType.ACCT_CHECKING, "Loves Java.", new java.util.Date( dt.getTime()-39398400000L ) );
	ll.add( ba );

	ba = new BankCust( 1624.0,   "Dante",      "402",  "052", "33881 Right Way.", "26123", AcctType.ACCT_CHECKING, "Knows the CEO of the bank.", new java.util.Date( dt.getTime()-148780800000L ) );
	ba.addPhone( "202-662-2022", "bus" );
	ba.addPhone( "703-283-2746", "cel" );
	ba.addPhone( "703-844-4721", "hom" );
	ll.add( ba );

	ba = new BankCust( 92.0,     "Delphine",   "420",  "024", "97 Wilke's Lane", "10014", AcctType.ACCT_CHECKING, "Hates C-Sharp (C#) language", new java.util.Date( dt.getTime()-93484800000L ) );
	ll.add( ba );

	ba = new BankCust( 3001.86,  "Robert",     "414",  "026", "24 22nd Ave., Basement", "20034", AcctType.ACCT_CD, "", new java.util.Date( dt.getTime()-7084800000L ) );
	ll.add( ba );

	ba = new BankCust( 7.0,      "Stanley",    "328",  "028", "418 Sharpe Way", "22283", AcctType.ACCT_CHECKING, "Disabled, special assistance needed on bank visits.", new java.util.Date( dt.getTime()-120009600000L ) );
	ba.addPhone( "301-668-6921", "hom" );
	ll.add( ba );

	ba = new BankCust( 1999.93,  "Joseph",     "8",    "027", "1 Choice Circle", "20013", AcctType.ACCT_CD, "CD Balance in Penalty range.  Fee charged.", new java.util.Date( dt.getTime()-41731200000L ) );
	ba.addPhone( "202-222-2117", "cel" );
	ll.add( ba );

	ba = new BankCust( 873.73,   "Marsha",     "417",  "31",  "1298 Out Of The Way", "22283", AcctType.ACCT_CHECKING, "Irrate customer.", new java.util.Date( dt.getTime()-1555200000L ) );
	ll.add( ba );

	ba = new BankCust( 884.44,   "Bernie",     "7",    "029", "222 Cee St.", "30013", AcctType.ACCT_SAVINGS, "Loves C++", new java.util.Date( dt.getTime()-120009600000L ) );
	ba.addPhone( "301-232-2923", "bus" );
	ba.addPhone( "301-232-2924", "hom" );
	ll.add( ba );

	ba = new BankCust( 66.87,    "Marcus",     "432",  "032", "22 Ball Court", "22283", AcctType.ACCT_SAVINGS, "", new java.util.Date( dt.getTime()-33609600000L ) );
	ll.add( ba );

	ba = new BankCust( 20.50,    "Mei-Ling",   "541",  "030", "233 North Street", "20771" );
	ba.addPhone( "301-268-3412", "hom" );
	ll.add( ba );

	ba = new BankCust( 893.0,     "Arturus",   "40",   "041", "22 Ball Court", "22283", AcctType.ACCT_CHECKING, "", new java.util.Date( dt.getTime()-15552000000L ) );
	ll.add( ba );

	ba = new BankCust( 19.0,     "Richard",    "4576", "058", "1425 Hill Heights Rd., apt 2A", "10012", AcctType.ACCT_CHECKING, "An ex-employee.", new java.util.Date( dt.getTime()-28252800000L ) );
	ba.addPhone( "301-698-2234", "cel" );
	ll.add( ba );

	ba = new BankCust( 245.01, "Michael",   "1034", "044", "31 Ball Court", "22283", AcctType.ACCT_SAVINGS, "Recommended by Mr. Arturus", new java.util.Date( dt.getTime()-86400000L ) );
	ba.addPhone( "703-301-2022", "bus" );
	ll.add( ba );

	ba = new BankCust( 4721.00,   "Katherine",   "423",  "043", "1918 Patriot Blvd.", "22284", AcctType.ACCT_SAVINGS, "A minor", new java.util.Date( dt.getTime()-7862400000L ) );
	ba.addPhone( "703-962-2122", "cel" );
	ll.add( ba );

	ba = new BankCust( 266.77,   "Harold",     "391",  "054", "6618 Wronge Way.", "16123", AcctType.ACCT_CHECKING, "", new java.util.Date( dt.getTime()-148780800000L ) );
	ll.add( ba );

	ba = new BankCust( 19.05,   "Betsy",       "9958",  "056", "928 902nd Ave.",    "30012", AcctType.ACCT_SAVINGS, "", new java.util.Date( dt.getTime()-27820800000L ) );
	ba.addPhone( "404-283-6846", "cel" );
	ll.add( ba );

	ba = new BankCust( 55.55,   "Ronald",     "200",  "060", "44 Bryant Lane", "10012", AcctType.ACCT_CHECKING, "",    new java.util.Date( dt.getTime()-38620800000L ) );
	ll.add( ba );

	ba = new BankCust( -823.0,  "Kevin",       "111",  "064", "801 9th Ave.", "30011", AcctType.ACCT_CHECKING, "Severely overdrawn!", new java.util.Date( dt.getTime()-14428800000L ) );
	ll.add( ba );

	ba = new BankCust( -0.04,   "Phillip",     "10",   "066", "219 Maine Ave.",   "20011", AcctType.ACCT_CHECKING, "",    new java.util.Date( dt.getTime()-44150400000L ) );
	ba.addPhone( "301-283-4954", "cel" );
	ll.add( ba );
	return( ll );
	}
	/**
	 * Stays null until the first getInstance() call creates the one instance.
	 */
	private	static DBServer	inst = null;
}
