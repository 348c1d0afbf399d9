package zxk.util;

/*****************************************************************************
**  Compile-time constant used to switch debugging code off.
*/         
public interface DBugConstant {
 /**
  * Code guarded by this constant is removed at compile time when it is false, and every user must
  * be recompiled for a change to take effect.
  */
 public final boolean  zxk_debug =   false;           // DBug constant   
}
