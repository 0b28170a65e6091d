/* Stand-in for the engine's four-colour palette: the colour numbers kept, nothing drawn. */
package net.bytten.inceptus.view;

public class Pindxed implements IPindxed {
    public final int[] colors;

    public Pindxed(int... colors) { this.colors = colors.length == 0 ? new int[4] : colors; }

    /** The palette with its first and last colours swapped. */
    public static Pindxed swap4(Pindxed p) {
        return new Pindxed(p.colors[3], p.colors[1], p.colors[2], p.colors[0]);
    }
}
