package cz.d1x.dxutils.buffer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Buffer that keeps values per key and hands them to a {@link KeyFlushStrategy} when flushed.
 *
 * @param <K> the type of keys
 * @param <V> the type of buffered values
 */
public interface Buffer<K, V extends Bufferable> {

    /**
     * Adds values to given key. If any of them {@link Bufferable#invokesFlush() invokes flush}, all
     * buffered values of the key are flushed.
     *
     * @param key    the key
     * @param values the values to add
     */
    void put(K key, V... values);

    /**
     * Adds values to given key. If any of them {@link Bufferable#invokesFlush() invokes flush}, all
     * buffered values of the key are flushed. An empty collection still creates the key.
     *
     * @param key    the key
     * @param values the values to add
     */
    void put(K key, Collection<V> values);

    /**
     * Gets the keys in this buffer.
     *
     * @return a copy of the keys
     */
    Set<K> keys();

    /**
     * Gets the number of buffered values of each key.
     *
     * @return the count of values by key
     */
    Map<K, Integer> size();

    /**
     * Tells whether this buffer holds no key.
     *
     * @return true if there is no key
     */
    boolean isClear();

    /**
     * Flushes the values of all keys. A key whose flush fails keeps its values.
     *
     * @return true if all flushes succeeded
     */
    boolean flush();

    /**
     * Flushes the values of given keys. A key whose flush fails keeps its values; unknown keys are
     * ignored.
     *
     * @param keys the keys to flush
     * @return true if all flushes succeeded
     */
    boolean flush(K... keys);

    /**
     * Flushes all keys and removes each one whose flush succeeded.
     *
     * @return true if all keys were flushed and removed
     */
    boolean clear();

    /**
     * Removes all keys without flushing them.
     *
     * @return the removed values by key
     */
    Map<K, List<V>> clearWithoutFlush();

    /**
     * Flushes given keys and removes each one whose flush succeeded; unknown keys are ignored.
     *
     * @param keys the keys to remove
     * @return true if all given keys were flushed and removed
     */
    boolean remove(K... keys);

    /**
     * Removes given keys without flushing them; unknown keys are ignored.
     *
     * @param keys the keys to remove
     * @return the removed values by key
     */
    Map<K, List<V>> removeWithoutFlush(K... keys);
}
