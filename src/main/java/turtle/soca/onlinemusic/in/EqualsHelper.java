/*
 * Static null-safe comparison, used by Playlist.isSameAs for ids and sources that may be missing.
 */
package turtle.soca.onlinemusic.in;

final class EqualsHelper {
    private EqualsHelper() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a value.
     */
    static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
