// Stand-in for the grid kernel's two-argument predicate.
package org.renvano.grid.util.typedef;

public interface P2<T1, T2> {
    boolean apply(T1 t1, T2 t2);
}
