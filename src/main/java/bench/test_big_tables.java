/*
 * Times a table with many columns against a database reached through JDBC. main builds an instance
 * and calls doit. doit parses the command-line options, may prompt for a password, and opens one
 * connection. It then creates test_1 with fieldCount int columns, inserts one row, and passes four
 * SQL strings to testQuery, which runs each one loopCount times and prints the elapsed seconds.
 * The table is dropped and the connection closed before the total time is printed, and any failure
 * prints a message and exits with status 1.
 */
package bench;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import zxk.util.DBugConstant;
import zxk.util.GetOpt;
import zxk.util.GetOptException;

public class test_big_tables implements DBugConstant
{
  /**
   * Number of times testQuery runs each statement; it is 10 unless -l or --loop_value supplies a
   * number.
   */
  private int loopCount = 10;
  /**
   * Number of columns in test_1; no option sets it, so the table has 1000 columns.
   */
  private int fieldCount = 1000;
  private long second_orig=-1;
  private InputStream myIn=System.in;
  private boolean verbose = false;
  private boolean debug = false;
  private boolean force = false;
  private boolean fast = false;
  private boolean skipIn=false;

  private test_big_tables()
  {
  }
  /**
   * Options are parsed before connecting because host, port, user and password all come from them.
   */
  public void doit(String args[])
  {
    // The three long-option arrays are parallel: entry i of each describes the same option, so
    // "loop_value" at index 3 needs an argument and arrives as 'l'. Keep them aligned.
    String[] long_option_names={
	"force",
	"help",
	"host",
        "loop_value",
	"password",
	"port",
	"user",
        "debug"
    };
    int[] long_option_has_args={
      GetOpt.NO_ARG,
      GetOpt.NO_ARG,
      GetOpt.REQ_ARG,
      GetOpt.REQ_ARG,
      GetOpt.OPT_ARG,
      GetOpt.REQ_ARG,
      GetOpt.REQ_ARG,
      GetOpt.REQ_ARG
    };
    int[] long_option_values={
      'f',
      '?',
      'h',
      'l',
      'p',
      'P',
      'u',
      '#'
    };
    GetOpt go = new GetOpt();
    go.setInputArgs(args);
    go.setShortOption("#:?fh:l:p::P:u:");
    go.setLongOptionName(long_option_names);
    go.setLongOptionHasArg(long_option_has_args);
    go.setLongOptionValue(long_option_values);
    go.setOptionMode(GetOpt.LONG_OPT);
    int option_char;
    String host=null,port=null;
    String user=null,password=null;
    String database="test";
    String opts=null;
    boolean usage_error=false;
    boolean print_password=false;
    try {
      while ((option_char=go.getopt()) != -1)
      {
	switch (option_char)
	{
	case '?':
	  usage_error=true;
	  break;
	case 'f':
	  force = true;
	  break;
	case 'h':
	  host = go.getOptarg();
	  break;
	case 'l':
	{
	  String tmp;
	  // Without a value the default loop count stays.
	  if((tmp=go.getOptarg()) != null)
	    loopCount = Integer.parseInt(tmp);
	  break;
	}
	case 'p':
	  password = go.getOptarg();
	  // A null value means -p had no argument, so the password is read from standard input once
	  // parsing ends.
	  if(password == null)
	    print_password = true;
	  break;
	case 'P':
	  port = go.getOptarg();
	  break;
	case 'u':
	  user = go.getOptarg();
	  break;
	case '#':
	  opts = go.getOptarg();
	  break;
	default:
	  String tmp = String.valueOf((char)option_char);
	  System.err.println("Illegal option character '"+tmp+"'");
	  usage_error = true;
	  break;
	}
      }
    } catch (GetOptException e) {
      System.err.println(e.getMessage());
      usage_error = true;
    }

    // An unknown option, '?' or a parse error prints the help and exits with status 1 before any
    // connection is made.
    if (usage_error == true)
    {
      System.out.println("Usage: java test_connect [OPTIONS]");
      System.out.println("\n"+
	"-#, --debug=opt      debug string, default is NO, see DBug.java for details\n"+
	"-?, --help\t\tdisplay this help and exit\n"+
	"-h, --host=#\t\tconnect to host\n"+
	"-f, --force\t\tforce drop table.\n"+
	"-l, --loop_value=xxx\tloop value.\n"+
	"-p, --password[=xxx]\tpassword to use when connecting to server\n"+
	"                     If password is not given it's asked from the tty.\n"+
	"-P  --port=...\tPort number to use for connection\n"+
	"-u, --user=#\t\tuser for login if not current user\n");
      System.exit(1);
    } 
    if (print_password)
    {
      System.out.print("Password:");
      // readLine gives null if input ends at once; executeConnect then uses an empty password.
      password = readLine();
    }
    if (opts == null)
	opts = "";


    long total_start;
    total_start=System.currentTimeMillis();

    System.out.println("Testing of some extream situations");
    System.out.println("All tests are done "+loopCount+" times\n");

    /* Connect set-up*/
    Connection con = executeConnect(host,port,user,password,database);
    Statement stmt;
  try {
    System.out.println("Testing table with "+fieldCount+" fields");
    // With -f an existing test_1 is dropped first; if that drop fails, the SQLException handler
    // below ends the run.
    if(force)
    {
      System.out.println("Okay, Let's make sure that our tables don't exist yet.");
      stmt = con.createStatement();
      stmt.executeUpdate("drop table test_1");
    }
    System.out.println("Initializing data...");
    // column definitions, column names and one row of values
    String f_def1,f_def2,f_def3;
    f_def1 = "i_1 int";
    f_def3 = "1";
    f_def2 = "i_1";
    // The loop appends from column 2 upward; with fieldCount 3 the three strings end as "i_1
    // int,i_2 int,i_3 int", "i_1,i_2,i_3" and "1,1,1".
    for(int i=2; i<= fieldCount; i++)
    {
      f_def1 += ",i_"+i+" int";
      f_def2 += ",i_"+i;
      f_def3 += ",1";
    }
    stmt=con.createStatement();
    stmt.executeUpdate("create table test_1 ("+f_def1+")");
    stmt.executeUpdate("insert into test_1 values ("+f_def3+")");
    testQuery("Testing select * from table with 1 record","Time to select","select * from test_1",con);
    testQuery("Testing select all_fields from table with 1 record","Time to select","select "+f_def2+" from test_1",con);
    // Each insert test adds loopCount rows, so after both the table holds 1 + 2*loopCount rows,
    // which is 21 with the default of 10. The drop below removes them.
    testQuery("Testing insert VALUES()","Time to insert","insert into test_1 values ("+f_def3+")",con);
    testQuery("Testing insert (all_fields) VALUES()","Time to insert","insert into test_1 ("+f_def2+") values ("+f_def3+")",con);
    stmt.executeUpdate("drop table test_1");
   }
   catch (SQLException sE) { 
      System.err.println(sE.getMessage());
      sE.printStackTrace(); 
      System.exit(1);
   }
   catch (Exception e) 
   { 
      System.err.println(e.getMessage());
      e.printStackTrace();
      System.exit(1);
   }
   executeClose(con);
   // Milliseconds divided by 1000.0 give fractional seconds, so 2345 ms prints 2.345.
   System.out.println("Toal time: "+(System.currentTimeMillis() - total_start)/1000.0+" sec.");
  }

