/*
 * Holds two untyped values; callers cast first and second themselves.
 */
package result;

/**
 * Two values held together.
 */
public final class SizePair {
    public final Object first;
    public final Object second;

    public SizePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
