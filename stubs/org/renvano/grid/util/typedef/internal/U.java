// Stand-in for the grid kernel's general utilities.
package org.renvano.grid.util.typedef.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import javax.management.*;
import org.renvano.grid.*;
import org.renvano.grid.lifecycle.GridLifecycleAware;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.worker.GridWorker;

public class U {
    public static <T> ObjectName registerMBean(MBeanServer srv, String gridName, String grp, String name, T impl,
        Class<T> itf) throws JMException {
        ObjectName objName = new ObjectName("org.renvano:grid=" + ObjectName.quote(String.valueOf(gridName)) +
            ",group=" + ObjectName.quote(grp) + ",name=" + ObjectName.quote(name));

        return srv.registerMBean(new StandardMBean(impl, itf), objName).getObjectName();
    }

    public static InetAddress getLocalHost() throws IOException {
        return InetAddress.getLocalHost();
    }

    public static void error(GridLogger log, String msg, Throwable e) {
        log.error(msg, e);
    }

    public static void error(GridLogger log, Throwable e) {
        log.error(e.getMessage(), e);
    }

    public static void warn(GridLogger log, String msg) {
        log.warn(msg, null);
    }

    public static void warn(GridLogger log, String msg, Throwable e) {
        log.warn(msg, e);
    }

    public static void sleep(long ms) throws GridInterruptedException {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridInterruptedException(e);
        }
    }

    public static void shutdownNow(Class<?> owner, ExecutorService exec, GridLogger log) {
        exec.shutdownNow();
    }

    public static void cancel(GridWorker w) {
        if (w != null)
            w.cancel();
    }

    public static void cancel(Iterable<? extends GridWorker> ws) {
        for (GridWorker w : ws)
            cancel(w);
    }

    public static void join(GridWorker w, GridLogger log) {
        try {
            if (w != null)
                w.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            log.warn("Interrupted while joining worker: " + w.name(), e);
        }
    }

    public static void join(Iterable<? extends GridWorker> ws, GridLogger log) {
        for (GridWorker w : ws)
            join(w, log);
    }

    public static void startLifecycleAware(Iterable<?> objs) throws GridException {
        for (Object obj : objs)
            if (obj instanceof GridLifecycleAware)
                ((GridLifecycleAware)obj).start();
    }

    public static void stopLifecycleAware(GridLogger log, Iterable<?> objs) {
        for (Object obj : objs) {
            try {
                if (obj instanceof GridLifecycleAware)
                    ((GridLifecycleAware)obj).stop();
            }
            catch (GridException e) {
                log.error("Failed to stop component: " + obj, e);
            }
        }
    }
}
