/*
 * Drives jms.jmsadmin in child JVMs as root, feeding text on stdin and checking exit status,
 * stdout and stderr. A separate direct connection to the local test database confirms the effect
 * on the server: a schema that exists or not, a killed connection, a process-list entry, or a
 * flush counter. The tests cover each admin command, the version screen, repeating a command on an
 * interval, and usage and command errors.
 */
package jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import zxk.util.JavaProcess;

public class jmsadminTest {
    /**
     * Same layout as the reply the driver's status command builds, with every figure an integer
     * except the three-decimal average.
     */
    private static final String STATUS = "Uptime: \\d+  Threads: \\d+  Questions: \\d+  Slow queries: \\d+  Opens: \\d+"
            + "  Flush tables: \\d+  Open tables: \\d+  Queries per second avg: \\d+\\.\\d{3}";

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
    }

    private static String query(Connection c, String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        // Gives the first column of the first row, or null when the query returns no rows.
        return rs.next() ? rs.getString(1) : null;
    }

    private static JavaProcess admin(String input, String... args) throws Exception {
        // Every run gets "-u root" in front of the caller's arguments.
        String[] all = new String[args.length + 2];
        all[0] = "-u";
        all[1] = "root";
        System.arraycopy(args, 0, all, 2, args.length);
        return JavaProcess.run(input, "jms.jmsadmin", all);
    }

    @Test
    public void createThenDrop() throws Exception {
        String exists = "select schema_name from information_schema.schemata where schema_name = 'jmsadmin_db'";
        try (Connection c = connect()) {
            JavaProcess p = admin("", "create", "jmsadmin_db");
            assertEquals(p.err, 0, p.status);
            // Creating a database reports 1 row affected.
            assertEquals("Query OK, 1 rows affected\n", p.out);
            assertEquals("jmsadmin_db", query(c, exists));

            // Answering n leaves the database in place. The output ends at the prompt, with no
            // newline after it.
            p = admin("n\n", "drop", "jmsadmin_db");
            assertEquals(0, p.status);
            assertTrue(p.out, p.out.endsWith("Do you really want to drop the jmsadmin_db  database [y/N]"));
            assertEquals("jmsadmin_db", query(c, exists));

            // With -p and input whose second line is y, the drop goes ahead, and its reply follows
            // the prompt on the same line.
            p = admin("\r\ny\r\n", "-p", "drop", "jmsadmin_db");
            assertEquals(p.err, 0, p.status);
            assertTrue(p.out, p.out.endsWith("[y/N]Query OK, 0 rows affected\n"));
            assertEquals(null, query(c, exists));

            admin("", "create", "jmsadmin_db");
            // With -f no prompt is printed and the drop happens directly.
            p = admin("", "-f", "drop", "jmsadmin_db");
            assertEquals(p.err, 0, p.status);
            assertEquals("Query OK, 0 rows affected\n", p.out);
            assertEquals(null, query(c, exists));
        }
    }

    @Test
    public void killEndsTheHeldConnection() throws Exception {
        try (Connection held = connect()) {
            // The held connection's own id is killed, so the next query on that connection must
            // throw.
            JavaProcess p = admin("", "kill", query(held, "select connection_id()"));
            assertEquals(p.err, 0, p.status);
            assertThrows(SQLException.class, () -> query(held, "select 1"));
        }
    }

    @Test
    public void proclistShowsTheHeldConnection() throws Exception {
        try (Connection held = connect()) {
            String id = query(held, "select connection_id()");
            // "proc" is a unique prefix of proclist. Prepending "\n" lets the held connection's
            // row match even when it is the first line.
            JavaProcess p = admin("", "proc");
            assertEquals(p.err, 0, p.status);
            assertTrue(p.out, ("\n" + p.out).contains("\n" + id + "\troot\t"));
        }
    }

    @Test
    public void statusAndVersion() throws Exception {
        JavaProcess p = admin("", "status");
        assertEquals(p.err, 0, p.status);
        assertTrue(p.out, p.out.matches(STATUS + "\n"));

        p = admin("", "version");
        assertEquals(p.err, 0, p.status);
        String version;
        try (Connection c = connect()) {
            version = query(c, "select version()");
        }
        String[] lines = p.out.split("\n");
        assertEquals("Server version\t" + version + "\t\tProtocol version\t10", lines[1]);
        assertEquals("JDBC driver\tgweMysqlDriver\tVersion\t1.0", lines[2]);
        assertEquals("Connected to\tjdbc:mysql:?user=root;password=;command=status;", lines[3]);
        // The day, hour and minute parts are optional, so an uptime under a minute reads just
        // "Uptime\t\tN sec".
        assertTrue(lines[4], lines[4].matches("Uptime\t\t(\\d+ days? )?(\\d+ hours? )?(\\d+ mins? )?\\d+ sec"));
        assertTrue(lines[5], lines[5].matches(" Threads: \\d+  .*  Queries per second avg: \\d+\\.\\d{3}"));
    }

    @Test
    public void reloadAndRefreshFlush() throws Exception {
        try (Connection c = connect()) {
            String flushes = "select variable_value from information_schema.global_status where variable_name = 'COM_FLUSH'";
            // Reload runs one flush and refresh runs two, so COM_FLUSH must rise by exactly 3.
            int before = Integer.parseInt(query(c, flushes));
            assertEquals("Query OK, 0 rows affected\n", admin("", "reload").out);
            assertEquals("Query OK, 0 rows affected\n", admin("", "refresh").out);
            assertEquals(before + 3, Integer.parseInt(query(c, flushes)));
        }
    }

    @Test
    public void sleepRepeatsTheCommand() throws Exception {
        // With -i 1, status repeats. The loop waits for two "Uptime: " lines, and they must arrive
        // at least 1000 ms apart.
        Process p = JavaProcess.builder("jms.jmsadmin", "-u", "root", "-i", "1", "status").start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            long[] times = new long[2];
            for (int i = 0; i < times.length; ) {
                String line = out.readLine();
                assertTrue(line != null);
                if (line.startsWith("Uptime: ")) {
                    times[i++] = System.currentTimeMillis();
                }
            }
            assertTrue(times[1] - times[0] >= 1000);
        } finally {
            // The child is killed and reaped in finally, whether the assertions passed or not.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void usageAndCommandErrors() throws Exception {
        // With no command, the exit status is 1, the usage goes to stdout and the reason to
        // stderr.
        JavaProcess p = admin("");
        assertEquals(1, p.status);
        assertTrue(p.out.startsWith("MySQL system administer with Java"));
        assertTrue(p.err.contains("Need to provide one command."));

        p = admin("", "create");
        assertEquals(1, p.status);
        assertTrue(p.err.contains("create need one more argument."));

        // "re" prefixes reload and refresh. These two messages are the driver's SQLException
        // texts, and they appear on stdout.
        p = admin("", "re");
        assertEquals(1, p.status);
        assertTrue(p.out.startsWith("Ambiguous command: re"));
        p = admin("", "nosuch");
        assertEquals(1, p.status);
        assertTrue(p.out.startsWith("Unknown command: nosuch"));
    }
}
