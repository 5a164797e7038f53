package org.renvano.grid.kernal.processors.dr;

import java.io.Serializable;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.marshaller.GridMarshaller;
import org.jetbrains.annotations.Nullable;

/**
 * Cache update as data center replication carries it: the key travels marshaled, a {@code null} value
 * removes the key.
 */
public class GridDrRawEntry<K, V> implements Map.Entry<K, V>, Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Key, restored by {@link #unmarshalKey(GridMarshaller)} after the entry travelled. */
    private transient K key;

    /** Key marshaled with the grid marshaller. */
    private final byte[] keyBytes;

    /** Value, {@code null} for a removal. */
    private final V val;

    /**
     * @param key Key.
     * @param keyBytes Key marshaled with the grid marshaller.
     * @param val Value, {@code null} for a removal.
     */
    public GridDrRawEntry(K key, byte[] keyBytes, @Nullable V val) {
        this.key = key;
        this.keyBytes = keyBytes;
        this.val = val;
    }

    /** @param marsh Grid marshaller. */
    public void unmarshalKey(GridMarshaller marsh) throws GridException {
        key = marsh.unmarshal(keyBytes, null);
    }

    /** {@inheritDoc} */
    @Override public K getKey() {
        return key;
    }

    /** {@inheritDoc} */
    @Nullable @Override public V getValue() {
        return val;
    }

    /** {@inheritDoc} */
    @Override public V setValue(V val) {
        throw new UnsupportedOperationException();
    }
}
