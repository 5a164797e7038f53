// Stand-in for the grid kernel's checked exception.
package org.renvano.grid;

public class GridException extends Exception {
    public GridException(String msg) {
        super(msg);
    }

    public GridException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public GridException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    @SafeVarargs
    public final boolean hasCause(Class<? extends Throwable>... types) {
        for (Throwable t = this; t != null; t = t.getCause())
            for (Class<? extends Throwable> type : types)
                if (type.isInstance(t))
                    return true;

        return false;
    }
}
