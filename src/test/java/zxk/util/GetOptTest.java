/*
 * Checks zxk.util.GetOpt with the short-option spec "abc:d::" and four long options (add, append,
 * verbose, file) mapped to A, P, v and f. The helper records each option that getopt returns, with
 * its argument, then lists the operands from getOptind onward. Errors are read from
 * GetOptException messages. Two demo programs run in child JVMs and their printed output is
 * compared.
 */
package zxk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetOptTest {

    /** Parses as the tools do and lists "opt=arg" in order, then "|" and the operands. */
    private static String parse(String... args) throws GetOptException {
        return parse("abc:d::", GetOpt.LONG_OPT, args);
    }

    /**
     * All setters run before the first getopt call, and getopt is called until it returns -1.
     */
    private static String parse(String shortOption, int mode, String... args) throws GetOptException {
        GetOpt g = new GetOpt();
        g.setInputArgs(args);
        g.setShortOption(shortOption);
        g.setLongOptionName(new String[] {"add", "append", "verbose", "file"});
        g.setLongOptionHasArg(new int[] {GetOpt.REQ_ARG, GetOpt.REQ_ARG, GetOpt.NO_ARG, GetOpt.OPT_ARG});
        g.setLongOptionValue(new int[] {'A', 'P', 'v', 'f'});
        g.setOptionMode(mode);
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = g.getopt()) != -1) {
            sb.append((char) c);
            // The argument is null when none was given, so "-d" alone records just "d".
            if (g.getOptarg() != null) {
                sb.append('=').append(g.getOptarg());
            }
            sb.append(' ');
        }
        sb.append('|');
        // The operands are read from args itself, so the expected outputs below show the array
        // being reordered.
        for (int i = g.getOptind(); i < args.length; i++) {
            sb.append(" [").append(args[i]).append(']');
        }
        return sb.toString();
    }

    private static String error(String... args) {
        return assertThrows(GetOptException.class, () -> parse(args)).getMessage();
    }

    @Test
    public void demoPrintsOptionsAndOperands() throws Exception {
        JavaProcess p = JavaProcess.run("", "zxk.util.GetOpt", "-ab", "-c", "X", "-dY", "file", "-3");
        assertEquals(0, p.status);
        assertEquals("option a\noption b\noption c with value `X'\noption d with value `Y'\n"
                + "option 3\nnon-option ARGV-elements: \nfile \n", p.out);
    }

    @Test
    public void testGetOptPrintsLongOptions() throws Exception {
        JavaProcess p = JavaProcess.run("", "zxk.util.testGetOpt",
                "--add=1", "--verb", "--delete", "x", "--file=f", "--create", "y", "z");
        assertEquals(0, p.status);
        assertEquals("option add with arg 1\noption verbose\noption delete with arg x\n"
                + "option file with arg f\noption create with arg y\nnon-option ARGV-elements: \nz \n", p.out);
    }

    @Test
    public void shortOptionsAndTheirArguments() throws Exception {
        // "-cX" and "-c Y" both give c a value, but d's optional argument counts only when
        // attached, as in "-dZ".
        assertEquals("a b c=X c=Y d d=Z |", parse("-ab", "-cX", "-c", "Y", "-d", "-dZ"));
        assertEquals("option requires an argument -- c", error("-a", "-c"));
        assertEquals("invalid option -- x", error("-ax"));
    }

    @Test
    public void longOptionsAndPrefixes() throws Exception {
        // "--verb" is a unique prefix of verbose, and file's optional argument counts only after
        // '='. "--a" prefixes both add and append.
        assertEquals("A=1 A=2 v f f=x |", parse("--add=1", "--add", "2", "--verb", "--file", "--file=x"));
        assertTrue(error("--a", "1").endsWith("--a is ambiguous"));
        assertEquals("option `--verbose' doesn't allow an argument", error("--verbose=1"));
        assertEquals("unrecognized option `--nope'", error("--nope"));
        assertEquals("option `--append' requires an argument", error("--append"));
    }

    @Test
    public void longOnlyModeKeepsShortOptions() throws Exception {
        // In long-only mode "-verb" and "-add 1" take long names, while "-a" still gives short a.
        // With an empty or null spec, "-v" resolves to verbose.
        assertEquals("a v A=1 |", parse("abc:d::", GetOpt.LONG_ONLY_OPT, "-a", "-verb", "-add", "1"));
        assertEquals("v |", parse("", GetOpt.LONG_ONLY_OPT, "-v"));
        assertEquals("v |", parse(null, GetOpt.LONG_ONLY_OPT, "-v"));
    }

    @Test
    public void dashWNamesALongOption() throws Exception {
        // "W;" makes -W take a long option name, attached or separate. The unknown name "nope"
        // comes back as W with that value rather than as an error, and x is left as the operand.
        assertEquals("v A=1 P=2 W=nope a | [x]", parse("aW;", GetOpt.LONG_OPT, "-W", "verbose", "-Wadd=1", "-W", "app", "2",
                "-W", "nope", "-a", "x"));
        assertEquals("option `-W a' is ambiguous",
                assertThrows(GetOptException.class, () -> parse("aW;", GetOpt.LONG_OPT, "-W", "a")).getMessage());
    }

    @Test
    public void operandsMoveBehindTheOptions() throws Exception {
        // The expected result shows x, the empty string and "-" moved behind -a and -b, the "--"
        // consumed, and "-c" left as an operand.
        assertEquals("a b | [x] [] [-] [-c]", parse("x", "-a", "", "-", "-b", "--", "-c"));
        // A lone empty argument is an operand, not an option.
        assertEquals("| []", parse(""));
    }
}
