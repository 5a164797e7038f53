// Stand-in for the grid kernel's node configuration.
package org.renvano.grid;

import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.marshaller.*;

public class GridConfiguration {
    private String gridName;

    private byte dataCenterId;

    private String locHost;

    private GridMarshaller marsh = new GridJdkMarshaller();

    private MBeanServer mbeanSrv = ManagementFactory.getPlatformMBeanServer();

    private GridCacheConfiguration[] cacheCfgs = {};

    private GridDrReceiverHubConfiguration rcvHubCfg;

    private GridDrSenderHubConfiguration sndHubCfg;

    public String getGridName() {
        return gridName;
    }

    public void setGridName(String gridName) {
        this.gridName = gridName;
    }

    public byte getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(byte dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    /**
     * This stub has no setter for the local host, so it always returns null here; the kernel's
     * configuration lets the local host be set.
     */
    public String getLocalHost() {
        return locHost;
    }

    public GridMarshaller getMarshaller() {
        return marsh;
    }

    public void setMarshaller(GridMarshaller marsh) {
        this.marsh = marsh;
    }

    public MBeanServer getMBeanServer() {
        return mbeanSrv;
    }

    public GridCacheConfiguration[] getCacheConfiguration() {
        return cacheCfgs;
    }

    public void setCacheConfiguration(GridCacheConfiguration... cacheCfgs) {
        this.cacheCfgs = cacheCfgs;
    }

    public GridDrReceiverHubConfiguration getDrReceiverHubConfiguration() {
        return rcvHubCfg;
    }

    public void setDrReceiverHubConfiguration(GridDrReceiverHubConfiguration rcvHubCfg) {
        this.rcvHubCfg = rcvHubCfg;
    }

    public GridDrSenderHubConfiguration getDrSenderHubConfiguration() {
        return sndHubCfg;
    }

    public void setDrSenderHubConfiguration(GridDrSenderHubConfiguration sndHubCfg) {
        this.sndHubCfg = sndHubCfg;
    }
}
