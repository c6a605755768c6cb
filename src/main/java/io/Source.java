package io;

/**
 * A readable stream of bytes positioned at the next unread byte (the frame reader's input).
 */
public interface Source extends okio.Source {

    /**
     * Reads and discards byteCount bytes; throws java.io.UncheckedIOException when the source ends
     * first or cannot be read.
     */
    void skip(long byteCount);
}
