// Stand-in for the grid kernel's default marshaller: JDK serialization.
package org.renvano.grid.marshaller;

import java.io.*;
import org.renvano.grid.GridException;

public class GridJdkMarshaller implements GridMarshaller {
    @Override public byte[] marshal(Object obj) throws GridException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
        }
        catch (IOException e) {
            throw new GridException("Failed to marshal object: " + obj, e);
        }

        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T unmarshal(byte[] arr, ClassLoader ldr) throws GridException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(arr))) {
            return (T)ois.readObject();
        }
        catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new GridException("Failed to unmarshal object: " + e, e);
        }
    }
}
