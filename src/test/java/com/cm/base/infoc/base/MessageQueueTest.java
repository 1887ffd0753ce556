/*
 * Checks MessageQueue through a consumer that records each item and its thread. The tests cover
 * delivery in order on one thread with null skipped, a fresh thread after the old one ends when
 * idle, and delivery continuing after the consumer throws.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    private final BlockingQueue<String> items = new LinkedBlockingQueue<>();
    private final BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
    /**
     * Items arrive on the queue's thread, so blocking queues carry them back for the test to poll
     * with timeouts.
     */
    private final MessageQueue<String> queue = MessageQueue.create(
            new MessageQueue.Consumer<String>() {
                @Override
                public void accept(String item) {
                    // "boom" makes the consumer throw before it records anything.
                    if ("boom".equals(item)) {
                        throw new IllegalStateException(item);
                    }
                    threads.add(Thread.currentThread());
                    items.add(item);
                }
            });

    @Test
    public void deliversInOrderOnOneThreadIgnoringNull() throws Exception {
        queue.enqueue("a");
        // Null must not reach the consumer: only "a" and "b" are recorded, and the later poll
        // finds nothing else.
        queue.enqueue(null);
        queue.enqueue("b");
        assertEquals("a", items.poll(10, TimeUnit.SECONDS));
        assertEquals("b", items.poll(10, TimeUnit.SECONDS));
        // Both items were handled by the same thread.
        assertEquals(threads.take(), threads.take());
        assertNull(items.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void idleThreadEndsAndNextEnqueueStartsANewOne() throws Exception {
        // These fields are set before enqueueing so the worker thread ends once it has been idle.
        queue.firstRun = false;
        queue.waitTimeout = 50;
        queue.enqueue("a");
        assertEquals("a", items.poll(10, TimeUnit.SECONDS));
        Thread first = threads.take();
        // Waits for the first worker thread to end before enqueueing again.
        first.join(10000);
        queue.enqueue("b");
        assertEquals("b", items.poll(10, TimeUnit.SECONDS));
        // Only a new thread could have delivered "b".
        assertNotSame(first, threads.take());
    }

    @Test
    public void consumerKeepsRunningAfterAnItemThrows() throws Exception {
        queue.firstRun = false;
        // After the exception from "boom", "a" must still be delivered.
        queue.enqueue("boom");
        queue.enqueue("a");
        assertEquals("a", items.poll(10, TimeUnit.SECONDS));
    }
}
