// Stand-in for the grid kernel's cache configuration.
package org.renvano.grid.cache;

import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;

public class GridCacheConfiguration {
    private String name;

    private GridCacheMode mode = GridCacheMode.PARTITIONED;

    private GridDrSenderCacheConfiguration drSndCfg;

    private GridDrReceiverCacheConfiguration drRcvCfg;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GridCacheMode getCacheMode() {
        return mode;
    }

    public void setCacheMode(GridCacheMode mode) {
        this.mode = mode;
    }

    public GridDrSenderCacheConfiguration getDrSenderConfiguration() {
        return drSndCfg;
    }

    public void setDrSenderConfiguration(GridDrSenderCacheConfiguration drSndCfg) {
        this.drSndCfg = drSndCfg;
    }

    public GridDrReceiverCacheConfiguration getDrReceiverConfiguration() {
        return drRcvCfg;
    }
}
