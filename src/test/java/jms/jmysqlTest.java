/*
 * Runs jms.jmysql in child JVMs against the local test database as root. SQL comes from stdin or a
 * batch file, and the output is compared after timing figures are masked. The tests cover a whole
 * interactive session, usage errors, and how a failing statement ends or does not end the run
 * under -e and --force.
 */
package jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zxk.util.JavaProcess;

public class jmysqlTest {

    @Test
    public void sessionCreatesFillsSelectsAndDrops() throws Exception {
        // The input mixes ";" endings, # and -- comment lines, help, and a two-line select ended
        // by go. The select after quit must never run.
        JavaProcess p = JavaProcess.run(
                "create table jmysql_t (a int, b char(5));\n"
                + "# a comment\n"
                + "insert into jmysql_t values (1, 'x'), (2, 'y');\n"
                + "help\n"
                + "select * from jmysql_t\n"
                + "where a > 0\n"
                + "go\n"
                + "-- another comment\n"
                + "select b from jmysql_t where a = 2;\n"
                + "select * from jmysql_t where a > 5;\n"
                + "describe jmysql_t;\n"
                + "drop table jmysql_t;\n"
                + "quit\n"
                + "select 1;\n",
                "jms.jmysql", "-u", "root", "test");
        assertEquals(p.err, 0, p.status);
        assertEquals("Welcome to the mysql monitor with JDBC.  Commands end with ; or \\g\n"
                + "Type 'help' for help.\n", p.out.substring(0, p.out.indexOf("jMySql> ")));
        // Timings such as "(0.01 sec)" or "(1.5E-4 sec)" become "(T sec)". The split limit of -1
        // keeps empty pieces, and piece 0 is the empty text before the first prompt.
        String[] rest = p.out.substring(p.out.indexOf("jMySql> ")).replaceAll("\\(\\d+(\\.\\d+)?(E-\\d+)? sec\\)", "(T sec)")
                .split("jMySql> ", -1);
        assertEquals("Query OK, 0 row affected (T sec).\n", rest[1]);
        // A comment line prints nothing before the next prompt.
        assertEquals("", rest[2]);
        assertEquals("Query OK, 2 rows affected (T sec).\n", rest[3]);
        assertTrue(rest[4], rest[4].contains("go\t(\\g)Send command to mysql server"));
        // Each line of the statement before go gets a continuation prompt "      > ", which gives
        // the two prompts ahead of the table.
        assertEquals("      >       > |a\t|b\t|\n|1\t|x\t|\n|2\t|y\t|\n2 rows affected (T sec).\n", rest[5]);
        assertEquals("", rest[6]);
        assertEquals("|b\t|\n|y\t|\n1 row in set (T sec).\n", rest[7]);
        assertEquals("Empty set (T sec).\n", rest[8]);
        assertTrue(rest[9], rest[9].matches("(\\|\\w+\t){6}\\|\n\\|a\t\\|int.*\n\\|b\t\\|char.*\n"
                + "2 rows affected \\(T sec\\)\\.\n"));
        assertEquals("Query OK, 0 row affected (T sec).\n", rest[10]);
        assertEquals("", rest[11]);
        // Twelve pieces mean no prompt came after quit, so "select 1" was never read.
        assertEquals(12, rest.length);
    }

    @Test
    public void noDatabaseOrBatchFileGivesUsage() throws Exception {
        JavaProcess p = JavaProcess.run("", "jms.jmysql", "-u", "root");
        assertEquals(1, p.status);
        assertTrue(p.out.startsWith("MySQL client monitor with Java"));
        assertTrue(p.err.contains("Need to provide the database."));

        // A missing --exec file also exits with 1 and prints the usage.
        p = JavaProcess.run("", "jms.jmysql", "--exec=/no/such.sql", "-u", "root", "test");
        assertEquals(p.err, 1, p.status);
        assertTrue(p.out.startsWith("MySQL client monitor with Java"));
        assertTrue(p.err.contains("File /no/such.sql not found"));
    }

    @Test
    public void failedStatementEndsTheRunUnlessForced() throws Exception {
        String input = "select no_such_column;\nselect 41 + 1 as answer;\n";
        // With -e, the failing first statement stops the run: the second select prints nothing,
        // yet the exit status is still 0.
        JavaProcess p = JavaProcess.run(input, "jms.jmysql", "-e", "-u", "root", "test");
        assertEquals(0, p.status);
        assertEquals("", p.out);
        assertTrue(p.err, p.err.contains("no_such_column"));

        File batch = File.createTempFile("batch", ".sql");
        Files.write(batch.toPath(), input.getBytes());
        // With --force, the run goes past the error and prints the 42. Batch mode shows no prompt.
        p = JavaProcess.run("", "jms.jmysql", "--exec=" + batch, "--force", "-u", "root", "test");
        batch.delete();
        assertEquals(0, p.status);
        assertTrue(p.out, p.out.startsWith("|answer\t|\n|42\t|\n1 row in set ("));
        assertFalse(p.out.contains("jMySql>"));
    }
}
