// Stand-in for the grid kernel's NIO filter: a plain marker base type.
package org.renvano.grid.util.nio;

public abstract class GridNioFilter {
}
