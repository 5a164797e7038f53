// Stand-in for the grid kernel's logger: to the console, debug with -Drenvano.debug=true.
package org.renvano.grid.logger;

public class GridLogger {
    private static final boolean DEBUG = Boolean.getBoolean("renvano.debug");

    private final String cat;

    public GridLogger(Class<?> cls) {
        cat = cls.getSimpleName();
    }

    public boolean isDebugEnabled() {
        return DEBUG;
    }

    public boolean isTraceEnabled() {
        return false;
    }

    public void trace(String msg) {
        log(System.out, "TRACE", msg, null);
    }

    public void debug(String msg) {
        log(System.out, "DEBUG", msg, null);
    }

    public void warn(String msg, Throwable e) {
        log(System.err, "WARN", msg, e);
    }

    public void error(String msg, Throwable e) {
        log(System.err, "ERROR", msg, e);
    }

    private void log(java.io.PrintStream out, String lvl, String msg, Throwable e) {
        out.println("[" + lvl + "][" + Thread.currentThread().getName() + "][" + cat + "] " + msg);

        if (e != null && DEBUG)
            e.printStackTrace(out);
        else if (e != null)
            out.println("  " + e);
    }
}