  /**
   * Uses one Statement for every run, and execute lets the same method time both selects and
   * inserts. Result sets are not read. Only the loop and the creation of the Statement fall inside
   * the timed span.
   */
  private void testQuery(String test_descr,String pre_descr,String st,Connection con)
  {
  try{
    System.out.println(test_descr);
    long start=System.currentTimeMillis();
    Statement stmt = con.createStatement();
      for(int i=0; i< loopCount;i++)
	stmt.execute(st);
    System.out.println(pre_descr+": "+(System.currentTimeMillis() - start)/1000.0+" sec.");
    stmt.close();
   }
   catch (SQLException sE) { 
      System.err.println(sE.getMessage());
      sE.printStackTrace(); 
      System.exit(1);
   }
   catch (Exception e) 
   { 
      System.err.println(e.getMessage());
      e.printStackTrace();
      System.exit(1);
   }
  }


  private Connection executeConnect(String host_name,String port,String user_name,String password,String constr)
  {
    try {
      // Loading the driver class registers it with DriverManager before getConnection looks for a
      // driver.
      Class.forName("gwe.sql.gweMysqlDriver");
      StringBuffer connstr=new StringBuffer();
      connstr.append("jdbc:mysql:");
      if(host_name == null || host_name.length() == 0)
      {
	if(port != null && port.length() != 0)
	  connstr.append("//localhost:"+port+"/");
      }
      else
      {
	connstr.append("//"+host_name);
	if(port == null || port.length() == 0)
	  connstr.append("/");
	else
	  connstr.append(":"+port+"/");
      }
      connstr.append(constr);
      if(user_name == null || user_name.length() == 0)
      {
	// If the user is missing or empty, the login name from the user.name property is used.
	user_name = System.getProperty("user.name");
      }
      connstr.append("?user="+user_name);
      if(password == null)
      {
	password = "";	  
      }
      connstr.append(";password="+password);
      return DriverManager.getConnection(connstr.toString()); 
    } 
    catch (SQLException sE) { 
      System.out.println(sE.getMessage());
      System.exit(1);
    }    
    catch (Exception e) 
    { 
      e.printStackTrace();
      System.exit(1);
    }
    // This line satisfies the compiler; both catch blocks call System.exit, which does not return
    // normally.
    return null;
  }
  
