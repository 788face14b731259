/*
 * Keeps values grouped by key in memory and passes each key's list to a KeyFlushStrategy, clearing
 * the list only when the strategy reports success. A map-wide lock guards which keys exist, and a
 * per-key lock in each Data entry guards that key's list. put adds under both locks and flushes at
 * once when a value asks for it. Flushing reads the map only to find entries, while removal holds
 * the map write lock for the whole pass so no key can be added back part-way through.
 */
package cz.d1x.dxutils.buffer;

import cz.d1x.dxutils.lock.Lock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <b>Memory</b> {@link Buffer}.
 *
 * <p>This implementation stores data directly in memory. Assumes reasonable size of buffers.</p>
 */
public class MemoryBuffer<K, V extends Bufferable> implements Buffer<K, V> {
    
    /**
     * Entries stay in the map after a successful flush with an empty list; only the remove methods
     * take keys out.
     */
    private final Map<K, Data> dataMap = new HashMap<>();
    private final Lock dataMapLock = new Lock(true);
    
    private final String name;
    /**
     * Its flushKey result decides whether a key's values are dropped or kept for a later flush.
     */
    private final KeyFlushStrategy<K, V> flushStrategy;
    
    /**
     * Construct new {@link MemoryBuffer} with given flushing strategy.
     *
     * @param flushStrategy the flush strategy to use in this buffer
     */
    public MemoryBuffer(final KeyFlushStrategy<K, V> flushStrategy) {
        this.flushStrategy = flushStrategy;
        // Used as the text of toString.
        this.name = "memory-buffer";
    }
    
