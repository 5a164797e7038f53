package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;
import java.util.Collection;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;

/**
 * Batch of cache updates: the entries travel marshaled and {@link #prepare()} restores them.
 */
public class GridDrExternalBatchRequest<K, V> implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Request ID. */
    private final long reqId;

    /** Cache name. */
    private final String cacheName;

    /** Entry count. */
    private final int entryCount;

    /** Marshaled entries. */
    private final byte[] dataBytes;

    /** Entries, set by {@link #prepare()}. */
    private transient Collection<GridDrRawEntry<K, V>> data;

    /**
     * @param reqId Request ID.
     * @param cacheName Cache name.
     * @param entryCount Entry count.
     * @param dataBytes Marshaled entries.
     */
    public GridDrExternalBatchRequest(long reqId, String cacheName, int entryCount, byte[] dataBytes) {
        this.reqId = reqId;
        this.cacheName = cacheName;
        this.entryCount = entryCount;
        this.dataBytes = dataBytes;
    }

    /** Unmarshals the entries. */
    @SuppressWarnings("unchecked")
    public void prepare() throws GridException {
        data = (Collection<GridDrRawEntry<K, V>>)GridDrUtils.unmarshal(dataBytes);
    }

    /** @return Request ID. */
    public long requestId() {
        return reqId;
    }

    /** @return Cache name. */
    public String cacheName() {
        return cacheName;
    }

    /** @return Entry count. */
    public int entryCount() {
        return entryCount;
    }

    /** @return Size of the marshaled entries. */
    public int dataSize() {
        return dataBytes.length;
    }

    /** @return Entries, after {@link #prepare()}. */
    public Collection<GridDrRawEntry<K, V>> data() {
        return data;
    }
}
