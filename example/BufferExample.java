import cz.d1x.dxutils.buffer.Buffer;
import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.MemoryBuffer;

/**
 * Puts values under two keys of a {@link MemoryBuffer} that prints what it flushes, then clears it.
 */
public class BufferExample {

    /**
     * Runs the example.
     *
     * @param args not used
     */
    public static void main(final String[] args) {
        final Buffer<String, Message> buffer = new MemoryBuffer<>((key, values) -> {
            System.out.println("flushed " + key + ": " + values);
            return true;
        });
        buffer.put("orders", new Message("order 1", false), new Message("order 2", false));
        buffer.put("alerts", new Message("disk full", true));
        System.out.println("buffered before clear: " + buffer.size());
        System.out.println("cleared: " + buffer.clear() + ", empty: " + buffer.isClear());
    }

    /**
     * Text value that may ask for its key to be flushed at once.
     */
    private static final class Message implements Bufferable {

        private final String text;
        private final boolean urgent;

        Message(final String text, final boolean urgent) {
            this.text = text;
            this.urgent = urgent;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean invokesFlush() {
            return urgent;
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
