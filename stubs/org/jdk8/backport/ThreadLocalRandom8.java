// Stand-in for the backport of the JDK 8 thread-local random.
package org.jdk8.backport;

import java.util.concurrent.ThreadLocalRandom;

public class ThreadLocalRandom8 {
    private static final ThreadLocalRandom8 INSTANCE = new ThreadLocalRandom8();

    public static ThreadLocalRandom8 current() {
        return INSTANCE;
    }

    public int nextInt(int n) {
        return ThreadLocalRandom.current().nextInt(n);
    }
}
