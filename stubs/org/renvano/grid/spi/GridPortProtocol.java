// Stand-in for the grid kernel's port protocols.
package org.renvano.grid.spi;

public enum GridPortProtocol {
    TCP
}
