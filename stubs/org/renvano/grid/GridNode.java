// Stand-in for the grid kernel's node: an ID, its join order and its attributes.
package org.renvano.grid;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class GridNode {
    private final UUID id = UUID.randomUUID();

    private final Map<String, Object> attrs = new ConcurrentHashMap<>();

    private volatile long order;

    public UUID id() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T attribute(String name) {
        return (T)attrs.get(name);
    }

    public void attribute(String name, Object val) {
        attrs.put(name, val);
    }

    public long order() {
        return order;
    }

    public void order(long order) {
        this.order = order;
    }

    @Override public boolean equals(Object o) {
        return o instanceof GridNode && ((GridNode)o).id.equals(id);
    }

    @Override public int hashCode() {
        return id.hashCode();
    }
}
