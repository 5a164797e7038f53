// Stand-in for the grid kernel's console helpers.
package org.renvano.grid.util.typedef;

public class X {
    public static void println(String s) {
        System.out.println(s);
    }
}
