/*
 * Serves byte ranges of a large asset split into fixed blocks, each named by its SHA-256 hex
 * digest and cached as a file of that name in one directory. block() returns a cached block or
 * fetches it through a Source, checking length and digest before anything is cached or returned;
 * range() finds the block holding the first requested byte and returns a stream that loads later
 * blocks on demand. A fixed pool of lock objects keyed by hash serialises work on the same block,
 * and a shared set remembers which cached files have already been hashed, so they are not re-read
 * and re-hashed. clean() deletes files older than seven days that are not listed as kept.
 */
package com.bribetix.mobile.ts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ChunkStore {
    static final int MAX_BLOCK = 128 * 1024;

    /**
     * Must return exactly length bytes from start, or block() rejects the result as a checksum
     * mismatch.
     */
    interface Source {
        byte[] read(long start, int length) throws IOException;
    }

    static final class Block {
        final long start;
        final int length;
        final String hash;

        Block(long start, int length, String hash) {
            // The hash check also keeps the cache file name to 64 lowercase hex characters.
            if (start < 0 || length < 1 || length > MAX_BLOCK || !hash.matches("[0-9a-f]{64}"))
                throw new IllegalArgumentException("Invalid block");
            this.start = start;
            this.length = length;
            this.hash = hash;
        }
    }

    private final File directory;
    /**
     * Striped locks: the hash picks one of 32 monitors, so two threads asking for the same block
     * wait on each other while most different blocks proceed in parallel.
     */
    private final Object[] locks = new Object[32];
    /**
     * Hashes whose cached file has been hashed and matched; it lets a repeat read skip the SHA-256
     * while the file length still agrees.
     */
    private final Set<String> verified = Collections.synchronizedSet(new HashSet<>());

    ChunkStore(File directory) throws IOException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Asset storage unavailable");
        for (int i = 0; i < locks.length; i++) locks[i] = new Object();
    }

    /**
     * Encodes the SHA-256 of data as 64 lowercase hex characters, high nibble first, the same form
     * Block requires.
     */
    static String digest(byte[] data) {
        try {
            byte[] sum = MessageDigest.getInstance("SHA-256").digest(data);
            char[] hex = new char[sum.length * 2];
            for (int i = 0; i < sum.length; i++) {
                int value = sum[i] & 255;
                hex[i * 2] = "0123456789abcdef".charAt(value >>> 4);
                hex[i * 2 + 1] = "0123456789abcdef".charAt(value & 15);
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    byte[] block(Block block, Source source) throws IOException {
        // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is always in 0..31
        // even for negative hashCode values.
        synchronized (locks[(block.hash.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            File cached = new File(directory, block.hash);
            // A missing file has length 0, and Block lengths are at least 1, so absence falls
            // straight through to fetching.
            if (cached.length() == block.length) {
                byte[] bytes = Files.readAllBytes(cached.toPath());
                if (bytes.length == block.length && (verified.contains(block.hash) || digest(bytes).equals(block.hash))) {
                    verified.add(block.hash);
                    return bytes;
                }
            }
            // Reaching here means the cache was missing, short or corrupt, so its verified mark is
            // dropped before refetching.
            verified.remove(block.hash);
            byte[] fetched = source.read(block.start, block.length);
            if (fetched.length != block.length || !digest(fetched).equals(block.hash)) throw new IOException("Asset checksum mismatch");
            // Writing to a temporary file and atomically renaming it means readers see either the
            // old file or a complete new one, never a partial write.
            File part = File.createTempFile("writing-", ".part", directory);
            try {
                Files.write(part.toPath(), fetched);
                Files.move(part.toPath(), cached.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                verified.add(block.hash);
            } finally {
                // After a successful move the temporary file no longer exists; this only removes
                // it when writing or moving failed.
                Files.deleteIfExists(part.toPath());
            }
            return fetched;
        }
    }

    void clean(Set<String> keep) {
        File[] files = directory.listFiles();
        if (files == null) return;
        // 604,800,000 ms is seven days, so recently used or newly written blocks survive even if
        // not in keep.
        long cutoff = System.currentTimeMillis() - 604_800_000L;
        for (File file : files)
            if (file.lastModified() < cutoff && !keep.contains(file.getName()) && file.delete())
                verified.remove(file.getName());
    }

    /**
     * first and last are inclusive byte offsets into the asset; blocks must be ordered by start
     * and contiguous for the index arithmetic below to land in the right block.
     */
    InputStream range(List<Block> blocks, long first, long last, Source source) throws IOException {
        if (blocks.isEmpty() || first < 0 || last < first)
            throw new IOException("Invalid asset range");
        Block tail = blocks.get(blocks.size() - 1);
        if (last >= tail.start + tail.length)
            throw new IOException("Range exceeds asset");
        // Find the last block that starts at or before first.
        int lo = 0;
        int hi = blocks.size() - 1;
        while (lo < hi) {
            // Rounding the midpoint up lets lo advance and keeps the loop finite; e.g. starts 0,
            // 131072, 262144 and first 200000 give middle 1 (lo = 1), then middle 2 (262144 >
            // 200000, hi = 1), ending at block 1.
            int middle = (lo + hi + 1) >>> 1;
            if (blocks.get(middle).start <= first) lo = middle;
            else hi = middle - 1;
        }
        int startIndex = lo;
        // The first block is loaded eagerly so a fetch or checksum failure surfaces from range()
        // itself rather than from the first read.
        byte[] start = block(blocks.get(startIndex), source);
        return new InputStream() {
            private int index = startIndex;
            private long position = first;
            private byte[] current = start;

            public int read() throws IOException {
                byte[] one = new byte[1];
                int size = read(one, 0, 1);
                return size < 0 ? -1 : one[0] & 255;
            }

            public int read(byte[] destination, int destinationOffset, int requested) throws IOException {
                if (requested == 0) return 0;
                if (position > last) return -1;
                Block block = blocks.get(index);
                if (current == null) current = block(block, source);
                int offset = (int) (position - block.start);
                // Copies the smallest of the request, the rest of the block and the rest of the
                // range; e.g. block at 131072 of length 131072, position 200000, last 300000 and
                // request 8192 give min(8192, 62144, 100001) = 8192.
                int size = (int) Math.min(Math.min(requested, block.length - offset), last - position + 1);
                System.arraycopy(current, offset, destination, destinationOffset, size);
                position += size;
                // Finishing a block drops its bytes and moves to the next index, so at most one
                // block is held in memory and the next read loads it lazily.
                if (offset + size == block.length) {
                    current = null;
                    index++;
                }
                return size;
            }

            // Moving position past last makes later reads return -1 instead of fetching more
            // blocks.
            public void close() {
                current = null;
                position = last + 1;
            }
        };
    }
}
