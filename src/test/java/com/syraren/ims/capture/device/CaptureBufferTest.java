/*
 * Checks CaptureBuffer as a bounded hand-off between threads: on an empty buffer poll waits about
 * POLL_TIMEOUT_MS and returns null, items come out in the order put, and put blocks while the
 * buffer is at capacity until a poll makes room.
 */
package com.syraren.ims.capture.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaptureBufferTest {

    @Test
    public void pollGivesNullWhenNothingCameInTime() throws InterruptedException {
        CaptureBuffer<String> buffer = new CaptureBuffer<String>(2);
        long start = System.nanoTime();
        assertNull(buffer.poll());
        // Elapsed nanoseconds must reach the timeout, converted by 1,000,000 ns per ms.
        assertTrue(System.nanoTime() - start >= CaptureBuffer.POLL_TIMEOUT_MS * 1000000L);
        buffer.put("a");
        buffer.put("b");
        assertEquals("a", buffer.poll());
        assertEquals("b", buffer.poll());
    }

    @Test
    public void putBlocksWhileFull() throws InterruptedException {
        final CaptureBuffer<String> buffer = new CaptureBuffer<String>(1);
        buffer.put("first");
        Thread writer = new Thread(() -> {
            try {
                buffer.put("second");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        writer.start();
        // After 300 ms the writer is still alive, so its put is blocked on the capacity-one
        // buffer.
        writer.join(300);
        assertTrue("blocked on the full buffer", writer.isAlive());
        assertEquals("first", buffer.poll());
        // The poll frees the slot, so the writer finishes and its item is next.
        writer.join(10000);
        assertEquals("second", buffer.poll());
    }
}
