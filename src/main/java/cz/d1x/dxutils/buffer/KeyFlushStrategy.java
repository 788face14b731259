package cz.d1x.dxutils.buffer;

import java.util.List;

/**
 * Strategy that flushes the buffered values of one key, for example by writing them elsewhere.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public interface KeyFlushStrategy<K, V> {

    /**
     * Flushes the values of given key.
     *
     * @param key    the key whose values are flushed
     * @param values the buffered values of the key
     * @return true if the values were flushed and can be cleared from the buffer, false to keep them
     */
    boolean flushKey(K key, List<V> values);
}
