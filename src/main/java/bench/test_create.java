/*
 * Times how long a MySQL server, reached through JDBC, takes to create, count, drop, and
 * create-then-drop a set of tables named test_0 to test_(n-1). doit parses the command-line
 * options with GetOpt, optionally reads a password from standard input, opens one connection
 * through executeConnect, and runs the timed phases in a fixed order on a single Statement. Each
 * phase resets the shared second_orig field before it starts and prints the elapsed seconds when
 * it ends. The order matters: the count and drop phases need the tables made by the create phase,
 * and the create+drop phase needs them dropped again first.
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

public class test_create implements DBugConstant
{
    /**
     * Number of tables each phase works on, set by -l or --loop_value.
     */
    private int loopCount=100;
    /**
     * Start of the current phase in milliseconds, reset before each phase; it holds -1 until the
     * first phase starts.
     */
    private long second_orig=-1;
    /**
     * Stream that readLine reads the password from.
     */
    private InputStream myIn=System.in;
    private boolean skipCreate=false,skipIn=false,skipDelete=false,verbose=false,lockTables=false;
    /**
     * force drops leftover test tables before timing starts; fast makes every drop pass send one
     * multi-table statement instead of one statement per table.
     */
    private boolean debug=false, force = false, fast = false;
    
    /**
     * Instances are only made by main.
     */
    private test_create()
    {

    }
    
    public void doit(String[] argv)
    {
        String host = null, port = null, user = null, password = null, db = "test";
        String dbug=null;
        boolean needPassword = false,usageError=false;
        {
            // The three arrays run in parallel: index i in each describes one long option. For
            // example, "password" at index 4 is OPT_ARG and maps to 'p', so --password is handled
            // exactly like -p. All three must keep the same length and order.
            String[] long_options = {
                        "force",
                        "help",
                        "host",
                        "loop_value",
                        "password",
                        "port",
                        "user", 
                        "debug",
                        "fast"
                    };
            int[] long_options_hasargs = {
                        GetOpt.NO_ARG,
                        GetOpt.NO_ARG,
                        GetOpt.REQ_ARG,
                        GetOpt.REQ_ARG,
                        GetOpt.OPT_ARG,
                        GetOpt.REQ_ARG,
                        GetOpt.REQ_ARG,
                        GetOpt.REQ_ARG,
                        GetOpt.NO_ARG,
                    };
            int[] long_options_values={
                    'f',
                    '?',
                    'h',
                    'l',
                    'p',
                    'P',
                    'u',
                    '#',
                    'F'
                    };
            GetOpt g;
            g=new GetOpt();
            g.setInputArgs(argv);
            // "p::" gives -p an optional argument, matching OPT_ARG for "password". A bare -p
            // leaves getOptarg null, which triggers the tty prompt.
            g.setShortOption("#:?Ffh:l:p::P:u:");
            g.setLongOptionName(long_options);
            g.setLongOptionHasArg(long_options_hasargs);
            g.setLongOptionValue(long_options_values);
            g.setOptionMode(GetOpt.LONG_OPT);
            int c;
            try
            {
                // getopt returns -1 once the options are used up, and each other value is handled
                // by the switch below.
                while((c=g.getopt()) != -1)
                {
                    switch(c)
                    {
                        case 'h':
                            host = g.getOptarg();
                            break;
                        case 'P':
                            port = g.getOptarg();
                            break;
                        case 'u':
                            user = g.getOptarg();
                            break;
                        case 'p':
                            password = g.getOptarg();
                            // A null argument means -p was given with no value, so the password is
                            // read later, after parsing ends.
                            if (password == null)
                                needPassword=true;
                            break;
                        case 'l':
                            String value = g.getOptarg();
                            if (value != null)
                                loopCount = Integer.parseInt(value);
                            break;
                        case '#'://debug
                            dbug = g.getOptarg();
                            break;
                        case 'f':
                            force = true;                            
                            break;
                        case 'F':
                            fast = true;
                            break;
                        // --help also maps to '?', so asking for help prints the usage text and
                        // exits with status 1, the same as a bad option.
                        case '?':
                            usageError=true;
                            break;
                        default:
                            System.err.println("Illegal option character '"+(char)c+"'");
                            usageError=true;
                            break;
                    }
                }
        
            }
            catch (GetOptException e)
            {
                System.err.println(e.getMessage());
                usageError=true;
            }
            // Any parse error or help request stops here, before a connection is tried.
            if(usageError)
            {
                System.out.println("Usage: java test_connect [OPTIONS]");
                System.out.println(
                    "\n"+
                    "-#, --debug=opt      debug string, default is NO, see DBug.java for details\n"+
                    "-?, --help\t\tdisplay this help and exit\n"+
                    "-h, --host=#\t\tconnect to host\n"+
                    "-f, --force\t\tforce drop table.\n"+
                    "-F, --fast\t\tfast drop table.\n"+
                    "-l, --loop_value=xxx\tloop value.\n"+
                    "-p, --password[=xxx]\tpassword to use when connecting to server\n"+
                    "                     If password is not given it's asked from the tty.\n"+
                    "-P  --port=...\tPort number to use for connection\n"+
                    "-u, --user=#\t\tuser for login if not current user\n"+
                    "");
                System.exit(1);
            }
        }
        // readLine returns null if input ends before any character; executeConnect then treats
        // that null as an empty password.
        if(needPassword)
        {
            System.out.print("Password:");
            password=readLine();
        }    
        
        {
            if (dbug==null)
            {
                dbug = "";
            }
        }
        // time0 is taken before connecting, so the total time at the end includes connecting and
        // closing.
        long time0;
        time0=System.currentTimeMillis();
        Connection conn=executeConnect(host,port,user,password,db);
        try
        {
            if (force)
            {
                System.out.println("Okay, Let's make sure that our tables don't exist yet.");

                Statement sm=conn.createStatement();            
                // The empty catches let the benchmark go on when tables are missing. In the
                // per-table mode, each missing table is passed over on its own.
                try
                {
                    // Any exception from the fast drop, such as one table in the list not
                    // existing, is swallowed by the outer catch, and the run goes on.
                    if(fast)
                    {
                        // This builds one statement for all tables. For loopCount 3 it gives "drop
                        // table test_0,test_1,test_2". test_0 is always named, even when loopCount
                        // is 0.
                        StringBuffer query=new StringBuffer();
                        
                        query.append("drop table test_0");
                        for(int i=1;i<loopCount;i++)
                            query.append(",test_").append(i);
                        sm.executeUpdate(query.toString());
                    }
                    else
                    {
                        for(int i=0;i<loopCount;i++)
                        {
                            String query="drop table test_"+i;
                            try
                            {
                                sm.executeUpdate(query);
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
           
            // Unlike the force drops, these creates are not guarded: if test_i already exists, the
            // SQLException reaches the outer catch and the program exits.
            System.out.println("Testing create ("+loopCount+") tables now...");
            second_orig = System.currentTimeMillis();
            Statement sm = conn.createStatement();
            for(int i=0;i<loopCount;i++)
            {
                StringBuffer query=new StringBuffer();
                query.append("create table test_").append(i);
                query.append(" (i int,d double,f float,s char(10),v varchar(100), primary key (i))");
                sm.executeUpdate(query.toString());
            }
            // Elapsed milliseconds are divided by 1000.0, so for example 1500 ms prints as 1.5
            // sec.
            System.out.println("Time to create: "+(System.currentTimeMillis()-second_orig)/1000.0+" sec.");
            
            System.out.println("Testing make "+loopCount+" of count(*)s now...");
            second_orig=System.currentTimeMillis();
            for(int i=0;i<loopCount;i++)
            {
                StringBuffer query=new StringBuffer();
                query.append("select count(*) from test_").append(i);
                // The result sets are never read; only the round trip of each query is timed.
                sm.executeQuery(query.toString());
            }
            System.out.println("Time to select count(*): "+(System.currentTimeMillis()-second_orig)/1000.0+" sec.");
            
            System.out.println("Testing drop");
            second_orig=System.currentTimeMillis();
            // Same statement shape as the force drop, but here a failure is not swallowed and ends
            // the run.
            if(fast)
            {
                StringBuffer query=new StringBuffer();
                
                query.append("drop table test_0");
                for(int i=1;i<loopCount;i++)
                    query.append(",test_").append(i);
                sm.executeUpdate(query.toString());
            }
            else
            {
                for(int i=0;i<loopCount;i++)
                {
                    StringBuffer query=new StringBuffer();                
                    query.append("drop table test_").append(i);
                    sm.executeUpdate(query.toString());
                }
            }
            
            System.out.println("Time to drop ("+loopCount+") tables: "+(System.currentTimeMillis()-second_orig)/1000.0+" sec.");
            
            System.out.println("Testing create+drop "+loopCount+" times...");
            second_orig=System.currentTimeMillis();
            // Each table is created and dropped at once, so at most one test table exists at a
            // time during this phase.
            for(int i=0;i<loopCount;i++)
            {
                StringBuffer query=new StringBuffer();
                query.append("create table test_").append(i);
                query.append("(i int,d double,f float,s char(10),v varchar(100), primary key (i))");
                sm.executeUpdate(query.toString());
                query=new StringBuffer();
                query.append("drop table test_").append(i);
                sm.executeUpdate(query.toString());
            }
            System.out.println("Time to create+drop ("+loopCount+") tables: "+(System.currentTimeMillis()-second_orig)/1000.0+" sec.");
            
        }
        catch (SQLException e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        // The total time is printed only after the connection has closed.
        executeClose(conn);
        System.out.println("Toal time: "+(System.currentTimeMillis()-time0)/1000.0+" sec.");
}   
    private Connection executeConnect(String host,String port,String user,String passwd,String db)
    {
        try
        {
            // Loading the driver class by name is the usual way for a JDBC driver to register
            // itself with DriverManager before getConnection is called.
            Class.forName("gwe.sql.gweMysqlDriver");
            StringBuffer url = new StringBuffer();
            url.append("jdbc:mysql:");

            if((host!=null)&&(host.length()!=0))
            {
                url.append("//"+host);
                if((port!=null)&&(port.length()!=0))
                {
                    url.append(":"+port+"/");
                }
                else
                {
                    url.append("/");
                }
            }
            else
            {
                // A port with no host falls back to localhost, since the URL needs a host part
                // before the port.
                if ((port!=null)&&(port.length()!=0))
                    url.append("//localhost:"+port+"/");
            }
            url.append(db);
            // An empty or missing user falls back to the account name of the running JVM.
            if ((user==null)||(user.length()==0))
                user=System.getProperty("user.name");
            url.append("?user="+user);
            if(passwd==null)
                passwd="";
            url.append(";password="+passwd);
            return DriverManager.getConnection(url.toString());
        }
        catch (SQLException e)
        {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        // Not reached in practice, because System.exit does not return.
        return null;
    }
    
    /**
     * A failure on close exits with status 1, so doit does not print the total time in that case.
     */
    private void executeClose(Connection conn)
    {
        try
        {
            conn.close();
        } 
        catch(SQLException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Prints the rows of rs as pipe-separated, tab-padded lines after one header line of column
     * names, and returns the row count. An empty result prints nothing and returns 0; for example,
     * 2 rows of 3 columns print 3 lines and return 2.
     */
    private int displayResult(ResultSet rs) throws SQLException
    {
        int rowCounter=0;
        ResultSetMetaData rsmd=rs.getMetaData();
        int columnCount=rsmd.getColumnCount();
        try
        {
            // This first next() is what decides whether the header is printed at all; its row is
            // not lost, because the loop below starts on it.
            boolean firstTime=rs.next();
            
            if(!firstTime)
            {
                return rowCounter;
            }
            System.out.print("|");
            for(int i=1;i<=columnCount;i++)
            {
                System.out.print(rsmd.getColumnName(i));
                System.out.print("\t|");
            }
            System.out.println("");
            // firstTime is reused here as "a current row exists", and it is advanced by rs.next()
            // after each row is printed.
            for(;firstTime;firstTime=rs.next())
            {
               rowCounter++;
               System.out.print("|");
               for(int i=1;i<=columnCount;i++)
               {
                    System.out.print(rs.getString(i));
                    System.out.print("\t|");
               }
               System.out.println("");
            }

        }
        catch (SQLException e)
        {
            // The SQLException is rethrown unchanged, so the caller sees the same error that JDBC
            // raised.
            throw e;
        }
        return rowCounter;
    }
    
    /**
     * Reads bytes until a line feed (10), a carriage return (13) or end of stream, and casts each
     * byte to a char. It returns null only when the stream ended before any character; an empty
     * line gives "". On an IOException the stack trace is printed and the characters gathered so
     * far are returned.
     */
    private String readLine()
    {
        StringBuffer buf=new StringBuffer();
        int i=-1;
        try
        {
            while(((i=myIn.read()) != 10)&&(i != 13)&&(i != -1))
                buf.append((char)i);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        if((buf.length()==0)&&(i==-1))
            return null;
        return buf.toString();
    }
    
    /**
     * Shows the same prompt as doit and returns whatever readLine gives, null included.
     */
    private String getTtyPassword()
    {
        System.out.print("Password:");
        return readLine();
    }
    
    /**
     * Options come straight from the command line; doit ends the process itself on any error.
     */
    public static void main(String[] argv)
    {
        test_create t=new test_create();
        t.doit(argv);
    }
}
