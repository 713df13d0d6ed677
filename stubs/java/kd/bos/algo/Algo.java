/*
 * Platform stand-in: the entry of the data-set engine; the stand-in's data sets need no set-up.
 */
package kd.bos.algo;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }
}
