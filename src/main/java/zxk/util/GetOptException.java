/*
 * Checked exception that carries the message text for a command-line parsing error.
 */
package zxk.util;

public class GetOptException extends Exception
//-----------------------------------------
{
    // constructors
    public GetOptException(
        )
    {
        super( );
    }

    public GetOptException(
        String s
        )
    {
        super(s);
    }
}
