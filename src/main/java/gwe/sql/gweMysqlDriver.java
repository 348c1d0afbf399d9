/*
 * Parses a jdbc:mysql: URL into host, port, database and a list of semicolon-separated parameters,
 * then opens a MariaDB Connector/J connection with those parameters as properties and returns it
 * wrapped by gweMysqlConnection. When a command= parameter is present, the connection is opened
 * with no default database and executeCommand runs the command on it. The reply becomes the
 * SQLWarning the wrapper returns from getWarnings. A failing command closes the connection before
 * its exception reaches the caller. The static initializer registers one instance with
 * DriverManager, so loading the class is enough for DriverManager to offer it jdbc:mysql: URLs.
 */
package gwe.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * JDBC driver for the URLs the tools build:
 * jdbc:mysql:[//HOST[:PORT]/]DATABASE?user=USER;password=PASSWORD[;command=CMD;]
 * The wire protocol is handed on to MariaDB Connector/J. With command=, the command runs on the
 * new connection and its reply comes back as the connection's warning "Command=NAME: REPLY".
 */
public class gweMysqlDriver
	implements Driver {

	/**
	 * These two numbers are also what the wrapper reports from getDriverVersion, joined as "1.0".
	 */
	static final int MAJOR_VERSION = 1;
	static final int MINOR_VERSION = 0;

	private static final String PREFIX = "jdbc:mysql:";

	/**
	 * A command word is matched against these names by prefix, so "p" resolves to proclist, while
	 * "re" (reload, refresh) and "s" (shutdown, status) are ambiguous.
	 */
	private static final String[] COMMANDS = {"create", "drop", "kill", "proclist",
											  "reload", "refresh", "shutdown", "status"};

	static {
		// If registration fails, the RuntimeException aborts class initialization, so the driver
		// is never half-loaded.
		try {
			DriverManager.registerDriver(new gweMysqlDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public Connection
	connect(String url, Properties info)
		throws SQLException {
		// Returning null for a URL that is not ours follows the Driver contract and lets
		// DriverManager try its other drivers.
		if(!acceptsURL(url))
			return null;

		// These defaults stay in place when the URL has no //HOST part or the host has no :PORT.
		String host = "localhost";
		String port = "3306";
		String database = url.substring(PREFIX.length());
		String params = "";
		int i = database.indexOf('?');
		if(i != -1) {
			params = database.substring(i + 1);
			database = database.substring(0, i);
		}
		if(database.startsWith("//")) {
			i = database.indexOf('/', 2);
			// With no slash after the host, as in "//db", the whole rest is the host and the
			// database is empty.
			if(i == -1)
				i = database.length();
			host = database.substring(2, i);
			int j = host.indexOf(':');
			if(j != -1) {
				port = host.substring(j + 1);
				host = host.substring(0, j);
			}
			database = (i < database.length()) ? database.substring(i + 1) : "";
		}

		Properties props = new Properties();
		String command = null;
		// Tokens with no '=' are skipped, and a repeated key overwrites the earlier one in props.
		// The command= token is held back and is not passed to the connector.
		StringTokenizer tok = new StringTokenizer(params, ";");
		while(tok.hasMoreTokens()) {
			String param = tok.nextToken();
			i = param.indexOf('=');
			if(i == -1)
				continue;
			// The split uses the first '=', so a value may itself contain '='.
			if(param.startsWith("command="))
				command = param.substring(i + 1);
			else
				props.put(param.substring(0, i), param.substring(i + 1));
		}

		// A command connects with no default database: for create and drop the database part
		// holds the name.
		String target = (command == null) ? database : "";
		Connection conn = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/"
													  + target, props);
		SQLWarning reply = null;
		if(command != null) {
			try {
				// The trimmed database part is the argument for create and drop; the other
				// commands ignore it.
				reply = new SQLWarning(executeCommand(conn, command, database.trim()));
			} catch (SQLException e) {
				// Closing here keeps a failed command from leaving an open connection that nobody
				// holds.
				conn.close();
				throw e;
			}
		}
		// The original jdbc:mysql: URL, not the mariadb one, is what the wrapper's getURL reports.
		return gweMysqlConnection.wrap(conn, url, reply);
	}

	/**
	 * Runs an administration command and returns "Command=NAME: REPLY". The name may be
	 * shortened as long as it begins only one command.
	 */
	private String
	executeCommand(Connection conn, String command, String database)
		throws SQLException {
		// The first space-separated word names the command; for kill, the remaining tokens are the
		// connection ids.
		StringTokenizer tok = new StringTokenizer(command, " ");
		String word = tok.hasMoreTokens() ? tok.nextToken() : "";
		String name = null;
		// Every entry is checked, so a second prefix match raises the ambiguity error. An empty
		// word matches nothing and ends as "Unknown command: ".
		for(int i = 0; i < COMMANDS.length; i++) {
			if(word.length() != 0 && COMMANDS[i].startsWith(word)) {
				if(name != null)
					throw new SQLException("Ambiguous command: " + word);
				name = COMMANDS[i];
			}
		}
		if(name == null)
			throw new SQLException("Unknown command: " + word);

		// The reply stays empty for commands that only change state; those end with "Query OK, N
		// rows affected" built from count.
		StringBuffer reply = new StringBuffer();
		Statement stmt = conn.createStatement();
		int count = 0;
		if(name.equals("create"))
			count = stmt.executeUpdate("create database " + quoteName(database));
		else if(name.equals("drop"))
			count = stmt.executeUpdate("drop database " + quoteName(database));
		else if(name.equals("kill")) {
			// The one-placeholder statement is run once per remaining id, and the counts are
			// summed; with no ids, nothing runs and count stays 0.
			PreparedStatement kill = conn.prepareStatement("kill ?");
			while(tok.hasMoreTokens()) {
				kill.setString(1, tok.nextToken());
				count += kill.executeUpdate();
			}
			kill.close();
		}else if(name.equals("reload"))
			count = stmt.executeUpdate("flush privileges");
		else if(name.equals("refresh")) {
			// Refresh reports the sum of the two flushes' update counts.
			count = stmt.executeUpdate("flush tables");
			count += stmt.executeUpdate("flush logs");
		}else if(name.equals("shutdown"))
			count = stmt.executeUpdate("shutdown");

		// Process-list rows are joined by newlines and their columns by tabs, and count plays no
		// part.
		if(name.equals("proclist")) {
			ResultSet rs = stmt.executeQuery("show processlist");
			int colCount = rs.getMetaData().getColumnCount();
			while(rs.next()) {
				if(reply.length() != 0)
					reply.append("\n");
				reply.append(rs.getString(1));
				for(int y = 2; y <= colCount; ++y)
					reply.append("\t").append(rs.getString(y));
			}
		}else if(name.equals("status")) {
			// Status variables are keyed by lower-cased name. The average is questions divided by
			// uptime: for example, 1234 questions over 600 seconds formats as "2.057".
			Hashtable status = new Hashtable();
			ResultSet rs = stmt.executeQuery("show global status");
			while(rs.next())
				status.put(rs.getString(1).toLowerCase(), rs.getString(2));
			double uptime = Double.parseDouble((String) status.get("uptime"));
			double questions = Double.parseDouble((String) status.get("questions"));
			reply.append("Uptime: " + status.get("uptime") +
						 "  Threads: " + status.get("threads_connected") +
						 "  Questions: " + status.get("questions") +
						 "  Slow queries: " + status.get("slow_queries") +
						 "  Opens: " + status.get("opened_tables") +
						 "  Flush tables: " + status.get("com_flush") +
						 "  Open tables: " + status.get("open_tables") +
						 "  Queries per second avg: " +
						 new DecimalFormat("0.000").format(questions / uptime));
		}else
			reply.append("Query OK, " + count + " rows affected");
		// The prepared kill statement was closed separately; this closes the plain statement used
		// by the other commands.
		stmt.close();
		return "Command=" + name + ": " + reply;
	}

	// A database name is an identifier, quoted the way the server quotes one.
	private String
	quoteName(String name) {
		// Backquotes inside the name are doubled, so a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	public boolean
	acceptsURL(String url) {
		// Only the prefix is checked here; the rest of the URL is parsed in connect.
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[]
	getPropertyInfo(String url, Properties info) {
		// No connection properties are advertised.
		return new DriverPropertyInfo[0];
	}

	public int
	getMajorVersion() {
		return MAJOR_VERSION;
	}

	public int
	getMinorVersion() {
		return MINOR_VERSION;
	}

	public boolean
	jdbcCompliant() {
		// The driver declares itself not JDBC compliant.
		return false;
	}

	public Logger
	getParentLogger()
		throws SQLFeatureNotSupportedException {
		// The driver offers no parent logger.
		throw new SQLFeatureNotSupportedException();
	}
}
