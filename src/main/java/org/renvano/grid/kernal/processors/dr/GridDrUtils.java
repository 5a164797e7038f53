package org.renvano.grid.kernal.processors.dr;

import org.renvano.grid.GridException;
import org.renvano.grid.marshaller.GridJdkMarshaller;

/**
 * Data center replication constants and the marshalling of DR messages.
 */
public class GridDrUtils {
    /** System cache key of the replication pause record. */
    public static final String DR_GLOBAL_SYNC = "DR_GLOBAL_SYNC";

    /** Messaging topic of the sender hubs; responses go to this topic, a colon and the masked cache name. */
    public static final String TOPIC_SND_HUB = "renvano.dr.snd.hub";

    /** Protocol version of the sender and receiver hubs. */
    public static final String PROTO_VER = "1.0-20140117";

    /** Response to a ping request. */
    public static final byte[] PING_RESP_BYTES = {1};

    /** Marshaller of DR messages. */
    private static final GridJdkMarshaller MARSH = new GridJdkMarshaller();

    /** @return Bytes. */
    public static byte[] marshal(Object msg) throws GridException {
        return MARSH.marshal(msg);
    }

    /** @return DR message. */
    public static Object unmarshal(byte[] bytes) throws GridException {
        return MARSH.unmarshal(bytes, null);
    }
}
