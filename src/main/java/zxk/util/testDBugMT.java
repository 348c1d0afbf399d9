/*
 * Runs twenty threads against one shared BrokenProperties object for about a second. Each thread
 * repeatedly stores a point with equal coordinates, reads a point back, and ends the process if
 * the coordinates differ. Main then sets every thread's quit flag.
 */
package zxk.util;

import java.awt.Point;

public class testDBugMT extends Thread
        implements DBugConstant
// =========================================
{
    protected BrokenProperties myBean;
    protected int              myID;
    /**
     * volatile, so the run loop sees the value that main writes through setQuit.
     */
    protected volatile boolean quitFlag;

    public static void main(
            String args[]
            )
        // ------------------------------
    {
        BrokenProperties sharedBean;
        final int THREAD_COUNT = 20;
        testDBugMT threads[] = new testDBugMT [THREAD_COUNT];

        sharedBean = new BrokenProperties ();

        for (int i = 0; i < THREAD_COUNT; i++)
        {
            threads [i] = new testDBugMT (sharedBean, i);
            threads [i].setName ("dbThr" + (i+1));
            threads [i].start ();
        }


        // Give the threads some time to run concurrently on the shared bean.
        try
        {
            // If the sleep is interrupted, the interruption is ignored and the wait is simply
            // shorter.
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
        }

        // Ask them to stop.
        for (int i = 0; i < THREAD_COUNT; i++)
        {
            // Each thread finishes its current doSomething call before it stops; main neither
            // joins the threads nor waits for them.
            threads [i].setQuit (true);
        }

        System.out.println("\nzxk exit");
        return;
    }




    public testDBugMT(
            BrokenProperties bean,
            int              id
            )
        // ---------------------------------
    {
        myBean  = bean;
        myID    = id;
        quitFlag = false;
    }

    public void run()
        // ------------
    {
        for (;;)
        {
            doSomething ();
            if (quitFlag)
            {
                break;
            }
        }
        // Leaving run ends the thread.
        return;
    }

    public void setQuit(final boolean quit)
        // --------------------------------
    {
        quitFlag = quit;
    }


    private void doSomething()
        // ------------------------
    {
        Point test = new Point();
        Point res;

        // myrandom lies in 0..99, and x and y get the same value, so a point read back with x
        // different from y means the shared bean did not return this write intact.
        int myrandom = (int)(Math.random() * 100);
        test.x = myrandom;
        test.y = myrandom;
        myBean.setSpot(test);

        res = myBean.getSpot();

        if(res.x != res.y)
        {
            System.out.println("Bean corrupted ! x= " + res.x + ", y= " + res.y);
            // Status 10 ends the whole process, which stops every thread at once.
            System.exit(10);
        }
    }
}
