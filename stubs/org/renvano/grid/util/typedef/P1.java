// Stand-in for the grid kernel's one-argument predicate.
package org.renvano.grid.util.typedef;

public interface P1<T> {
    boolean apply(T t);
}