    /**
     * Construct new {@link MemoryBuffer} with given flushing strategy.
     *
     * @param flushStrategy the flush strategy to use in this buffer
     * @param name          this buffer name
     */
    public MemoryBuffer(final KeyFlushStrategy<K, V> flushStrategy, final String name) {
        this.flushStrategy = flushStrategy;
        this.name = name;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void put(final K key, final V... values) {
        put(key, Arrays.asList(values));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void put(final K key, final Collection<V> values) {
        // Values are added under the per-key lock, so a concurrent flush of this key sees all or
        // none of them, and under the map lock, so a concurrent remove of this key cannot lose them.
        final boolean added = dataMapLock.read(() -> {
            final Data data = dataMap.get(key);
            if (data != null) {
                data.lock.write(() -> data.values.addAll(values));
            }
            return data != null;
        });
        // No entry existed during the read pass, so the write pass must look again, because
        // another thread may have created the entry in between.
        if (!added) {
            dataMapLock.write(() -> {
                final Data data = dataMap.computeIfAbsent(key, k -> new Data());
                data.lock.write(() -> data.values.addAll(values));
            });
        }
        
        // The whole list for the key is flushed, not only the new values: putting [a, b] where b
        // invokes flush onto a key that already holds [x] hands [x, a, b] to the strategy.
        final boolean hasFlushTrigger = values.stream().anyMatch(Bufferable::invokesFlush);
        if (hasFlushTrigger) {
            flush(key);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<K> keys() {
        return dataMapLock.read(() -> new HashSet<>(dataMap.keySet()));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<K, Integer> size() {
        final Map<K, Integer> sizes = new HashMap<>();
        // Every size is read while the map read lock is held, so no key can be removed in the
        // middle of building the result.
        dataMapLock.read(() -> {
            dataMap.keySet().forEach(key -> {
                final Data data = dataMap.get(key);
                final int size = data.lock.read(data.values::size);
                sizes.put(key, size);
            });
        });
        return sizes;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClear() {
        return dataMapLock.read(dataMap::isEmpty);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean flush() {
        return doFlush(null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean flush(final K ... keys) {
        return doFlush(Arrays.asList(keys));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean clear() {
        return doRemove(null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<K, List<V>> clearWithoutFlush() {
        return doRemoveWithoutFlush(null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(final K ... keys) {
        return doRemove(Arrays.asList(keys));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<K, List<V>> removeWithoutFlush(final K ... keys) {
        return doRemoveWithoutFlush(Arrays.asList(keys));
    }
    
    private boolean doFlush(final Collection<K> keys) {
        final AtomicBoolean allFlushesOk = new AtomicBoolean(true);
    
        // The keys are copied first, which also drops duplicates, so the loop below does not walk
        // the live key set while other threads change the map.
        final Collection<K> keysToFlush = dataMapLock.read(() -> new HashSet<>(resolveKeys(keys)));
        keysToFlush.forEach(key -> {
            // Each entry is looked up on its own, and a key removed after the copy was taken is
            // skipped.
            final Data data = dataMapLock.read(() -> dataMap.get(key));
            if (data != null) {
                final boolean flushSuccessful = flushIfNotEmpty(key, data);
                if (!flushSuccessful) {
                    allFlushesOk.set(false);
                }
            }
        });

        return allFlushesOk.get();
    }
    
    private boolean doRemove(final Collection<K> keys) {
        final AtomicBoolean allRemovesOk = new AtomicBoolean(true);
        
        dataMapLock.write(() -> {
            // A copy is required here because the loop below removes from the map, and with no
            // keys given the live key set would be changing under its own iteration.
            final Collection<K> keysToRemove = new HashSet<>(resolveKeys(keys));
            keysToRemove.forEach(key -> {
                final Data remainingData = dataMap.get(key);
                if (remainingData != null) {
                    final boolean flushSuccessful = flushIfNotEmpty(key, remainingData);
                    // A key whose flush fails stays in the map with its values, so a later call
                    // can retry it, and the method then returns false.
                    if (flushSuccessful) {
                        dataMap.remove(key);
                    } else {
                        allRemovesOk.set(false);
                    }
                }
            });
        });
        
        return allRemovesOk.get();
    }
    
    private Map<K, List<V>> doRemoveWithoutFlush(final Collection<K> keys) {
        final Map<K, List<V>> removedValues = new HashMap<>();
        dataMapLock.write(() -> {
            final Collection<K> keysToRemove = new HashSet<>(resolveKeys(keys));
            keysToRemove.forEach(key -> {
                // The entry is taken out without asking the strategy, so these values reach the
                // caller and never the flush target.
                final Data removedData = dataMap.remove(key);
                if (removedData != null) {
                    // Taken and cleared under the per-key lock, so no flush also hands them on.
                    removedValues.put(key, removedData.lock.write(() -> {
                        final List<V> values = new ArrayList<>(removedData.values);
                        removedData.values.clear();
                        return values;
                    }));
                }
            });
        });
        return removedValues;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name;
    }
    
    private boolean flushIfNotEmpty(final K key, final Data data) {
        return data.lock.write(() -> {
            // The strategy gets a copy, so anything it does to its list cannot change the buffered
            // values.
            final List<V> valuesCopy = new ArrayList<>(data.values);
            if (!valuesCopy.isEmpty()) {
                final boolean flushed = flushStrategy.flushKey(key, valuesCopy);
                
                if (flushed) {
                    // On failure nothing is cleared, which keeps the values for a retry.
                    data.values.clear();
                } 
                return flushed;
            }
            // An empty list counts as success, so keys with nothing to flush never make flush or
            // remove return false.
            return true;
        });
    }
    
    private Collection<K> resolveKeys(final Collection<K> keysParam) {
        // Null means every key currently in the map, and callers hold the map lock while they copy
        // the result.
        if (keysParam == null) {
            return dataMap.keySet();
        }
        return keysParam;
    }
    
    /**
     * Internal buffered map values.
     */
    private class Data {
            
            /**
             * Taken for every read or change of this key's values, inside or outside the map lock.
             */
            final Lock lock = new Lock(true);
            final List<V> values = new ArrayList<>();
        }
}
