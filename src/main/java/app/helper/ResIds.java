/*
 * Holds a fixed table of integer resource identifiers as one shared static array.
 */
package app.helper;

public class ResIds {
    /** resource ids */
    public static final int[] ids = new int[]{
            2131165284, 2131165287, 2131165301, 2131165296,
            2131165291, 2131165294, 2131165295
    };
}