  private void executeClose(Connection con)
  {
    try {
      con.close();
    } 
    catch (SQLException sE) { sE.printStackTrace();System.exit(1);}    
  }

  /**
   * Prints a header of column names and then each row between '|' marks, and returns the row
   * count. An empty result prints nothing and returns 0.
   */
  private int displayResult(ResultSet results)  throws SQLException
  {
     int cnt=0;
     ResultSetMetaData resultMetaData = results.getMetaData();
     int columnCount = resultMetaData.getColumnCount();
     
     // Display data
     try {
         boolean more = results.next();
	 if (! more) 
	   return cnt;
	 System.out.print("|");
         for(int i=1; i<=columnCount; i++) 
         {
            System.out.print(resultMetaData.getColumnName(i));
            System.out.print("\t|");
        
	 }
	 System.out.println("");
        while(more) 
        {
	 cnt++;
	 System.out.print("|");
         for(int i=1; i<=columnCount; i++) 
         {
            System.out.print(results.getString(i));
            System.out.print("\t|");
        
	 }
	 System.out.println("");
               
          more = results.next();
         }
     } 
     catch (SQLException sE) 
     {
       throw sE;
     }
     return cnt;

  }
  /**
   * Reads bytes until a newline, a carriage return or end of stream; each byte becomes one char
   * and the terminator is dropped. It returns null only if the stream ends before any character,
   * so an empty line gives "".
   */
  private String readLine()
  {
    StringBuffer tmp = new StringBuffer();
    int ch = -1;
    try 
    {
      while((ch=myIn.read()) != '\n' && ch != '\r' && ch != -1)
	tmp.append((char) ch);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    if(tmp.length() == 0 && ch == -1)
    {
      return null;
    }
    return tmp.toString();
  }

  private String getTtyPassword()
  {
    System.out.print("Password:");
    return readLine();
  }

  public static void main(String args[])
  {
    test_big_tables now = new test_big_tables();
    now.doit(args);
  }
}
