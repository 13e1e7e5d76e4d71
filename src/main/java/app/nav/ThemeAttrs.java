/*
 * Holds two attribute resource ids in a fixed array, built once at class load.
 */
package app.nav;

public final class ThemeAttrs {
    public static final int[] attrIds;

    static {
        int[] ids = new int[2];
        ids[0] = 2130903591;
        ids[1] = 2130903592;
        attrIds = ids;
    }

}
