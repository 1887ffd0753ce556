/*
 * Buffers items from any thread and hands them, one at a time and in arrival order, to a single
 * consumer on a background thread. enqueue starts that thread on demand while holding the queue
 * lock. The thread waits on the same lock, and if waitTimeout ms pass with nothing queued it
 * clears consumerThread and exits, so the next enqueue starts a fresh one. Only the very first
 * thread sleeps 3 seconds before consuming.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.InfocLog;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 单线程生产者-消费者队列
 */

public final class MessageQueue<E> {
    /**
     * Idle time in milliseconds a consumer thread waits for work before it quits.
     */
    int waitTimeout = 17000;
    /**
     * Cleared by the first thread, so every later thread starts consuming at once.
     */
    boolean firstRun = true;
    Thread consumerThread = null;

    final Queue<E> queue = new LinkedList<>();
    final Consumer<E> consumer;

    /**
     * 消费者接口
     * 消费者将消息交给处理
     *
     * @param <E> 消息类型
     */
    public interface Consumer<E> {
        /**
         * 消费消息
         *
         * @param item 消息
         */
        void accept(E item);
    }

    static final class QueueConfig<E> {
        /**
         * 消费者
         */
        Consumer<E> consumer = null;

    }

    private MessageQueue(QueueConfig<E> config) {
        this.consumer = config.consumer;
    }

    /**
     * 创建队列
     *
     * @param consumer 消费者
     */
    public static <E> MessageQueue<E> create(Consumer<E> consumer) {
        QueueConfig<E> config = new QueueConfig<>();
        config.consumer = consumer;
        return new MessageQueue<>(config);
    }

    /**
     * 入队一条消息
     *
     * @param item 数据
     */
    public final void enqueue(E item) {
        // Null is dropped here, so the queue never holds null.
        if (item == null) {
            return;
        }
        synchronized (queue) {
            queue.offer(item);
            // consumerThread is read and set under the queue lock, the same lock the thread holds
            // when it clears the field, so a new thread is started only after the previous one has
            // given up.
            if (consumerThread == null) {
                consumerThread = new Thread() {
                    @Override
                    public final void run() {
                        E item;
                        InfocLog.log("创建消费队列线程");
                        if (firstRun) {
                            //第一次run时先等待三秒
                            firstRun = false;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        while (true) {
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        // Either a notify from enqueue or the timeout can end the
                                        // wait, so emptiness is checked again before giving up.
                                        queue.wait(waitTimeout);
                                        if (queue.isEmpty()) {
                                            // 等待waitTimeout，还没拿到数据
                                            // 销毁线程，下次新建
                                            consumerThread = null;
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        consumerThread = null;
                                        return;
                                    }
                                }
                                // Polled while still holding the lock and only when the queue is
                                // non-empty, so item is never null.
                                item = queue.poll();
                            }
                            // With no consumer set, polled items are simply discarded.
                            if (consumer != null) {
                                // Runs outside the lock, so a slow consumer never blocks enqueue.
                                // A failing item is logged and the thread goes on with the next.
                                try {
                                    consumer.accept(item);
                                } catch (RuntimeException e) {
                                    InfocLog.log(e);
                                }
                            }
                        }
                    }
                };
                consumerThread.start();
            }
            // Wakes the thread if it is waiting; if it is busy or still in its first sleep, the
            // item stays queued until the next loop.
            queue.notify();
        }
    }
}
