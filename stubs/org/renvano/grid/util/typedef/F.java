// Stand-in for the grid kernel's functional helpers.
package org.renvano.grid.util.typedef;

import java.util.*;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.util.lang.GridTuple;

public class F {
    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... vals) {
        return Arrays.asList(vals);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** Keeps the elements the predicate accepts, in a copy of {@code list} if {@code copy}, else in it. */
    public static <T> List<T> filterList(List<T> list, boolean copy, P1<? super T> p) {
        List<T> out = copy ? new ArrayList<>(list) : list;

        out.removeIf(t -> !p.apply(t));

        return out;
    }

    public static <V> GridTuple<V> t(V v) {
        return new GridTuple<>(v);
    }

    public static <V1, V2> GridBiTuple<V1, V2> t(V1 v1, V2 v2) {
        return new GridBiTuple<>(v1, v2);
    }
}
