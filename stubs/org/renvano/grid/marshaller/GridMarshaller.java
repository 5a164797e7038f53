// Stand-in for the grid kernel's marshaller.
package org.renvano.grid.marshaller;

import org.renvano.grid.GridException;

public interface GridMarshaller {
    byte[] marshal(Object obj) throws GridException;

    <T> T unmarshal(byte[] arr, ClassLoader ldr) throws GridException;
}
