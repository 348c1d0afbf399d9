/*
 * Computes a sum and a product by repeated counting and throws both results away. The constructor
 * prints one line, doit runs the arithmetic, and main then prints a line to standard error.
 */
package zxk.util;

public class testDBug
        implements DBugConstant
// ===============================
{
    public testDBug()
        // ------------------
    {
        System.out.println("Default constructor of class testDBug");
    }

    private int add2(
            int x,
            int y
            )
        // ------------------
    {
        int ret=0;

        // Adds one per unit of x+y, so the result is x+y; a negative sum skips the loop and gives
        // 0.
        for (int i=0; i < x+y; i++)
        {
            ret++;
        }
        return ret;
    }

    private int mul2(
            int x,
            int y
            )
        // ------------------
    {
        int ret=x;

        // Adds x to the result y-1 times, so (10, 20) gives 10 + 19*10 = 200; when y is 1 or less,
        // x is returned unchanged.
        for (int i=1; i < y; i++)
        {
            ret = add2(ret, x);
        }
        return ret;
    }

    private void doit()
        // ------------------
    {
        add2(10, 20);
        mul2 (10, 20);
    }

    //-----------------------------------------


    public static void main(
            String[] args
            )
        // ------------------------------
    {
        testDBug test;
        test = new testDBug();
        test.doit();
        System.err.println ("hello world again");
    }
}
