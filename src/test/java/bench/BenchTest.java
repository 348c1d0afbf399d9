/*
 * Runs the benchmark programs in separate JVMs through JavaProcess against a local server as root.
 * Each run must exit with status 0, end with its total-time line, and print a phrase particular to
 * that benchmark. A helper runs plain SQL over a direct connection to the test database, both to
 * plant leftover tables and to drop them after every test.
 */
package bench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Test;

import zxk.util.JavaProcess;

public class BenchTest {

    private static void sql(String... statements) throws Exception {
        // Each call opens its own connection, and try-with-resources closes it; the statements run
        // in order on that one connection.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "")) {
            for (String s : statements) {
                c.createStatement().executeUpdate(s);
            }
        }
    }

    /** A benchmark that fails half-way leaves its tables behind. */
    @After
    public void dropLeftTables() throws Exception {
        // This runs after every test, failed ones included, and "if exists" keeps it quiet when
        // nothing was left.
        sql("drop table if exists test_0, test_1, test_2");
    }

    private static String bench(String mainClass, String... args) throws Exception {
        JavaProcess p = JavaProcess.run("", mainClass, args);
        // The child's combined stdout and stderr serve as the failure message, so a failing run
        // shows what it printed.
        assertEquals(p.out + p.err, 0, p.status);
        // (?s) lets .* cross newlines, so only the last line, with its trailing newline, is pinned
        // down.
        assertTrue(p.out, p.out.matches("(?s).*\nToal time: \\d+\\.\\d+ sec\\.\n"));
        return p.out;
    }

    @Test
    public void testConnect() throws Exception {
        String out = bench("bench.test_connect", "-l", "2", "-u", "root");
        assertTrue(out, out.contains("Time to select_big (2): "));
    }

    @Test
    public void testCreate() throws Exception {
        String out = bench("bench.test_create", "-l", "3", "-u", "root");
        assertTrue(out, out.contains("Time to create+drop (3) tables: "));
    }

    @Test
    public void testCreateForcedDropsLeftTables() throws Exception {
        // Planting test_1 and test_2 beforehand makes the run with -f meet existing tables; the
        // second run adds -F and must also report a drop time.
        sql("create table test_1 (i int)", "create table test_2 (i int)");
        String out = bench("bench.test_create", "-l", "3", "-f", "-u", "root");
        assertTrue(out, out.startsWith("Okay, Let's make sure that our tables don't exist yet.\n"));
        sql("create table test_1 (i int)", "create table test_2 (i int)");
        out = bench("bench.test_create", "-l", "3", "-f", "-F", "-u", "root");
        assertTrue(out, out.contains("Time to drop (3) tables: "));
    }

    @Test
    public void testBigTables() throws Exception {
        String out = bench("bench.test_big_tables", "-l", "2", "-u", "root");
        assertTrue(out, out.contains("Testing table with 1000 fields\n"));
        assertTrue(out, out.contains("Testing insert (all_fields) VALUES()\nTime to insert: "));
    }
}
