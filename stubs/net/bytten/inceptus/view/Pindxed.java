/* Stand-in for the engine's four-colour palette: the colour numbers kept, nothing drawn. */
package net.bytten.inceptus.view;

public class Pindxed implements IPindxed, java.io.Serializable {
    public final int[] colors;

    public Pindxed(int... colors) { this.colors = colors.length == 0 ? new int[4] : colors; }

    /** Colour numbers written "a,b,c,d". */
    public static Pindxed fromString(String s) {
        String[] parts = s.split(",");
        int[] cs = new int[parts.length];
        for (int i = 0; i < parts.length; i++) cs[i] = Integer.decode(parts[i].trim());
        return new Pindxed(cs);
    }

    /** A colour 0xRGB (channels 0-5) with each channel one step lighter, at most 5. */
    public static int lighten(int c) {
        int r = 0;
        for (int i = 0; i < 3; i++) r |= Math.min(5, (c >> 4 * i & 0xf) + 1) << 4 * i;
        return r;
    }

    /** The palette with its first and last colours swapped. */
    public static Pindxed swap4(Pindxed p) {
        return new Pindxed(p.colors[3], p.colors[1], p.colors[2], p.colors[0]);
    }
}
