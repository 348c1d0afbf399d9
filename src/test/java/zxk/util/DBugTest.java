/*
 * Exercises the shared DBug.dbug tracer. Each test pushes a settings string whose o,FILE part
 * sends output to a temp file, makes enter, print and return calls, pops, and compares the file's
 * lines. Every dbPush is matched by a dbPop so the next test starts from the earlier settings.
 * Three tests run the example and two demo programs in child JVMs instead.
 */
package zxk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DBugTest {
    /**
     * One shared instance serves all tests, so the push and pop pairing keeps settings from
     * leaking between them.
     */
    private final DBug db = DBug.dbug;

    private static File file() throws Exception {
        File f = File.createTempFile("dbug", ".txt");
        f.deleteOnExit();
        return f;
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void traceMarksIndentsAndStopsAtTheDepth() throws Exception {
        File f = file();
        // The ",2" caps the depth: the third-level call c and its return are left out, and nested
        // lines carry one "| " per level.
        db.dbPush("t,2:o," + f);
        db.dbEnter("a", "C", 1);
        db.dbEnter("b", "C", 2);
        db.dbEnter("c", "C", 3);
        db.dbReturn(4);
        db.dbReturn(5);
        db.dbReturn(6);
        db.dbPop();
        assertEquals(Arrays.asList(">a", "| >b", "| <b", "<a"), lines(f));
    }

    @Test
    public void debugKeywordsAndPrefixes() throws Exception {
        File f = file();
        // "sql" matches only itself and "net*" matches any keyword starting with net. "other" and
        // the shorter "sq" are dropped, and each kept line starts with its function name.
        db.dbPush("d,sql,net*:o," + f);
        db.dbEnter("f", "C", 1);
        db.dbPrint(2, "sql", "one");
        db.dbPrint(3, "network", "two");
        db.dbPrint(4, "other", "three");
        db.dbPrint(5, "sq", "four");
        db.dbReturn(6);
        db.dbPop();
        assertEquals(Arrays.asList("f: sql: one", "f: network: two"), lines(f));
    }

    /** Traces outer calling inner under the given settings and returns what was written. */
    private List<String> nested(String settings, String outer, String outerClass, String inner, String innerClass)
            throws Exception {
        File f = file();
        db.dbPush(settings + ":o," + f);
        db.dbEnter(outer, outerClass, 1);
        db.dbEnter(inner, innerClass, 2);
        db.dbReturn(3);
        db.dbReturn(4);
        db.dbPop();
        return lines(f);
    }

    @Test
    public void functionAndClassFilters() throws Exception {
        // "f,keep" keeps only that function's lines, and "c,Yes" keeps only calls made with that
        // class name.
        assertEquals(Arrays.asList(">keep", "<keep"), nested("t:f,keep", "keep", "C", "drop", "C"));
        assertEquals(Arrays.asList(">a", "<a"), nested("t:c,Yes", "a", "Yes", "b", "No"));
    }

    @Test
    public void lineDepthThreadAndClassPrefixes() throws Exception {
        File f = file();
        // The expected line order is counter, class, source line, depth, thread, then the mark.
        // The counter on the return line is one more than on the enter line.
        db.dbPush("t:N:L:n:P:C:o," + f);
        db.dbEnter("f", "Cls", 42);
        db.dbReturn(43);
        db.dbPop();
        List<String> out = lines(f);
        String thread = Thread.currentThread().getName();
        assertTrue(out.get(0), out.get(0).matches("\\d+: Cls: 42: 1: " + thread + ": >f"));
        int n = Integer.parseInt(out.get(0).substring(0, out.get(0).indexOf(':')));
        assertEquals((n + 1) + ": Cls: 43: 1: " + thread + ": <f", out.get(1));
    }

    @Test
    public void popGivesBackTheEarlierSettingsAndStream() throws Exception {
        File outer = file();
        File inner = file();
        db.dbPush("t:o," + outer);
        db.dbEnter("a", "C", 1);
        // The inner push sends the debug line to the inner file. After the pop, "| >b" in the
        // outer file shows that the outer depth survived.
        db.dbPush("d:o," + inner);
        db.dbPrint(2, "kw", "inside");
        db.dbPop();
        // A push with no o part and its pop leave the outer file as the target.
        db.dbPush("d");
        db.dbPop();
        db.dbEnter("b", "C", 3);
        db.dbReturn(4);
        db.dbReturn(5);
        db.dbPop();
        assertEquals(Arrays.asList("a: kw: inside"), lines(inner));
        assertEquals(Arrays.asList(">a", "| >b", "| <b", "<a"), lines(outer));
    }

    @Test
    public void threadsKeepTheirOwnFrames() throws Exception {
        File f = file();
        // Two threads nest their calls with sleeps between them, so their lines interleave.
        // Filtering by the "T0: " or "T1: " prefix must still show each thread's own clean
        // nesting.
        db.dbPush("t:P:o," + f);
        final List<Throwable> failures = new ArrayList<>();
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread("T" + i) {
                public void run() {
                    try {
                        db.dbEnter("outer", "C", 1);
                        Thread.sleep(50);
                        db.dbEnter("inner", "C", 2);
                        Thread.sleep(50);
                        db.dbReturn(3);
                        db.dbReturn(4);
                    } catch (Throwable e) {
                        // Failures are collected because an exception on another thread would not
                        // fail the test by itself.
                        failures.add(e);
                    }
                }
            };
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        db.dbPop();
        assertEquals(new ArrayList<Throwable>(), failures);
        List<String> out = lines(f);
        for (Thread t : threads) {
            String p = t.getName() + ": ";
            List<String> mine = new ArrayList<>();
            for (String line : out) {
                if (line.startsWith(p)) {
                    mine.add(line.substring(p.length()));
                }
            }
            assertEquals(Arrays.asList(">outer", "| >inner", "| <inner", "<outer"), mine);
        }

        // With t and d off, a return acts on the calling thread's frame, not on the last one set.
        db.dbEnter("m", "C", 1);
        // T2 enters o and never returns. The main thread's return must close m, so the later z
        // prints with no "| " indent.
        Thread other = new Thread("T2") {
            public void run() {
                db.dbEnter("o", "C", 2);
            }
        };
        other.start();
        other.join();
        db.dbReturn(3);
        f = file();
        db.dbPush("t:o," + f);
        db.dbEnter("z", "C", 4);
        db.dbReturn(5);
        db.dbPop();
        assertEquals(Arrays.asList(">z", "<z"), lines(f));
    }

    @Test
    public void outputFileFromThePropertyIsWrittenAtExit() throws Exception {
        File f = file();
        // The property sets the settings for the child JVM. Inside the example's push of "t:L",
        // the lines get "8: " and "10: " prefixes and the info print is absent; after the pop,
        // both are as before.
        JavaProcess p = JavaProcess.run("", "-DDBug.debug=d:t:o," + f, "examples/DBugExample.java");
        assertEquals(p.err, 0, p.status);
        assertEquals(Arrays.asList(">main", "| >square", "| | info: x is 3", "| <square", "8: | >square",
                "10: | <square", "| >square", "| | info: x is 5", "| <square", "<main"), lines(f));
    }

    @Test
    public void testDBugPrintsItsLines() throws Exception {
        JavaProcess p = JavaProcess.run("", "zxk.util.testDBug");
        assertEquals(0, p.status);
        assertEquals("Default constructor of class testDBug\n", p.out);
        assertEquals("hello world again\n", p.err);
    }

    @Test
    public void testDBugMTEndsOrCatchesTheRace() throws Exception {
        JavaProcess p = JavaProcess.run("", "zxk.util.testDBugMT");
        // Exit status 10 with "Bean corrupted !" is accepted as an outcome; otherwise the run must
        // exit with 0 and print "\nzxk exit\n".
        if (p.status == 10) {
            assertTrue(p.out, p.out.contains("Bean corrupted !"));
        } else {
            assertEquals(0, p.status);
            assertEquals("\nzxk exit\n", p.out);
        }
    }
}
