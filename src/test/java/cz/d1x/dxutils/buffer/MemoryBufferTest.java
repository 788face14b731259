/*
 * Checks MemoryBuffer through a shared buffer whose strategy records each flush as "key=values" in
 * a list and returns a switchable result, so tests can assert both the buffer's state and the
 * exact order of flushes. JUnit makes a new instance for each test, so that list, the flag and the
 * buffer start fresh every time. Three tests build their own buffers or threads: one holds the
 * strategy still with semaphores to run a removal in the middle of a flush, one races puts against
 * removals, and one throws from the strategy to check that locks are released.
 */
package cz.d1x.dxutils.buffer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Tests of the jobs of {@link MemoryBuffer}, through a strategy that records each flush.
 */
public class MemoryBufferTest {

    private final List<String> flushes = new ArrayList<>();
    /**
     * Read on every strategy call, so a test can flip it between calls to make later flushes fail
     * or succeed.
     */
    private boolean flushSucceeds = true;
    private final MemoryBuffer<String, Value> buffer = new MemoryBuffer<>((key, values) -> {
        flushes.add(key + "=" + values);
        return flushSucceeds;
    });

    @Test
    public void putBuffersValuesPerKey() {
        assertTrue(buffer.isClear());
        buffer.put("a", new Value("1"), new Value("2"));
        buffer.put("a", Collections.singletonList(new Value("3")));
        buffer.put("b", Collections.<Value>emptyList());
        assertEquals("[a, b]", buffer.keys().toString());
        // An empty collection still registers its key, so b is counted as 0.
        assertEquals("{a=3, b=0}", buffer.size().toString());
        assertFalse(buffer.isClear());
        assertTrue(flushes.isEmpty());
    }

    @Test
    public void triggerValueFlushesAllValuesOfItsKey() {
        buffer.put("a", new Value("1"));
        buffer.put("b", new Value("2"));
        // "!4" triggers a flush of every value buffered under a, so the strategy gets [1, 3, !4];
        // a stays as a key with 0 values and b keeps its 1.
        buffer.put("a", new Value("3"), new Value("!4"));
        assertEquals("[a=[1, 3, !4]]", flushes.toString());
        assertEquals("{a=0, b=1}", buffer.size().toString());
    }

    @Test
    public void flushHandsValuesToStrategyAndKeepsThemOnFailure() {
        buffer.put("a", new Value("1"));
        buffer.put("b", new Value("2"));
        flushSucceeds = false;
        // The strategy is called for a and returns false, so flush returns false and a keeps its
        // value; "unknown" is skipped without a strategy call.
        assertFalse(buffer.flush("a", "unknown"));
        assertEquals("{a=1, b=1}", buffer.size().toString());
        flushSucceeds = true;
        assertTrue(buffer.flush("a", "unknown"));
        assertTrue(buffer.flush());
        assertEquals("{a=0, b=0}", buffer.size().toString());
        // a appears twice because the failed attempt still reached the strategy.
        assertEquals("[a=[1], a=[1], b=[2]]", flushes.toString());
    }

    @Test
    public void removeAndClearDropOnlyFlushedKeys() {
        buffer.put("a", new Value("1"));
        buffer.put("b", new Value("2"));
        assertTrue(buffer.remove("a", "unknown"));
        assertEquals("[b]", buffer.keys().toString());
        flushSucceeds = false;
        // The strategy returns false for b, so clear reports false and b stays in the buffer.
        assertFalse(buffer.clear());
        assertEquals("[b]", buffer.keys().toString());
        flushSucceeds = true;
        assertTrue(buffer.clear());
        assertTrue(buffer.isClear());
        assertEquals("[a=[1], b=[2], b=[2]]", flushes.toString());
    }

    @Test
    public void removeWithoutFlushReturnsValuesAndSkipsStrategy() {
        buffer.put("a", new Value("1"));
        buffer.put("b", new Value("2"), new Value("3"));
        // Only known keys appear in the result, and the strategy is never called.
        assertEquals("{a=[1]}", buffer.removeWithoutFlush("a", "unknown").toString());
        assertEquals("{b=[2, 3]}", buffer.clearWithoutFlush().toString());
        assertTrue(buffer.isClear());
        assertTrue(flushes.isEmpty());
    }

    @Test(timeout = 5000)
    public void removeWithoutFlushDuringFlushReturnsNoFlushedValue() throws InterruptedException {
        final Semaphore inFlush = new Semaphore(0);
        final Semaphore release = new Semaphore(0);
        final MemoryBuffer<String, Value> slow = new MemoryBuffer<>((key, values) -> {
            inFlush.release();
            release.acquireUninterruptibly();
            return true;
        });
        slow.put("a", new Value("1"));
        final Thread flushing = new Thread(() -> slow.flush("a"));
        flushing.start();
        // Waits until the other thread is inside the strategy, which then blocks on release.
        inFlush.acquire();
        final AtomicReference<Map<String, List<Value>>> removed = new AtomicReference<>();
        final Thread removing = new Thread(() -> removed.set(slow.removeWithoutFlush("a")));
        removing.start();
        // Spins until the removing thread is parked behind the running flush, or has ended, so the
        // removal is known to wait for the flush to finish.
        while (removing.isAlive() && removing.getState() != Thread.State.WAITING) {
            Thread.yield();
        }
        release.release();
        flushing.join();
        removing.join();
        // The removal sees a only after the flush has emptied it, so it gets no value that was
        // already flushed.
        assertEquals("{a=[]}", removed.get().toString());
    }

    @Test
    public void concurrentPutsLoseNoValue() throws InterruptedException {
        // Each value put while its key is being removed ends up in what is removed or in the buffer.
        final AtomicInteger removed = new AtomicInteger();
        // Three threads let both putters and the remover run at the same time.
        final ExecutorService executor = Executors.newFixedThreadPool(3);
        for (int thread = 0; thread < 2; thread++) {
            executor.execute(() -> {
                for (int i = 0; i < 50000; i++) {
                    buffer.put("k", new Value("v"));
                }
            });
        }
        executor.execute(() -> {
            for (int i = 0; i < 50000; i++) {
                buffer.removeWithoutFlush("k").values().forEach(values -> removed.addAndGet(values.size()));
            }
        });
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // Drains whatever stayed in the buffer; 2 threads × 50000 puts must total 100000 values.
        buffer.removeWithoutFlush("k").values().forEach(values -> removed.addAndGet(values.size()));
        assertEquals(100000, removed.get());
    }

    @Test(timeout = 5000)
    public void failingStrategyReleasesLocks() throws InterruptedException {
        final MemoryBuffer<String, Value> failing = new MemoryBuffer<>((key, values) -> {
            throw new IllegalStateException("flush failed");
        });
        failing.put("a", new Value("1"));
        try {
            failing.clear();
            fail("the strategy's exception was swallowed");
        } catch (final IllegalStateException expected) {
            // the locks must be released all the same
        }
        // The put runs on another thread because a reentrant lock still held by this thread would
        // let this thread in anyway; if the lock were never released this would hang until the
        // 5000 ms timeout fails the test.
        final Thread other = new Thread(() -> failing.put("a", new Value("2")));
        other.start();
        other.join();
        assertEquals("{a=2}", failing.size().toString());
    }

    /**
     * Value whose text starting with "!" invokes a flush.
     */
    private static final class Value implements Bufferable {

        private final String text;

        Value(final String text) {
            this.text = text;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean invokesFlush() {
            return text.startsWith("!");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
