// Stand-in for the grid kernel's log throttle: logs each message once.
package org.renvano.grid.util.typedef.internal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.grid.logger.GridLogger;

public class LT {
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    public static void error(GridLogger log, Throwable e, String msg) {
        if (LOGGED.add(msg))
            log.error(msg, e);
    }

    public static void warn(GridLogger log, Throwable e, String msg) {
        if (LOGGED.add(msg))
            log.warn(msg, e);
    }
}
