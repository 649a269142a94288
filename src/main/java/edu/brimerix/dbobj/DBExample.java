package edu.brimerix.dbobj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** A short caller of DBServer: makes and loads the database on the first
 * run, then shows its vendors and transactions.
 */
public class DBExample
{
	public static void main( String[] args ) throws Exception
	{
		String dbName = ( args.length > 0 ) ? args[0] : "bankdb";
		// Data is loaded only when makeTables just created the database, so a rerun never loads it
		// twice.
		if( makeTables( dbName ) )
			DBServer.createDBData( dbName );

		DBServer db = DBServer.getInstance();
		db.connect( dbName );
		db.showVendors();
		for( XaObj xa : db.getXAList() )
			System.out.println( "Vendor:" + xa.vend_id + " amount:" + xa.amt_effect );
		db.closeDB();
	}

	/** Creates the named database with the tables of schema.sql.
	 * Returns false, and makes nothing, when the database already exists.
	 */
	public static boolean makeTables( String dbName ) throws Exception
	{
		try( Connection c = DriverManager.getConnection( "jdbc:derby:" + dbName + ";create=true" ) )
		{
			SQLException w = c.getWarnings();
			if( w != null && "01J01".equals( w.getSQLState() ) )  // Derby's "database not created"
				return( false );
			String schema = new String( DBExample.class.getResourceAsStream( "/schema.sql" ).readAllBytes() );
			Statement st = c.createStatement();
			// Splits at every ';', so no statement in schema.sql may contain one; empty pieces,
			// such as after the last ';', are skipped.
			for( String sql : schema.split( ";" ) )
				if( !sql.isBlank() )
					st.execute( sql );
			return( true );
		}
	}
}
