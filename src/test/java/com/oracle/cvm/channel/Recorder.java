package com.oracle.cvm.channel;

import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A user's handlers: records what the library hands them, for the tests to wait on.
 */
class Recorder implements VMControlHandler, VMMessageHandler {
    final BlockingQueue<VMMessage> messages = new LinkedBlockingQueue<VMMessage>();
    /**
     * Copy-on-write because the channel's thread adds while the test thread reads.
     */
    final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /** handle() waits on this once it has recorded a message. */
    volatile CountDownLatch hold = new CountDownLatch(0);

    public void handle(VMMessage message) {
        threads.add(Thread.currentThread());
        messages.add(message);
        try {
            // A latch of 0 never blocks; a latch of 1 keeps the channel's thread inside handle, so
            // later messages stay pending.
            hold.await();
        } catch (InterruptedException e) {
            // handle cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    public void channelCreated(VMChannel channel) {
        events.add("created " + channel.getID());
    }

    public void channelDeleted(VMChannel channel) {
        events.add("deleted " + channel.getID());
    }

    /** The data of the next message handled, within 5 seconds. */
    String next() throws InterruptedException {
        VMMessage message = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        return new String(message.getBody().getData());
    }

    /** The next channel created or deleted, within 5 seconds. */
    String event() throws InterruptedException {
        // Gives null on timeout, unlike next(), which fails the test.
        return events.poll(5, TimeUnit.SECONDS);
    }
}
