/*
 * Holds one thread's call context as three parallel stacks of function name, class name and level,
 * with the top of each cached in a field for cheap reads. DBug pushes all three on entry and pops
 * all three on return, so they stay the same height.
 */
package zxk.util;

import java.io.Serializable;
import java.util.Stack;

public class DBugFrame implements Serializable {

    private String funcName = null;
    private String className = null;
    private int level = 0;
    /**
     * The constructor's base entry sits at the bottom; pops read the new top with peek, so popping
     * that entry empties the stack and peek throws EmptyStackException.
     */
    private  Stack funcS = new Stack();
    private  Stack classS = new Stack();
    private  Stack levelS = new Stack();

	public DBugFrame(){}

    public DBugFrame ( String funName, String clsName, int Lvl ) {
        this ();
        pushFuncName ( funName );
        pushClassName ( clsName );
        pushLevel ( Lvl );
    }

    private void setFuncName ( String fn ) {
        this.funcName = fn;
    }

    public String getFuncName () {
        return funcName;
    }

    private void setClassName ( String cn ) {
        this.className = cn;
    }

    public String getClassName () {
        return className;
    }

    private void setLevel ( int Lvl ) {
        this.level = Lvl;
    }

    public int getLevel () {
        return level;
    }

    /* =========================================================================
               Stack Access
    ======================================================================== */
    public void pushFuncName ( String fN ) {
        this.funcName = fN;
        funcS.push ( fN );
        return;
    }

    public void pushClassName ( String cN ) {
        this.className = cN;
        classS.push ( cN );
        return;
    }

    public void pushLevel ( int Lvl ) {
        this.level = Lvl;
        // Boxed because the raw Stack holds objects.
        levelS.push ( new Integer ( Lvl ) );
        return;
    }

    public String popFuncName () {
        funcS.pop();
        this.funcName = ( String ) funcS.peek();
        return funcName;
    }

    public String popClassName () {
        classS.pop();
        this.className = ( String ) classS.peek();
        return className;
    }

    /**
     * Returns the level now on top: after pushes 0, 1, 2, a pop returns 1.
     */
    public int popLevel () {
        levelS.pop();
        this.level = ( ( Integer ) levelS.peek() ).intValue ();
        return level;
    }

}
