// Stand-in for the backport of the JDK 8 concurrent hash map.
package org.jdk8.backport;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMap8<K, V> extends ConcurrentHashMap<K, V> {
}
