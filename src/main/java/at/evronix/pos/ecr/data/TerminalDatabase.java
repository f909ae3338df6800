package at.evronix.pos.ecr.data;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class to access terminal data from a database
 * The terminal data should be stored in 1 table with the following attributes:
 * tid (the terminal id) as primary key, the password + a bunch of header fields.
 * The names of the table and the corresponding fields and the amount of header fields are configured in the given properties-file.
 * It's for example:
 * 
 * 		evronix.gateway.data.driver 			= 	com.amazon...
 * 		evronix.gateway.data.connectionString = 	jdbc:sqlserver://db.example:1433;databaseName=terminal_db;user=dbuser;password=<password>
 * 		evronix.gateway.data.table 			= 	terminals
 * 		evronix.gateway.data.tid_field 		= 	Tid
 * 		evronix.gateway.data.password_field 	= 	Circuspw
 * 		evronix.gateway.data.header_prefix = header
 * 		evronix.gateway.data.headers_count = 6
 * 
 * it means the driver will be com.amazon...
 * you can connect to the DB with the connectionString: jdbc:sqlserver://db.example:1433;databaseName=terminal_db;user=dbuser;password=<password>
 * the table-name will be terminals, the id-coumn name will be Tid, the password-column named Circuspw and also there are 6 header columns named by prefix + a number from 1 to n, in this case they're named header1-6.
 * 
 * So there is this table.
 *
 */
public class TerminalDatabase implements InterfaceTerminal {
	
	/*
	 * See evronix.properties for explanation on each parameter
	 */
	private int 	ANZHEADERS  = 3;
	/**
	 * Settings are loaded from the properties file by getSettings; the ANZHEADERS default of 3 is
	 * overwritten there by headers_count.
	 */
	private String 	driver;
	private String 	connString;
	private Connection 	con;
	String			table_name;
	String			tid_field;
	String			password_field;
	String			headers_prefix;
	
	protected ILogger log = LogManager.getLogger();
	
	public TerminalDatabase(String filepath) throws IOException {
		getSettings(filepath);
	}
	
	/**
	 * The explicit count is applied after getSettings, so it overrides the headers_count value
	 * from the file.
	 */
	public TerminalDatabase(String filepath, int headerscount) throws IOException {
		if (headerscount < 1) throw new IllegalArgumentException("Headerscount must be bigger than 0");
		getSettings(filepath);
		this.ANZHEADERS = headerscount;
		log.info("Created class TerminalProperties with driver: " + driver);
	}
	
	/**
	 * Connection or driver failures are logged and rethrown as IOException, so no object is built
	 * without a connection. The connection string is not logged, as it may hold the password.
	 */
	private void getSettings(String filepath) throws IOException{
		try {
			
			Properties properties = new Properties();
			properties.load(new FileInputStream(new File(filepath)));
			
			this.driver		 	= properties.getProperty("evronix.gateway.data.driver");
			this.connString		= properties.getProperty("evronix.gateway.data.connectionString");
			this.table_name		= properties.getProperty("evronix.gateway.data.table");
			this.tid_field		= properties.getProperty("evronix.gateway.data.tid_field");
			this.password_field	= properties.getProperty("evronix.gateway.data.password_field");
			this.headers_prefix = properties.getProperty("evronix.gateway.data.header_prefix");
			// Throws NumberFormatException if headers_count is missing or not a number, and this
			// is not caught here.
			this.ANZHEADERS		= Integer.parseInt(properties.getProperty("evronix.gateway.data.headers_count"));
			
			// Loading the driver class must come before getConnection so the driver can register
			// with DriverManager.
			Class.forName(driver);  
			log.debug("Driver loaded");
			
			this.con=DriverManager.getConnection(connString);
			log.debug("Connected to Server");
			
		} catch (SQLException e) {
			log.error("Cant connect to Server with driver " + driver, e);
			throw new IOException(e);
		} catch (ClassNotFoundException e) {
			log.error("Can't find driver " + driver, e);
			throw new IOException(e);
		}
	}
	
	
	
	@Override
	public String getPassword(String tid) throws SQLException {
		// Table and column names come from the properties file and are concatenated into the
		// SQL; only the terminal id is bound as a parameter. Closing the statement closes its
		// result set.
		try (PreparedStatement stmt=this.con.prepareStatement("select " + this.password_field + " from " + this.table_name + " where " + this.tid_field + "=?;")) {
			stmt.setString(1, tid);
			
			ResultSet rs=stmt.executeQuery();  
			log.debug("Executed Statement");
			
			
			// An unknown terminal id yields null rather than an exception.
			if (!rs.next()) return null;
			
			// The column is read by its configured name, so password_field must match the column
			// label the driver reports.
			String value = rs.getString(this.password_field);
			
			log.info("Found Password");
			
			return value;
		} catch (SQLException e) {
			log.error("Can't execute SQL-Statement. Maybe a Table/Collumn is missing or incorrect.", e);
			throw e;
		}
		
	}

	@Override
	public String[] getHeaders(String tid) throws SQLException {
		try (PreparedStatement stmt=this.con.prepareStatement(createStmt())) {
			stmt.setString(1, tid);
			ResultSet rs=stmt.executeQuery();
			log.debug("Executed Statement");

			String[] value = new String[ANZHEADERS];

			// An unknown terminal id yields null, not an array of nulls.
			if (!rs.next()) return null;		
			
			for (int i = 0; i < ANZHEADERS; i++) {
				// Header columns are numbered from 1, so index i reads column prefix + (i+1).
				value[i] = rs.getString(this.headers_prefix + (i+1));
			}
			
			log.info("Found Headers");
			
			return value;
		} catch (SQLException e) {
			log.error("Can't execute SQL-Statement. Maybe a Table is missing or incorrect.", e);
			throw e;
		}
		
		
	}
	
	/**
	 * Creates the statement for retrieving the headers out of the database,
	 * with the terminal id as its only parameter
	 * @return the statement as String
	 */
	private String createStmt() {
		// Builds, for example with prefix "header" and a count of 3, "select header1, header2,
		// header3 from terminals where Tid=?;".
		String stmt = "select ";
		for (int i = 1; i <= ANZHEADERS; i++) {
			stmt += this.headers_prefix + i + ", ";
		}
		// Removes the trailing ", " left after the last column; this needs ANZHEADERS to be at
		// least 1.
		stmt = stmt.substring(0, stmt.length() - 2);
		
		log.debug("Statement created");
		
		return stmt + " from " + this.table_name + " where " + this.tid_field + "=?;";
	}

	

}
