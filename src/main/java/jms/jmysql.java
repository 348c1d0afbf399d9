/*
 * Runs an interactive or batch SQL client over JDBC. doit parses the options, takes the database
 * name from the first remaining argument, may prompt for a password, opens one connection with
 * executeConnect, then loops reading lines. Each line goes through parseLine, which classifies it
 * and gathers statement text in commandBuffer across lines while isContinue is set. On GO,
 * executeCommand sends the text as a query or an update, chosen by isSelectQuery, prints rows
 * through displayResult and clears the buffer. The shared field conn is closed by executeClose
 * when input ends or quit is read.
 */
package jms;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;

import zxk.util.DBugConstant;
import zxk.util.GetOpt;
import zxk.util.GetOptException;

public class jmysql
	implements DBugConstant {


/**
 * Codes returned by parseLine and dispatched by the switch in doit.
 */
private static final int QUIT = 0;
private static final int HELP = 1;
private static final int GO = 2;
private static final int COMMENT = 3;
private static final int CONTINUE = 4;


/**
 * Start time in milliseconds, -1 until the first statement runs; it is set once and not reset, so
 * printed times count from the first executed statement.
 */
private long second_orig;


private boolean isContinue;  //Flag to indicate continue entering the other parameter by using '>'
/**
 * Chosen by parseLine from the first word of a statement: true sends the text with executeQuery,
 * false with executeUpdate. A first word not in that list keeps the previous value, which starts
 * as true.
 */
private boolean isSelectQuery;


private Connection conn;


/**
 * Set by -f; when true a failed statement is reported and the session goes on.
 */
private boolean ignore_errors;

/**
 * Source read by readLine: standard input, or the file named by -e.
 */
private InputStream myIn;

/**
 * SQL text gathered across lines; null until parseLine sees the first statement word, replaced by
 * a fresh buffer after each execution.
 */
private StringBuffer commandBuffer;

private static String debugStr = null;

	 private jmysql() {
		myIn = System.in;
		conn = null;
		commandBuffer = null;
		isContinue = false;
		isSelectQuery = true;
		second_orig = -1;
		ignore_errors = false;
	}

	public void
	doit(String [] args) {
		GetOpt oOpt; //Program variable to parse command line arguments.

		//Initialize program variables.
		String[] sLong = {"exec", "force", "help", "host", "password",
						  "port", "silent", "user", "debug"};
		// sLong, iLong and iLongChar are read index by index and must agree with the short option
		// string: "exec" is OPT_ARG and maps to 'e', matching "e::".
		int[] iLong = {GetOpt.OPT_ARG, GetOpt.NO_ARG, GetOpt.NO_ARG, GetOpt.REQ_ARG, GetOpt.OPT_ARG,
					  GetOpt.REQ_ARG, GetOpt.NO_ARG, GetOpt.REQ_ARG, GetOpt.REQ_ARG };
		int[] iLongChar = {'e', 'f', '?', 'h', 'p', 'P', 's', 'u', '#'};

		oOpt = new GetOpt();
		oOpt.setInputArgs(args);
		oOpt.setShortOption("#:?e::fh:p::P:su:");
		oOpt.setLongOptionName(sLong);
		oOpt.setLongOptionHasArg(iLong);
		oOpt.setLongOptionValue(iLongChar);
		oOpt.setOptionMode(GetOpt.LONG_OPT);

		//Options from command or configuration file.
		String host = null;
		String port = null;
		String user = null;
		String password = null;
		String database = null;

		int is_password_no_specified = 0;
		int has_error = 0;
		int silent_mode = 0;
		int batch_mode = 0;

		String anOption = null;
		int ch;
		try {
			while ( (ch = oOpt.getopt() ) != -1) {
				switch (ch) {
					case '#':
						debugStr = oOpt.getOptarg();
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
						if(password == null)
							is_password_no_specified = 1;
						break;

					case 's':
						silent_mode = 1;
						break;

					case 'e':
						batch_mode = 1;
						// -e without a file name still sets batch mode, which hides the banner and
						// prompts, but commands are then read from standard input.
						if( oOpt.getOptarg() != null) {
								myIn = initBatch(oOpt.getOptarg());  //Read the commands from the file.
								if(myIn == null)
									has_error = 1;
						}
						break;

					case 'f':
						ignore_errors = true;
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

		if(debugStr == null )
			debugStr = "";

		//Must use database parameter.
		int optind = oOpt.getOptind();
		if(optind < args.length) { //Provide the database
			// Any arguments after the database name are ignored.
			database = args[optind++];
		}else{
			System.err.println("Need to provide the database.");
			has_error = 1;
		}

		if(has_error != 0) {
			System.out.println("MySQL client monitor with Java");
			System.out.println("Copyright (C) Jordan Doe, 1997");
			System.out.println("Usage: java jmysql database [OPTIONS]");
			System.out.println("\n-e, --exec=...\texecute command and quit. (batch mode)\n"+
							   "-f, --force\t\tcontinue even if we get an sql error\n"+
							   "-?, --help\t\tdisplay this help and exit\n"+
							   "-h, --host=#\t\tconnect to host\n"+
							   "-p, --password[=...]\tpassword to use when connecting to server\n"+
							   "                     If password is not given it's asked from the tty.\n"+
							   "-P  --port=...\tPort number to use for connection\n"+
							   "-s, --silent\t\tbe more silent.\n"+
							   "-u, --user=#\t\tuser for login if not current user\n");
			System.exit(1);
		}

		if(is_password_no_specified != 0) {
			System.out.print("Password:");
			// readLine reads from myIn, and -e is handled before this point, so with a batch file
			// the password is taken from that file's first line.
			password = readLine();
		}

		if(batch_mode == 0) { //Needn't to display
			System.out.println("Welcome to the mysql monitor with JDBC.  Commands end with ; or \\g");
			System.out.println("Type 'help' for help.");
		}
		// executeConnect exits the process on any failure, so the loop below runs only after a
		// connection is made.
		executeConnect(host, port, user, password, database);

		//Start to read the command.
		boolean shouldDie = false;
		while(shouldDie == false) {
			// The main prompt is hidden in batch mode and while a statement is being continued;
			// the continuation prompt comes from the default branch below.
			if(batch_mode != 0 || isContinue) //Needn't to display
				;
			else
				System.out.print("jMySql> ");

			String aLine = null; //Use to read a line
			// null means end of input with nothing read, which ends the loop and closes the
			// connection.
			if( (aLine = readLine()) == null)
				break;

			int aCommand;
			aCommand = parseLine(aLine);
			switch(aCommand) {
			case QUIT:
				shouldDie = true;
				break;
			case HELP:
				System.out.println("\nMySQL commands"+"\n"+
								   "help\t(\\h)\t"+"Display this text"+"\n"+
								   "?\t(\\h)\t"+"Synonym for `help'"+"\n"+
								   "quit\t(\\q)\t"+"Quit jmysql"+"\n"+
								   "go\t(\\g)"+"Send command to mysql server");
				break;
			case GO:
				// Without -f the first failed statement ends the session.
				shouldDie = !executeCommand();
				break;
			case COMMENT:
				break; //Ignore the comment
			default: //CONTINUE
				if(batch_mode == 0)
					System.out.print("      > ");
			}
		}
		executeClose();
	}

	private int
	parseLine(String aLine) {
		// Only at the start of a statement is the first word checked for quit, help, go or
		// comment. While isContinue is set, every line but go or \g is treated as SQL text.
		String trimLine = aLine.trim();
		if( trimLine.length() == 0)
			return COMMENT;//Empty line
		// Trace: "select *" then "from t;". The first line sets isSelectQuery, makes a new buffer,
		// holds "select * " and sets isContinue. The second skips the word checks, finds ';' at
		// index 6, appends "from t" and returns GO.
		if(isContinue && (trimLine.equals("go") || trimLine.equals("\\g"))) {
			isContinue = false;
			return GO;
		}
		int aCommand = CONTINUE;  //Default command.
		if(isContinue == false) {
			int indexOfSpace = trimLine.indexOf(' ');
			String firstWord;
			if(indexOfSpace == -1) //This line has only one word.
				firstWord = trimLine;
			else //The first word.
				firstWord = trimLine.substring(0, indexOfSpace);

			if(firstWord.equals("quit") || firstWord.equals("\\q"))
				aCommand = QUIT;
			else
				if(firstWord.equals("help") || firstWord.equals("\\h") ||
				   (firstWord.charAt(0) == '?') )
					aCommand = HELP;
				else
					if(firstWord.equals("go") || firstWord.equals("\\g") )
						aCommand = GO;
					else
						if(firstWord.startsWith("--") || (firstWord.charAt(0) == '#') )
							aCommand = COMMENT;
						else { //May be SQL command. Determine the type of the command
							if(firstWord.equalsIgnoreCase("alter"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("create"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("delete"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("describe"))
								isSelectQuery = true;
							else if(firstWord.equalsIgnoreCase("drop"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("grant"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("select"))
								isSelectQuery = true;
							else if(firstWord.equalsIgnoreCase("insert"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("load"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("set"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("update"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("show"))
								isSelectQuery = true;
							else if(firstWord.equalsIgnoreCase("delete"))
								isSelectQuery = false;
							else if(firstWord.equalsIgnoreCase("update"))
								isSelectQuery = false;

							aCommand = CONTINUE;
							commandBuffer = new StringBuffer(); //Reinitialize the variable.
						}
		}
		if(aCommand == CONTINUE) {
			// Only the text before the first ';' is kept, and the rest of the line is dropped.
			// Lines are joined with a space.
			int lastIndex = trimLine.indexOf(';');
			if(lastIndex == -1) {
				if(aCommand == CONTINUE) {
					commandBuffer.append(trimLine).append(' ');
					isContinue = true;
				}
			}else{
				aCommand = GO;
				// A line that is only ";" appends nothing yet still returns GO, and executeCommand
				// treats the empty buffer as success.
				if(trimLine.length() > 1) {
					String subLine = trimLine.substring(0, lastIndex);
					commandBuffer.append(subLine);
				}
				isContinue = false;
			}
		}
		return aCommand;
	} //End of parseLine

	private void
	executeConnect(String host, String port, String user, String password, String database) {
			try {
				Class.forName("gwe.sql.gweMysqlDriver");
				StringBuffer sBuf = new StringBuffer();
				sBuf.append("jdbc:mysql:");

				if(host != null && host.length() != 0) {
					sBuf.append("//" + host);
					if(port != null && port.length() != 0)
						sBuf.append(":" + port + "/");
					else
						sBuf.append("/");
				}else if(port != null && port.length() != 0){ //Need to connect local host.
					sBuf.append("//localhost" + ":" + port + "/");
				}
				sBuf.append(database);

				//Prepare the user identifier and password.
				if(user == null || user.length() == 0)
					user = System.getProperty("user.name");
				sBuf.append("?user=" + user);

				if(password == null)
					password = "";
				sBuf.append(";password=" + password);

				conn = DriverManager.getConnection(sBuf.toString());
			} catch (java.sql.SQLException aEx) {
				System.out.println(aEx.getMessage());
				aEx.printStackTrace();
				System.exit(1);
			}catch (java.lang.Exception aCX) {
				aCX.printStackTrace();
				System.exit(1);
			}
	}



	private boolean
	executeCommand() {
	  // A null or empty buffer counts as success, so a GO with no text sends nothing.
	  if( (commandBuffer == null)
		  || (commandBuffer.length() == 0) )//Don't need to do anything for the empty buffer.
		 return true;

	  if(second_orig == -1) //Just execute, measure the time
			second_orig = System.currentTimeMillis();

		java.sql.Statement jms = null;
		try {
			jms = conn.createStatement();
			//Determine if the query is the select query.
			if(isSelectQuery) {
				java.sql.ResultSet jRS = jms.executeQuery(commandBuffer.toString());
				int rowCount;
				// A row count of 0 prints "Empty set", 1 prints "1 row in set", and any larger
				// count prints "N rows affected".
				if( (rowCount = displayResult(jRS)) == 0)
					System.out.println("Empty set (" + second() + " sec).");
				else
					if(rowCount == 1) {
						System.out.println("1 row in set (" + second() + " sec).");
					}else
						System.out.println(rowCount + " rows affected (" + second() + " sec).");

			}else{
				int updateCount = jms.executeUpdate(commandBuffer.toString());
				// Both 0 and 1 use the singular "row affected".
				if(updateCount <= 1) {
					System.out.println("Query OK, " + updateCount + " row affected (" +
									   second() + " sec).");
				}else
					System.out.println("Query OK, " + updateCount + " rows affected (" +
									   second() + " sec).");
			}
		} catch (java.sql.SQLException aEx) {
			System.err.println(aEx.getMessage());
			aEx.printStackTrace();
			System.err.println(commandBuffer.toString());
			// The buffer is cleared on failure as well, so the next statement starts empty; with
			// -f the method falls through to return true.
			commandBuffer = new StringBuffer();

			if(ignore_errors)
				;
			else
				return false;
		}catch (java.lang.Exception aCX) {
			System.err.println(aCX.getMessage());
			aCX.printStackTrace();
			System.err.println(commandBuffer.toString());
			commandBuffer = new StringBuffer();

			if(ignore_errors)
				;
			else
				return false;

		}finally {
			// This runs on every path, including the early return false, and errors from close are
			// ignored.
			try {
				if(jms != null)
					jms.close();
			}catch(java.sql.SQLException aEx) {
			}
		}
		commandBuffer = new StringBuffer(); //Reinitialize the buffer.
		return true;
	}

	private void
	executeClose() {
		try {
			conn.close();
		} catch (java.sql.SQLException aEx) {
			aEx.printStackTrace();
			System.exit(1);
		}
	}

	private void
	reInitialCommand() {
		commandBuffer = new StringBuffer();
	}

	private int
	displayResult(java.sql.ResultSet jRS)
		throws java.sql.SQLException {

		int rowCount = 0; //Provide the number of tuples.
		ResultSetMetaData jRSMD = jRS.getMetaData();

		int colCount = jRSMD.getColumnCount();
		try {
			// The header is printed only when at least one row exists; an empty result prints
			// nothing and returns 0.
			boolean hasResult = jRS.next();

			if(hasResult) //Has result
				;
			else	//Empty result.
				return rowCount;


		//Display the column name.
		System.out.print("|");
		for(int z=1; z<= colCount; ++z) {
			System.out.print(jRSMD.getColumnName(z));
			System.out.print("\t|");
		}
		System.out.println("");

		while(hasResult) {
			++rowCount;
			System.out.print("|");
			for(int y=1; y<= colCount; ++y) {
				// Values are separated by tabs, and a SQL NULL, which getString returns as null,
				// prints as "null".
				System.out.print(jRS.getString(y));
				System.out.print("\t|");
			}
			System.out.println("");
			hasResult = jRS.next();
		}
		}catch(java.sql.SQLException sqlEx) {
			throw sqlEx;
		}

		return rowCount;
	}

	private String
	readLine() {
		StringBuffer myCommandBuffer = new StringBuffer();
		int a = -1;
		try {
			// Bytes are read one at a time up to '\n' and each is cast to a char; a '\r' before
			// the '\n' stays in the line, and parseLine's trim removes it.
			while( (a = myIn.read() ) != '\n' && a != -1)
				myCommandBuffer.append((char) a);
		}catch(java.io.IOException eR) {
				eR.printStackTrace();
		}
		// null is returned only at end of stream with nothing read, so a last line without '\n' is
		// still returned, and an empty line returns "".
		if(myCommandBuffer.length() == 0
		   && a == -1)
			return null;
		return myCommandBuffer.toString();
	} //End of readLine

	private String
	getTtyPassword() {
		System.out.print("Password:");
		return readLine();
	} //End of getTtyPassword


	private InputStream
	initBatch (String fileName) {
		InputStream aInput = null;

		String fileNameClone = fileName.trim();
		try {
			// readLine reads this stream through InputStream.read, one byte per call.
			aInput = new DataInputStream(new FileInputStream(fileNameClone));
		}catch(java.io.FileNotFoundException fileE) {
			System.err.println("File " + fileNameClone + " not found");
			// Returns null when the file cannot be opened; doit then prints the usage.
			return null;
		}
		return aInput;
	}

	private double
	second() {
	 // Starts the clock if no statement has set it, giving about 0.0. Otherwise, 1500 ms since the
	 // start gives 1.5.
	 if (second_orig == -1) // Calculate time in sub second
		 second_orig = System.currentTimeMillis();
		 return (System.currentTimeMillis() - second_orig)/1000.0;
	}


  public static void
	main(String[] args) {
		jmysql gweMysql = new jmysql();
		gweMysql.doit(args);
	}


}
