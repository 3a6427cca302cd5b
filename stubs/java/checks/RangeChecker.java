// Stand-in for okio's offset and count check.
package checks;

public final class RangeChecker {
    private RangeChecker() {
    }

    public static void checkRange(long size, int offset, int byteCount) {
        if (offset < 0 || byteCount < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }
}
