/*
 * Measures how fast a database reached through JDBC handles connecting and simple reads. doit
 * parses options, then runs timed phases, each loopCount times: connect and close; connect, select
 * 1 and close; select 1 on one kept connection; connect, read the one-row table test_1 and close;
 * read it on one statement; read it again with two rows; and read a table holding one
 * strLength-byte blob. Each phase resets second_orig and prints its elapsed seconds, and test_1 is
 * created and dropped between phases. Failures print a message and exit with status 1.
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

public class test_connect implements DBugConstant
{
  /**
   * Number of passes in each phase; it is 100 unless -l supplies a number.
   */
  private int loopCount = 100;
  /**
   * Length of the byte array whose text is inserted in the blob phase.
   */
  private int strLength=32000;
  /**
   * Start time, in milliseconds, of the phase being timed; each phase overwrites it just before
   * its loop.
   */
  private long second_orig=-1;
  private InputStream myIn=System.in;
  private boolean skipCreate=false,skipIn=false,skipDelete=false,verbose=false;
  private boolean fastInsert=false,lockTables=false;
  private boolean debug = false,fast=false,force=false;
  /**
   * Holds the -# or --debug value and is set to "" after parsing if none was given. Because it is
   * static, every instance shares it.
   */
  private static String opts=null; 		/* Dbug options */

  private test_connect()
  {
  }
  public void doit(String args[])
  {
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
    // loop_value takes an optional argument here, so case 'l' must handle a null value and keep
    // the default.
    int[] long_option_has_args={
      GetOpt.NO_ARG,
      GetOpt.NO_ARG,
      GetOpt.REQ_ARG,
      GetOpt.OPT_ARG,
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
	  if((tmp=go.getOptarg()) != null)
	    loopCount = Integer.parseInt(tmp);
	  break;
	}
	case 'p':
	  password = go.getOptarg();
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

    // Any bad option prints the help and exits before the first connection is attempted.
    if (usage_error == true)
    {
      System.out.println("Usage: java test_connect [OPTIONS]");
      System.out.println("\n"+
	"-#, --debug=opt      debug string, default is NO, see DBug.java for details\n"+
	"-?, --help\t\tdisplay this help and exit\n"+
	"-h, --host=#\t\tconnect to host\n"+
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
      // A null from readLine at end of input becomes an empty password inside executeConnect.
      password = readLine();
    }
    if (opts == null)
	opts = "";


    long total_start;

    System.out.println("Testing the speed of connecting to the server and sending of data");
    System.out.println("All tests are done "+loopCount+" times\n");

    System.out.println("Testing connection/disconnect...");
    // total_start and second_orig are set together, so the total includes the connect-only phase.
    total_start=second_orig=System.currentTimeMillis();
    for (int i=0 ; i < loopCount ; i++)
    {
      // Each pass opens a new connection and closes it at once, so this phase times only
      // connecting and disconnecting.
      Connection con = executeConnect(host,port,user,password,database);
      executeClose(con);
    }
    System.out.println("Time to connect ("+loopCount+"): "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");

    /* Connect set-up*/
    Connection con = null;
    Statement stmt = null;
  try {
    System.out.println("Test connect/simple_select/disconnect");
    second_orig=System.currentTimeMillis();
    for (int i=0 ; i < loopCount ; i++)
    {
      con = executeConnect(host,port,user,password,database);
      stmt = con.createStatement();
      // The result set is never read; closing the connection ends the pass.
      stmt.executeQuery("select 1");
      executeClose(con);
    }
    System.out.println("Time to connect+select_simple ("+loopCount+"): "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");

    con = executeConnect(host,port,user,password,database);
    System.out.println("Test simple select");
    second_orig=System.currentTimeMillis();
    // One connection is reused here, but a new Statement is created and closed on every
    // iteration.
    for (int i=0 ; i < loopCount ; i++)
    {
      ResultSet r = con.createStatement().executeQuery("select 1");
      // The Statement was never kept in a variable, so it is reached through its ResultSet to be
      // closed.
      r.getStatement().close();
    }
    System.out.println("Time for select_simple ("+loopCount+"): "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");
    System.out.println("Testing "+loopCount+" selects from a table with 1 record");
    stmt=con.createStatement();
    // With -f a leftover test_1 is dropped first; if that drop fails, the run exits through the
    // SQLException handler.
    if(force)
      stmt.executeUpdate("drop table test_1");
    // auto is the primary key, so the later second row uses auto 2 rather than 1.
    stmt.executeUpdate("create table test_1 (auto int,id int, s char(10),primary key (auto))");
    stmt.executeUpdate("insert into test_1 values(1,100,'AAA')");

    // The setup connection is closed because the next phase opens its own connection on every
    // pass.
    executeClose(con);
    System.out.println("Testing connect/select 1 row from table/disconnect");
    second_orig=System.currentTimeMillis();
    for (int id=0 ; id < loopCount ; id++)
    {
      con = executeConnect(host,port,user,password,database);
      stmt = con.createStatement();
      stmt.executeQuery("select * from test_1");
      executeClose(con);
    }
    System.out.println("Time to connect+select ("+loopCount+"): "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");
    System.out.println("Testing select 1 row from table");
    con = executeConnect(host,port,user,password,database);
    stmt = con.createStatement();
    // The timer starts after connecting and creating the Statement, so only the queries are
    // counted.
    second_orig=System.currentTimeMillis();

    for (int id=0 ; id < loopCount ; id++)
    {
      stmt.executeQuery("select * from test_1");
    }
    System.out.println("Time to select ("+loopCount+"): "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");
    System.out.println("Testing select 2 rows from table");
    // The second row is added before the timer restarts, so the insert is not part of the measured
    // time.
    stmt.executeUpdate("insert into test_1 values(2,200,'BBB')");
    second_orig=System.currentTimeMillis();
    for (int id=0 ; id < loopCount ; id++)
    {
      stmt.executeQuery("select * from test_1");
    }
    System.out.println("Time to connect: "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");
    stmt.executeUpdate("drop table test_1");
    System.out.println("Testing retreival of big blobs");
    stmt.executeUpdate("create table test_1 (b blob)");
    // The new byte array is turned into a String with the platform default charset and embedded
    // between quotes, so the SQL text grows with strLength.
    byte b[]=new byte [strLength];
    stmt.executeUpdate("insert into test_1 values('"+new String(b)+"')");
    second_orig=System.currentTimeMillis();
    for (int i3=0 ; i3 < loopCount ; i3++)
    {
      stmt.executeQuery("select * from test_1");
    }
    System.out.println("Time to select_big ("+loopCount+"): "+(System.currentTimeMillis() - second_orig)/1000.0+" sec.");
    stmt.executeUpdate("drop table test_1");
    executeClose(con);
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
  // Total seconds since total_start, covering every phase including the connect and teardown work
  // inside them.
  System.out.println("Toal time: "+(System.currentTimeMillis() - total_start)/1000.0+" sec.");
  }


  /**
   * Returns a connection for the named database. A missing host or port is left out of the URL, a
   * missing user becomes the user.name property, and a null password becomes "". Any failure exits
   * with status 1, so callers never get null back.
   */
  private Connection executeConnect(String host_name,String port,String user_name,String password,String constr)
  {
    try {
      // The driver class is loaded by name so that it registers with DriverManager before
      // getConnection runs.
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
    return null;
  }
  
  /**
   * A failure while closing prints the stack trace and ends the process with status 1.
   */
  private void executeClose(Connection con)
  {
    try {
      con.close();
    } 
    catch (SQLException sE) { sE.printStackTrace();System.exit(1);}    
  }

  /**
   * Reads the result set to its end and returns the number of rows. The column-name header is
   * printed only when there is at least one row.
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
   * Collects bytes up to a newline, a carriage return or end of stream. It returns null only when
   * nothing was read before the end, and on IOException it keeps what it had read.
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

  /**
   * Prints the same prompt doit prints before reading a password line through readLine.
   */
  private String getTtyPassword()
  {
    System.out.print("Password:");
    return readLine();
  }

  public static void main(String args[])
  {
    test_connect now = new test_connect();

    now.doit(args);

  }
}
