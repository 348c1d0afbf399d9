/*
 * Starts a child JVM with the current java home and class path, feeds it standard input, and
 * collects its exit status and both output streams; builder gives the unstarted command, which run
 * starts.
 */
package zxk.util;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs one of the programs as a user does: a child java on the test class path. */
public class JavaProcess {
    public final int status;
    public final String out;
    public final String err;

    private JavaProcess(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /**
     * The command is the java binary, -cp with this JVM's class path, the main class, then args in
     * order.
     */
    public static ProcessBuilder builder(String mainClass, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    /** Gives input on standard input, then waits for the end. */
    public static JavaProcess run(String input, String mainClass, String... args) throws Exception {
        // Standard error goes to a temp file rather than a pipe, so an unread error pipe cannot
        // fill and stall the child while standard output is read.
        File errFile = File.createTempFile("stderr", ".txt");
        Process p = builder(mainClass, args).redirectError(errFile).start();
        // Closing standard input marks end of input; a child that reads to the end would otherwise
        // wait forever.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        // Standard output is read to its end before waitFor, so large output cannot block the
        // child on a full pipe; bytes and strings use the platform default charset.
        String out = new String(p.getInputStream().readAllBytes());
        int status = p.waitFor();
        // The error file is read only after waitFor, once the child has finished writing it.
        String err = new String(Files.readAllBytes(errFile.toPath()));
        errFile.delete();
        return new JavaProcess(status, out, err);
    }
}
