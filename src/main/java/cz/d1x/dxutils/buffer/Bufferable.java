package cz.d1x.dxutils.buffer;

/**
 * Value that can be stored in a {@link Buffer}.
 */
public interface Bufferable {

    /**
     * Tells whether putting this value flushes all buffered values of its key.
     *
     * @return true if this value invokes a flush of its key
     */
    boolean invokesFlush();
}
