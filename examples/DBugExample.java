// Example of the zxk.util.DBug trace library: nested calls, a debug line, and a dbPush of other
// settings with its dbPop. Run it as the README shows.
import zxk.util.DBug;

public class DBugExample {

	static int square(int x) {
		DBug.dbug.dbEnter("square", "DBugExample", 8);
		DBug.dbug.dbPrint(9, "info", "x is " + x);
		DBug.dbug.dbReturn(10);
		return x * x;
	}

	public static void main(String[] args) {
		DBug.dbug.dbEnter("main", "DBugExample", 15);
		square(3);
		// Pushed settings hold until dbPop: square(4) traces with line numbers and without its
		// debug line.
		DBug.dbug.dbPush("t:L");
		square(4);
		DBug.dbug.dbPop();
		square(5);
		DBug.dbug.dbReturn(21);
	}
}
