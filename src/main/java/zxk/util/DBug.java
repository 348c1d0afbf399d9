/*
 * Keeps one shared debug tracer, built when the class loads and configured from the DBug.debug
 * system property. dbPush parses a control string of colon-separated options, each picked by its
 * first character, into a settings record on a stack, and dbPop brings back the record and stream
 * beneath it. Callers bracket each function with dbEnter and dbReturn, which keep a per-thread
 * DBugFrame of function, class and nesting level in frameHash, while dbPrint writes keyword
 * messages. Every output line passes the same filters on flags, depth, function, class, thread and
 * keyword, then gets a prefix, an indent and an optional flush. The public entry points
 * synchronize on the instance because dbFrame, dbugState and dbFp are shared by all threads.
 */
package zxk.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class DBug implements Serializable {
	/**
	 * Default trace depth limit, replaced by 't,N'; output is suppressed for frames whose level
	 * exceeds maxdepth.
	 */
	private static final int MAXDEPTH = 200;
	/**
	 * Columns per nesting level; indent() prints '|' at the start of each group of INDENT columns.
	 */
	private static final int INDENT = 2;

	/**
	 * Bits of DBugState.flags, set by option letters in dbPush and tested by mask, so several can
	 * be on together.
	 */
	private static final int TRACE_ON = 0x01;
	private static final int DEBUG_ON = 0x02;
	private static final int FILE_ON = 0x04;
	private static final int LINE_ON = 0x08;
	private static final int DEPTH_ON = 0x10;
	private static final int THREAD_ON = 0x20;
	private static final int NUMBER_ON = 0x40;
	private static final int TIME_ON = 0x80;
	private static final int CLASS_ON = 0x100;
	private static final int FLUSH_ON_WRITE = 0x200;

	/**
	 * Counts every prefixed output line across all threads, whether or not 'N' is set to print it.
	 */
	private int lineno = 0;

	/**
	 * Built by the static initializer; the constructor is private, so this is the only instance.
	 */
	public static DBug dbug;

	/**
	 * Registers a level-0 frame for the loading thread, so its first dbEnter lands at level 1;
	 * dbugState stays null until the static block calls dbPush.
	 */
	private DBug() {
		this.stack = new Stack();
		frameHash = new Hashtable();
		DBugFrame dbf = new DBugFrame("?func", "?class", 0);
		frameHash.put(Thread.currentThread() /* Key */, dbf /* Val */);
		dbugState = null;
		startTime = System.currentTimeMillis();
	}

	static {
		// A missing property becomes an empty control string, which still pushes one state with no
		// flags, so dbugState is set and output stays off.
		String debugEnvStr = System.getProperty("DBug.debug");
		if (debugEnvStr == null) {
			debugEnvStr = "";
		}
		dbug = new DBug();
		dbug.dbPush(debugEnvStr);
		// streams still on the stack at exit are flushed, so buffered 'o' output is kept
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				synchronized (dbug) {
					for (int i = 0; i < dbug.stack.size(); ++i)
						((DBugState) dbug.stack.elementAt(i)).out_file.flush();
				}
			}
		});
	}

	/**
	 * One layer of settings; each dbPush starts from these defaults rather than copying the layer
	 * beneath, except that out_file takes the stream then in use.
	 */
	class DBugState implements Serializable {
		DBugState() {
			flags = 0;
			maxdepth = DBug.MAXDEPTH;
			delay = 0;
			sub_level = 0;
			out_file = null;
			functions = null;
			keywords = null;
			keyAttr = new Vector();
			classes = null;
			threads = null;
			threadAttr = new Vector();
		}

		// entries ending in '*' become prefixes; attrList records which ones are
		void markPrefixes(Vector eleList, Vector attrList) {
			int size = eleList.size();
			String prefix = null;
			String element = null;
			int i;
			for (i = 0; i < size; ++i) {
				element = (String) eleList.elementAt(i);
				// Only the text before the first '*' is kept, so 'net*' becomes the prefix 'net'
				// and 'a*b' becomes 'a'; the flag is added at the same index so both vectors stay
				// parallel for inListAttr.
				int j = element.indexOf('*');
				if (j == -1) {
					attrList.addElement(Boolean.FALSE);
				} else {
					attrList.addElement(Boolean.TRUE);
					prefix = element.substring(0, j);
					eleList.removeElementAt(i);
					eleList.insertElementAt(prefix, i);
				}
			}
		}

		int flags;
		int maxdepth;
		/**
		 * Milliseconds to sleep after each flushed write; dbPush stores the option value divided
		 * by ten.
		 */
		long delay;
		/**
		 * Level taken as the base for indentation by the 'r' option.
		 */
		int sub_level;
		PrintStream out_file;
		String name;
		/**
		 * Null or empty means no filtering; functions and classes match exactly, while keywords
		 * and threads may hold prefixes flagged in the parallel attr vectors.
		 */
		Vector functions;
		Vector keywords;
		Vector keyAttr;
		Vector classes;
		Vector threads;
		Vector threadAttr;
	}

	private DBugState dbugState;
	private Stack stack;
	private Hashtable frameHash;
	/**
	 * Starts as standard error and follows the top state's out_file after opens and pops.
	 */
	private PrintStream dbFp = System.err;
	private long startTime;
	/**
	 * Frame of whichever thread called in last; each public method reloads it before the private
	 * helpers read it.
	 */
	private DBugFrame dbFrame;

	/**
	 * Example: '-#d,net*:t,3:o,debug.log' enables messages for keywords starting with 'net',
	 * tracing to depth 3, and buffered output to debug.log.
	 */
	public synchronized void dbPush(String cmd) {
		if (cmd == null)
			return;
		if (cmd.startsWith("-#")) { // strip the leading -#
			cmd = cmd.substring(2);
		}
		dbugState = new DBugState();
		dbugState.out_file = dbFp;
		stack.push(dbugState);
		// Loaded so the 'r' option can read the calling thread's level.
		dbFrame = (DBugFrame) frameHash.get(Thread.currentThread());
		StringTokenizer tok = new StringTokenizer(cmd, ":");
		String opt;
		while (tok.hasMoreTokens()) {
			opt = tok.nextToken();
			// StringTokenizer skips empty tokens between colons, so each opt has a first
			// character; unknown letters are ignored.
			switch (opt.charAt(0)) {
			case 'P':
				dbugState.flags |= THREAD_ON;
				break;
			case 'n':
				dbugState.flags |= DEPTH_ON;
				break;
			case 't':
				dbugState.flags |= TRACE_ON;
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					// The depth must be decimal digits; otherwise parseInt throws
					// NumberFormatException after the new state is already on the stack.
					dbugState.maxdepth = Integer.parseInt(opt.substring(2));
				}
				break;
			case 'd':
				dbugState.flags |= DEBUG_ON;
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					dbugState.keywords = listParse(opt.substring(2));
					dbugState.markPrefixes(dbugState.keywords, dbugState.keyAttr);
				}
				break;
			case 'r':
				// Output from here on indents as if the current level were the top: at level 4, a
				// function entered next (level 5) prints with no indent, like level 1 without 'r'.
				dbugState.sub_level = dbFrame.getLevel();
				break;
			case 'f':
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					dbugState.functions = listParse(opt.substring(2));
				}
				break;
			case 'L':
				dbugState.flags |= LINE_ON;
				break;
			case 'm':
				dbugState.flags |= TIME_ON;
				break;
			// With no name, or one starting with '-', output goes to standard output and flushing
			// is forced.
			case 'o':
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					dbugOpenFile(opt.substring(2));
				} else
					dbugOpenFile("-");
				break;
			case 'O':
				// Makes a named file flush after every write, where 'o' leaves it buffered.
				dbugState.flags |= FLUSH_ON_WRITE;
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					dbugOpenFile(opt.substring(2));
				} else
					dbugOpenFile("-");
				break;
			case 'N':
				dbugState.flags |= NUMBER_ON;
				break;
			case 'D':
				dbugState.delay = 0;
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					// Example: 'D,250' stores 25, and 'D,5' stores 0 by integer division.
					dbugState.delay = Integer.parseInt(opt.substring(2)) / 10;
				}
				break;
			case 'p':
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					// Matched against thread names by doTrace and dbKeyword.
					dbugState.threads = listParse(opt.substring(2));
					dbugState.markPrefixes(dbugState.threads, dbugState.threadAttr);
				}
				break;
			case 'C':
				dbugState.flags |= CLASS_ON;
				break;
			case 'c':
				if ((opt.length() > 1) && (opt.charAt(1) == ',')) {
					dbugState.classes = listParse(opt.substring(2));
				}
				break;
			} // switch
		}

	}

	// close the current debug file and pop its settings off the stack
	//
	public synchronized void dbPop() {

		// The settings and stream from before the matching dbPush come back; the first state is
		// never popped. The stream is closed only if the earlier state does not use it.
		if (stack.size() > 1) {
			DBugState closed = (DBugState) stack.pop();
			dbugState = (DBugState) stack.peek();
			dbFp = dbugState.out_file;
			if (closed.out_file != dbFp)
				closeFile(closed.out_file);
		}
	}

	// function entry
	//
	public synchronized void dbEnter(String FuncName, String className, int line) {
		Thread t = Thread.currentThread();
		dbFrame = (DBugFrame) frameHash.get(t);

		// A thread with no frame gets one at level 0, as the thread that loaded the class has
		// from the constructor, so its first function is at level 1.
		if (dbFrame == null) {
			dbFrame = new DBugFrame("?func", "?class", 0);
			frameHash.put(t /* Key */, dbFrame /* Val */);
		}
		// The pushes come before the trace check, so the level counts even when nothing prints,
		// and doTrace sees the new function and class.
		dbFrame.pushFuncName(FuncName);
		dbFrame.pushClassName(className);
		dbFrame.pushLevel((dbFrame.getLevel() + 1));
		if (doTrace()) {
			doPrefix(line);
			// The first entered function is at level 1 and gets no indent; level 3 gets '| | '.
			indent(dbFrame.getLevel());
			dbFp.println(">" + FuncName);
			dbugFlush();
		}
	}

	// matches up with dbEnter
	//
	public synchronized void dbReturn(int line) {
		// Must follow a dbEnter on the same thread, because the pops below peek at the entry
		// beneath, which the frame's base entry keeps present.
		dbFrame = (DBugFrame) frameHash.get(Thread.currentThread());
		if (dbFrame == null) {
			System.out.println("no DBugFrame for Thread: " + Thread.currentThread().getName());
			return;
		}
		// Printing before the pops gives the '<' line the same function name and indent as its
		// matching '>' line.
		if ((dbugState.flags & (TRACE_ON | DEBUG_ON)) > 0) {
			if (doTrace()) {
				doPrefix(line);
				indent(dbFrame.getLevel());
				dbFp.println("<" + dbFrame.getFuncName());
			}
			// Runs when either tracing or debugging is on, even if nothing was printed.
			dbugFlush();
		}
		dbFrame.popLevel();
		dbFrame.popFuncName();
		dbFrame.popClassName();
	}

	// output keyword and message
	//
	public synchronized void dbPrint(int line, String keyword, String message) {
		// the filters judge by the calling thread's own frame
		dbFrame = (DBugFrame) frameHash.get(Thread.currentThread());
		if (dbFrame == null) {
			if ((dbugState.flags & DEBUG_ON) > 0)
				System.out.println("no DBugFrame for Thread: " + Thread.currentThread().getName());
			return;
		}
		if (dbKeyword(keyword)) {
			doPrefix(line);
			// With tracing on, a message is indented one level past its function's '>' line;
			// otherwise the function name takes the indent's place.
			if ((dbugState.flags & DBug.TRACE_ON) > 0) {
				indent(dbFrame.getLevel() + 1);
			} else
				dbFp.print(dbFrame.getFuncName() + ": ");
			dbFp.print(keyword + ": ");
			dbFp.println(message);
			dbugFlush();
		}
	}

	private boolean doTrace() {
		boolean trc = false;

		// All filters must pass: trace flag, level at or below maxdepth, exact function and class
		// names, and a thread name equal to an entry or starting with a prefix; an unset list
		// passes.
		if (((dbugState.flags & TRACE_ON) > 0) && (dbFrame.getLevel() <= dbugState.maxdepth) && inList(dbugState.functions, dbFrame.getFuncName())
				&& inListAttr(dbugState.threads, dbugState.threadAttr, Thread.currentThread().getName())
				&& inList(dbugState.classes, dbFrame.getClassName())) {
			trc = true;
		}
		return trc;
	}

	private boolean dbKeyword(String key) {
		// Same filters as doTrace plus the keyword list, gated by DEBUG_ON instead of TRACE_ON.
		if (((dbugState.flags & DEBUG_ON) > 0) && (dbFrame.getLevel() <= dbugState.maxdepth) && inListAttr(dbugState.keywords, dbugState.keyAttr, key)
				&& inList(dbugState.functions, dbFrame.getFuncName())
				&& inListAttr(dbugState.threads, dbugState.threadAttr, Thread.currentThread().getName())
				&& inList(dbugState.classes, dbFrame.getClassName())) {
			return true;
		} else
			return false;
	}

	private void indent(int level) {
		// Example with sub_level 0: level 3 gives 4 columns printed as '| | ', and level 1 or
		// lower prints nothing.
		int indent = level - (1 + dbugState.sub_level);
		if (indent > 0) {
			indent *= INDENT;
		} else {
			indent = 0;
		}
		for (int i = 0; i < indent; i++) {
			if ((i % INDENT) == 0) {
				dbFp.print("|");
			} else {
				dbFp.print(" ");
			}
		}
	}

	private void doPrefix(int ln) {
		lineno++;
		// Fields appear in a fixed order: count, elapsed milliseconds, class, caller's line,
		// depth, thread name.
		if ((dbugState.flags & NUMBER_ON) > 0) {
			dbFp.print(lineno + ": ");
		}
		if ((dbugState.flags & TIME_ON) > 0) {
			dbFp.print((System.currentTimeMillis() - startTime) + ": ");
		}
		if ((dbugState.flags & CLASS_ON) > 0) {
			dbFp.print(dbFrame.getClassName() + ": ");
		}
		if ((dbugState.flags & LINE_ON) > 0) {
			dbFp.print(ln + ": ");
		}
		if ((dbugState.flags & DEPTH_ON) > 0) {
			dbFp.print(dbFrame.getLevel() + ": ");
		}
		if ((dbugState.flags & THREAD_ON) > 0) {
			dbFp.print(Thread.currentThread().getName() + ": ");
		}
	}

	private void dbugOpenFile(String fn) {
		if (fn == null)
			return;
		dbugState.name = fn;
		// Any name starting with '-' means standard output, and flushing is forced for it.
		if (fn.charAt(0) == '-') {
			dbFp = System.out;
			dbugState.out_file = dbFp;
			dbugState.flags |= FLUSH_ON_WRITE;
		} else {
			try {
				// Buffered, so without 'O' the text reaches the file only on flush, close or the
				// shutdown hook.
				PrintStream fp = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
				dbFp = fp;
				dbugState.out_file = fp;
			} catch (IOException e) {
				// On failure dbFp and out_file keep the earlier stream, so output goes where it
				// went before.
				System.err.println(dbFrame.getClassName() + " can't open debug output stream: " + fn);
				System.err.flush();
			}
		} // else

	}

	private void closeFile(PrintStream fp) {
		// Standard streams are never closed here, so popping a state that wrote to them leaves
		// them usable.
		if ((fp != System.err) && (fp != System.out)) {
			fp.close();
		}
	}

	private void dbugFlush() {
		if ((dbugState.flags & FLUSH_ON_WRITE) > 0) {
			dbFp.flush();
			try {
				// The sleep runs only with FLUSH_ON_WRITE set, so 'D' adds no wait to buffered
				// output.
				Thread.sleep(dbugState.delay);
			} catch (InterruptedException e) {
				// Restores the interrupt status so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	// split a comma-separated list
	//
	public Vector listParse(String confg) {
		// Empty items are dropped, so 'a,,b' gives [a, b] and '' gives an empty vector, which the
		// filters treat as no restriction.
		StringTokenizer tok = new StringTokenizer(confg, ",");
		Vector tmpvec = new Vector();
		while (tok.hasMoreTokens()) {
			tmpvec.addElement(tok.nextToken());
		}
		return tmpvec;
	}

	// true if ele is in list, or if list or ele is empty
	//
	private boolean inList(Vector list, String ele) {
		if ((list == null) || (list.size() == 0) || (ele == null) || (ele.length() == 0))
			return true;
		int tmp = list.size();
		for (int i = 0; i < tmp; i++) {
			if (((String) list.elementAt(i)).equals(ele)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like inList, but an entry flagged TRUE matches any ele starting with it, e.g. 'Worker'
	 * matches 'Worker-2'; attrList must be index-aligned with eleList, as markPrefixes builds it.
	 */
	private boolean inListAttr(Vector eleList, Vector attrList, String ele) {
		if ((eleList == null) || (eleList.size() == 0) || (ele == null) || (ele.length() == 0))
			return true;
		int eleL = eleList.size();
		String element;
		Boolean attribute;
		for (int i = 0; i < eleL; i++) {
			element = (String) eleList.elementAt(i);
			attribute = (Boolean) attrList.elementAt(i);
			if (attribute.booleanValue()) {
				if (ele.startsWith(element)) {
					return true;
				}
			} else {
				if (element.equals(ele)) {
					return true;
				}
			}
		}
		return false;
	}

}
