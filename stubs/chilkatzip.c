/* Stand-in for the native library "chilkatzip" that com.chilkatsoft.CkZip loads: it exports nothing,
 * since the stand-in CkZip in stubs/ does its work in Java. It exists so that System.loadLibrary succeeds. */
