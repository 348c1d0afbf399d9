package jms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

import zxk.util.DBugConstant;
import zxk.util.GetOpt;
import zxk.util.GetOptException;

//Implement the program similar to mysqladmin that is provided in mysql package.

public class jmsadmin
	implements DBugConstant {

	private int is_after_cr = 0;

	private jmsadmin() {
		//Do nothing.
		;
	}

	public void
	doit(String [] args) {
		GetOpt oOpt; //Program variable to parse command line arguments.

		//Initialize program variables.
		String[] sLong = {"force", "help", "host", "password",
						  "port", "sleep", "user", "debug"};
		int[] iLong = {GetOpt.NO_ARG, GetOpt.NO_ARG, GetOpt.REQ_ARG, GetOpt.OPT_ARG,
					  GetOpt.REQ_ARG, GetOpt.REQ_ARG, GetOpt.REQ_ARG, GetOpt.REQ_ARG};
		int[] iLongChar = {'f', '?', 'h', 'p', 'P', 'i', 'u', '#'};

		oOpt = new GetOpt();
		oOpt.setInputArgs(args);
		// Each letter followed by ':' takes a required argument and by '::' an optional one. These
		// must agree with sLong, iLong and iLongChar, which are parallel arrays read index by
		// index: "password" has kind OPT_ARG and maps to 'p'.
		oOpt.setShortOption("#:?fh:p::P:i:u:");
		oOpt.setLongOptionName(sLong);
		oOpt.setLongOptionHasArg(iLong);
		oOpt.setLongOptionValue(iLongChar);
		oOpt.setOptionMode(GetOpt.LONG_OPT);

		//Options from command or configuration file.
		String host = null;
		String port = null;
		String user = null;
		String password = null;
		String command = null;

		String debug = null;
		String commandArgs = "";
		long loop_sleep = 0;
		int is_password_no_specified = 0;
		int has_error = 0;
		int is_force = 0;

		String anOption = null;
		int ch;
		try {
			while ( (ch = oOpt.getopt() ) != -1) {
				switch (ch) {
					case '#':
						debug = oOpt.getOptarg();
						break;

					case 'h':
						host = oOpt.getOptarg();
						break;

					case 'P':
						port = oOpt.getOptarg();
						break;

					case 'u':
						user = oOpt.getOptarg();
						break;

					case 'p':
						password = oOpt.getOptarg();
						// "-p" with no value yields a null argument. The password is then read
						// from the terminal only after all arguments have passed validation.
						if(password == null)
							is_password_no_specified = 1;
						break;

					case 'f':
						is_force = 1;
						break;

					case 'i':
						// Zero or negative means the command runs once. A value that is not a
						// number makes Long.parseLong throw NumberFormatException, which the
						// catch below does not handle.
						loop_sleep= Long.parseLong(oOpt.getOptarg());
						break;

				   case '?':
					   has_error = 1;
					   break; //The illegal option is found, break out.
				   default:
					   anOption = String.valueOf((char) ch);
					   System.err.println("Illegal option character '"
										  + anOption + "'");
					   has_error = 1;
					   break;
			}
		}
		}
		catch (GetOptException getoptErr) {
			System.err.println(getoptErr.getMessage());
			has_error = 1;
		}

		if(debug == null )
			debug = "";

		int optind = oOpt.getOptind();
		if(optind < args.length) { //There is remaining argument in command line.
			command = args[optind++];
			// These three commands need at least one argument after the command name.
			if( optind == args.length && (command.equals("create") || //Additional argument is needed for this command
										  command.equals("drop") || //but not provided.
										  command.equals("kill") )) {
				System.err.println(command + " need one more argument.");
				has_error = 1;
			}else if(optind < args.length) { //The first optional argument is right after command
				// Every remaining argument is followed by one space, so "kill 12 13" gives
				// commandArgs "12 13 ".
				commandArgs = args[optind++] + " ";
				for( int j = optind; j < args.length; ++ j)
					commandArgs = commandArgs + args[j] + " ";

			}
		}else{
			System.err.println("Need to provide one command.");
			has_error = 1;
		}

		// Any error, including an explicit -? request, prints usage and exits with status 1 before
		// any connection is tried.
		if(has_error != 0) {
			System.out.println("MySQL system administer with Java");
			System.out.println("Copyright (C) Jordan Doe, 1997");
			System.out.println("Usage: java jmsadmin [OPTIONS] command");
			System.out.println("\n-f, --force\t\tdon't ask for confirmation on drop table\n"+
							   "-?, --help\t\tdisplay this help and exit\n"+
							   "-h, --host=#\t\tconnect to host\n"+
							   "-p, --password[=...]\tpassword to use when connecting to server\n"+
							   "                     If password is not given it's asked from the tty.\n"+
							   "-P  --port=...\tPort number to use for connection\n"+
"-i, --sleep=sec\texecute commands again and again with a sleep between\n"+"-u, --user=#\t\tuser for login if not current user\n"+"-V, --version\t\toutput version information and exit");
			System.out.println("\nWhere command is a one or more of: (Commands may be shortened)\n"+
			 "  create db_name\tCreate a new database\n"+
			 "  drop db_name\tDelete a database and all its tables\n"+
			 "  kill id\tKill mysql threads\n"+
			 "  proclist\tShow list of active threads in server\n"+
			 "  reload\t\tReload grant table\n"+
			 "  refresh\tFlush all tables and close and open logfiles\n"+
			 "  shutdown\tTake server down\n"+
			 "  status\t\tGives a short status message from the server\n"+
			 "  version\tGet version info from server");
			System.exit(1);
		}

		if(is_password_no_specified != 0) {
			System.out.print("Password:");
			password = readline();
		}

		// With --sleep the drop confirmation is asked again on every round unless -f was given.
		do{
			if(is_force == 0 && command.equals("drop")) {
				System.out.println("Dropping the database is potentially a very bad thing to do.");
				System.out.println("Any data stored in the database will be destroyed.");
				System.out.print("Do you really want to drop the " + commandArgs +
								 " database [y/N]");
				String drop_answer = readline();
				// Only a single "y" or "Y" goes ahead. Any other answer, including an empty line,
				// leaves the loop without executing.
				if( !drop_answer.equals("y") && !drop_answer.equals("Y")) //User don't want to drop the database,
					break;																						//break out the processing loop.
			}

			executeCommand(host, port, user, password, command, commandArgs);
			if(loop_sleep <= 0)
				break;

			//Need to sleep before another looping.
			try {
				Thread.sleep(loop_sleep * 1000);
			}
			catch(InterruptedException inter) {
				//Do nothing.
			}
			System.out.println("");
		}while(true);

	}

	private String
	readline() {
		StringBuffer myCommandBuffer = new StringBuffer();
		int a = -1;
		try {
			// A '\n' right after the '\r' that ended the last line belongs to that line.
			if(is_after_cr != 0) {
				System.in.mark(1);
				if(System.in.read() != '\n')
					System.in.reset();
			}
			// Reading stops at the first '\n' or '\r' or at end of input, so end of input yields
			// an empty string and never null.
			while( (a = System.in.read() ) != '\n' && a != '\r' && a != -1)
				myCommandBuffer.append((char) a);
			is_after_cr = (a == '\r') ? 1 : 0;
		}catch(java.io.IOException eR) {
				eR.printStackTrace();
		}
		return myCommandBuffer.toString();
	} //End of readline

	private String
	getTtyPassword() {
		System.out.print("Password:");
		return readline();
	} //End of getTtyPassword

	/**
	 * Builds the URL from the options. With no host or port and command "status" it is
	 * "jdbc:mysql:?user=u;password=;command=status;".
	 */
	private void
	executeCommand(String host, String port, String user, String password,
					String command, String commandArgs) {
		int isProclist = 0;
			try {
				Class.forName("gwe.sql.gweMysqlDriver");
				StringBuffer sBuf = new StringBuffer();
				sBuf.append("jdbc:mysql:");

				// Host without port gives "//host/". Port alone targets localhost. Neither adds no
				// authority and no slash.
				if(host != null && host.length() != 0) {
					sBuf.append("//" + host);
					if(port != null && port.length() != 0)
						sBuf.append(":" + port + "/");
					else
						sBuf.append("/");
				}else if(port != null && port.length() != 0){ //Need to connect local host.
					sBuf.append("//localhost" + ":" + port + "/");
				}

				if(command.equals("create") || command.equals("drop")) //Need to provide database
					sBuf.append(commandArgs);

				if(user == null || user.length() == 0)
					user = System.getProperty("user.name");
				sBuf.append("?user=" + user);

				if(password == null)
					password = "";
				sBuf.append(";password=" + password);

				// "version" is sent to the server as "status". isProclist selects the longer
				// printout below.
				if(command.equals("version")) { //version --> status
					command = "status";
					isProclist = 1;
				}
				sBuf.append(";command=" + command);
				// The id goes after the command name with a space, e.g. "command=kill 12 ;" since
				// commandArgs ends in a space.
				if(command.equals("kill")) //Need to append the kill number.
					sBuf.append(" " + commandArgs + ";");
				else
					sBuf.append(";");

				//Connect with JDBC.
				Connection gweConn = DriverManager.getConnection(sBuf.toString());
				// The driver returns the server's reply to the command as a connection warning,
				// not as a result set.
				SQLWarning sqlWarn = gweConn.getWarnings();
				String messageFromServer = getMessageFromServer(sqlWarn);
				if(isProclist != 0) {
					//Provide special output
					DatabaseMetaData gweMetaData = gweConn.getMetaData();
					String version = gweMetaData.getDatabaseProductVersion();
					// The product version must hold a space between the server and protocol parts.
					// With no space j is -1, substring throws, and the general catch exits with
					// status 1.
					int j = version.indexOf(' ');
					System.out.println("MySQL system administer with Java, by J.DOE");
					System.out.print("Server version\t" + version.substring(0, j));
					System.out.println("\t\tProtocol version\t" + version.substring(j+1));
					System.out.print("JDBC driver\t" + gweMetaData.getDriverName());
					System.out.println("\tVersion\t" + gweMetaData.getDriverVersion());
					System.out.println("Connected to\t" + gweMetaData.getURL());
					//Append the uptime
					j = messageFromServer.indexOf(' ');
					int k = messageFromServer.indexOf(' ', j+1);
					System.out.println("Uptime\t\t" + nice_time(messageFromServer.substring(j+1, k)));
					System.out.println(messageFromServer.substring(k+1));
				}else
					System.out.println(messageFromServer);
				gweConn.close();
			} catch (java.sql.SQLException aEx) {
				System.out.println(aEx.getMessage());
				aEx.printStackTrace();
				// Any failure ends the whole process, which also stops a --sleep loop.
				System.exit(1);
			}catch (java.lang.Exception aCX) {
				aCX.printStackTrace();
				System.exit(1);
			}
	}

	private String
	getMessageFromServer(SQLWarning aWarn)
		throws java.sql.SQLException {

		String aMessage;
		if(aWarn != null) {
			aMessage = aWarn.getMessage();
			// The reply must look like "Command=status: text". The +2 skips the colon and one
			// space, so "Command=status: Uptime 5" yields "Uptime 5".
			int startIndex = aMessage.indexOf(':');
			if(startIndex == -1)
				throw new SQLException("Wrong and expected message started with Command=xxxx:");
			return aMessage.substring(startIndex+2);
		} else
			return null;
	} //End of getMessageFromServer

	private String
	nice_time(String seconds) {
		// Zero-valued units are left out and seconds always appear. For example 90061 becomes "1
		// day 1 hour 1 min 1 sec". A non-numeric string throws NumberFormatException.
		long sec = Long.parseLong(seconds);

		StringBuffer buf = new StringBuffer();
		if (sec >= 24 * 60 * 60) { //Day
			long day = sec / (24 * 60 * 60);
			sec -= day * (24 * 60 * 60);
			buf.append(day);
			// Plural only above one. A unit is only printed when it is at least one.
			if (day > 1)
				buf.append(" days ");
			else
				buf.append(" day ");
		}

		if (sec >= 60 * 60) { //Hour
			long hour = sec / (60 * 60);
			sec -= hour * (60 * 60);
			buf.append(hour);
			if (hour > 1)
				buf.append(" hours ");
			else
				buf.append(" hour ");
		}

		if (sec >= 60) { //Minute
			long min = sec / 60;
			sec -= min * 60;
			buf.append(min);
			if (min > 1)
				buf.append(" mins ");
			else
				buf.append(" min ");
		}
		buf.append(sec);
		buf.append(" sec");

		return buf.toString();

	}// end nice_time

	public static void
	main(String[] args) {
		jmsadmin gweAdmin = new jmsadmin();
		gweAdmin.doit(args);
	}


}
