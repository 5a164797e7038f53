// Stand-in for the grid kernel's one-argument closure.
package org.renvano.grid.lang;

public interface GridInClosure<T> {
    void apply(T t);
}
