// Stand-in for the grid kernel's pair.
package org.renvano.grid.lang;

import java.io.Serializable;

public class GridBiTuple<V1, V2> implements Serializable {
    private final V1 v1;

    private final V2 v2;

    public GridBiTuple(V1 v1, V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public V1 get1() {
        return v1;
    }

    public V2 get2() {
        return v2;
    }
}
