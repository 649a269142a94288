/*
 * Tests DBServer against Derby in-memory databases. Each test builds its own database with newDB,
 * which creates the tables through DBExample.makeTables and then runs any extra statements. The
 * test then calls DBServer and checks the result through rows, which reads query rows back as
 * strings, or through printed, which captures what is written to System.out. DBServer is reached
 * only through getInstance, so the one shared object is connected inside a test and closed after
 * it.
 */
package edu.brimerix.dbobj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each test works on its own in-memory database, with the tables of schema.sql.
 */
class DBServerTest
{
	/**
	 * Closes the shared instance after each test so that the next test's connect opens its own
	 * database.
	 */
	@AfterEach
	void close()
	{
		DBServer.getInstance().closeDB();
	}

	// Creates the database as the example does, then runs each statement
	private static String newDB( String name, String... sql ) throws Exception
	{
		// The "memory:" prefix makes Derby hold the database in memory; each test passes a
		// different name, so no two tests share tables.
		String dbName = "memory:" + name;
		// The return value is ignored because each name is new, so the tables are always created
		// here.
		DBExample.makeTables( dbName );
		try( Connection c = DriverManager.getConnection( "jdbc:derby:" + dbName ) )
		{
			for( String s : sql )
				c.createStatement().execute( s );
		}
		return( dbName );
	}

	// Each row of the query, its columns joined by '|'
	private static List<String> rows( String dbName, String q ) throws Exception
	{
		List<String> lst = new ArrayList<String>();
		try( Connection c = DriverManager.getConnection( "jdbc:derby:" + dbName ) )
		{
			ResultSet rs = c.createStatement().executeQuery( q );
			while( rs.next() )
			{
				String r = rs.getString( 1 );
				// Columns from the second onward are appended after a '|', so a row of three
				// counts reads as "28|28|18".
				for( int i = 2; i <= rs.getMetaData().getColumnCount(); i++ )
					r += "|" + rs.getString( i );
				lst.add( r );
			}
		}
		return( lst );
	}

	// What the call prints on System.out
	private static String printed( Runnable r )
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on so that everything printed is in buf before it is read.
		System.setOut( new PrintStream( buf, true ) );
		try
		{
			r.run();
		}
		finally
		{
			// Restores the real System.out even when the call throws, so later output is not lost
			// in buf.
			System.setOut( out );
		}
		return( buf.toString() );
	}

	@Test
	void createDBDataLoadsAccountsDepositorsAndPhones() throws Exception
	{
		String dbName = newDB( "load" );
		DBServer.createDBData( dbName );

		// SYSIBM.SYSDUMMY1 has one row, so the three counts come back together as a single row.
		assertEquals( List.of( "28|28|18" ), rows( dbName, "SELECT (SELECT COUNT(*) FROM BankAcct), (SELECT COUNT(*) FROM depositor), (SELECT COUNT(*) FROM phones) FROM SYSIBM.SYSDUMMY1" ) );
		String acct = "SELECT ba_type, ba_howadded, dp_addr, dp_postal_code FROM BankAcct JOIN depositor ON dp_ba_id = ba_id WHERE ba_holder = ";
		assertEquals( List.of( "sav|legacy|2244 22nd Ave, Suite 1B|20034" ), rows( dbName, acct + "'William'" ) );
		assertEquals( List.of( "cd|legacy|24 B St. SE, Basement|20034" ), rows( dbName, acct + "'Pat'" ) );
		assertEquals( List.of( "cel|232-333-1009", "hom|202-331-0229" ), rows( dbName,
			"SELECT ph_type, ph_full_phone FROM phones JOIN depositor ON ph_depo_key = dp_id JOIN BankAcct ON dp_ba_id = ba_id WHERE ba_holder = 'John' ORDER BY ph_id" ) );
		// The expected ba_dtopen is that millisecond count as a java.sql.Date, printed as
		// yyyy-mm-dd in the JVM's time zone.
		String wayne = new java.sql.Date( 1519687895692L - 38534400000L ).toString();
		assertEquals( List.of( wayne ), rows( dbName, "SELECT ba_dtopen FROM BankAcct WHERE ba_holder = 'Wayne'" ) );
	}

	@Test
	void createDBDataIsAllOrNone() throws Exception
	{	// The first phone (the fourth account's) cannot go in
		// The check lets only phones shorter than five characters in, so the first phone insert
		// fails; zero accounts afterward shows the earlier account inserts were undone too.
		String dbName = newDB( "fail", "ALTER TABLE phones ADD CONSTRAINT ph_short CHECK( LENGTH(ph_full_phone) < 5 )" );
		DBServer.createDBData( dbName );
		assertEquals( List.of( "0" ), rows( dbName, "SELECT COUNT(*) FROM BankAcct" ) );
	}

	@Test
	void showVendorsPrintsEachName() throws Exception
	{
		String dbName = newDB( "vend", "INSERT INTO vendor VALUES ('V1','Acme Hardware'), ('V2','Corner Grocery')" );
		DBServer db = DBServer.getInstance();
		db.connect( dbName );
		assertEquals( List.of( "Name:Acme Hardware", "Name:Corner Grocery" ), printed( db::showVendors ).lines().toList() );
	}

	@Test
	void getXAListReturnsEachTransaction() throws Exception
	{
		String dbName = newDB( "xa", "INSERT INTO vendor VALUES ('V1','Acme Hardware'), ('V2','Corner Grocery')",
			"INSERT INTO xaction VALUES ('V1',-25.5), ('V2',12.0)" );
		DBServer db = DBServer.getInstance();
		db.connect( dbName );
		List<String> got = new ArrayList<String>();
		for( XaObj xa : db.getXAList() )
			got.add( xa.vend_id + " " + xa.amt_effect );
		// The query sets no order, so rows are sorted before they are compared.
		got.sort( null );
		assertEquals( List.of( "V1 -25.5", "V2 12.0" ), got );
	}

	@Test
	void connectNeedsAName() throws Exception
	{
		String one = newDB( "one", "INSERT INTO vendor VALUES ('V1','One')", "INSERT INTO xaction VALUES ('V1',1.0)" );
		String two = newDB( "two", "INSERT INTO vendor VALUES ('V2','Two')", "INSERT INTO xaction VALUES ('V2',2.0)" );
		DBServer db = DBServer.getInstance();
		// connect does not throw on a null name; it prints a line starting with "Opening problem"
		// instead.
		assertTrue( printed( () -> db.connect( null ) ).startsWith( "Opening problem" ) );

		// Still unconnected, so the next connect goes through; after closeDB another one does
		db.connect( one );
		assertEquals( "V1", db.getXAList().get( 0 ).vend_id );
		db.closeDB();
		db.connect( two );
		assertEquals( "V2", db.getXAList().get( 0 ).vend_id );

		// An empty database name makes createDBData throw a RuntimeException.
		assertThrows( RuntimeException.class, () -> DBServer.createDBData( "" ) );
	}
}
