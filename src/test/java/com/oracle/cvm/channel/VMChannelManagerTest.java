/*
 * Exercises the channel jobs against a running peer that confirms each request and echoes
 * messages. Every test shares the one manager initialized in startVMAndInit, so each test takes
 * its own channel id (1 to 6) to keep tests from seeing each other's channels, whatever their
 * order.
 */
package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.cvm.channel.Linux_Dalvik.VMChannelJNI;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import java.util.concurrent.CountDownLatch;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The channel jobs with the VM started, whose stand-in confirms each request and sends every
 * message back.
 */
public class VMChannelManagerTest {
    /**
     * Serves both as the control handler and as channel 0's message handler. It is static because
     * startVMAndInit is static.
     */
    private static final Recorder control = new Recorder();
    private static VMChannelManager manager;
    private static VMChannel channel0;

    @BeforeClass
    public static void startVMAndInit() throws Exception {
        VM.runOnDebugPort(0, "Peer");
        manager = VMChannelManagerFactory.getChannelManager();
        channel0 = manager.init(control, control);
    }

    @Test
    public void initCreatesChannel0Listening() throws Exception {
        assertEquals(0, channel0.getID());
        assertEquals(VMChannelState.CREATED, channel0.getState());
        channel0.sendMessage("zero".getBytes());
        // The peer echoes "zero" back on channel 0, where it reaches the message handler.
        assertEquals("zero", control.next());
        // A second init returns the existing channel 0 instead of creating another.
        assertSame(channel0, manager.init(control, control));

        try {
            manager.init(null, control);
            fail();
        } catch (NullPointerException e) {
        }
        try {
            manager.init(control, null);
            fail();
        } catch (NullPointerException e) {
        }
    }

    @Test
    public void getChannelOpensAChannelWithThePeer() throws Exception {
        VMChannel channel = manager.getChannel(1);
        assertEquals(1, channel.getID());
        assertEquals(VMChannelState.CREATED, channel.getState());
        // Asking again for an existing id returns the same channel object.
        assertSame(channel, manager.getChannel(1));

        try {
            manager.getChannel(0);
            fail();
        } catch (VMChannelException e) {
        }
    }

    @Test
    public void sendsWhileListeningAndHandsBackWhatThePeerSends() throws Exception {
        VMChannel channel = manager.getChannel(2);
        try {
            // Right after creation the channel does not listen, so sending is refused.
            channel.sendMessage("early".getBytes());
            fail();
        } catch (NoListenerException e) {
        }

        Recorder recorder = new Recorder();
        channel.startListening(recorder);
        channel.sendMessage("one".getBytes());
        // Offset 1 and length 3 of "<two>" select "two", which is what comes back.
        channel.sendMessage(channel.newMessage(0, "<two>".getBytes(), 1, 3));
        assertEquals("one", recorder.next());
        assertEquals("two", recorder.next());
        // The handler runs on a thread other than the caller's, and both messages go to that same
        // thread.
        assertNotSame(Thread.currentThread(), recorder.threads.get(0));
        assertSame(recorder.threads.get(0), recorder.threads.get(1));

        try {
            channel.sendMessage(new byte[0]);
            fail();
        } catch (NullPointerException e) {
        }
        // After listening stops, the channel can no longer send.
        channel.stopListening(false);
        try {
            channel.sendMessage("late".getBytes());
            fail();
        } catch (NoListenerException e) {
        }
    }

    @Test
    public void readsPeeksCountsAndClearsAChannelThatDoesNotListen() throws Exception {
        VMChannel channel = manager.getChannel(3);
        VMMessageImpl first = new VMMessageImpl(0, 3, 1, "a".getBytes());
        // Channel 3 never listens, so these messages stay queued for the read, peek, size and
        // clear calls below.
        VMChannelJNI.addMessageToChannel(3, 34, first);
        VMChannelJNI.addMessageToChannel(3, 34, new VMMessageImpl(0, 3, 2, "b".getBytes()));

        assertEquals(2, channel.size());
        assertSame(first, channel.peekMessage());
        // Peek left the message in place, so read returns that same object.
        assertSame(first, channel.readMessage());
        assertEquals(1, channel.size());
        channel.clear();
        assertEquals(0, channel.size());
        assertNull(channel.peekMessage());
    }

    @Test
    public void onlyADeferredStopDeliversWhatIsPending() throws Exception {
        // A plain stop delivers nothing beyond message 1, which next() already took.
        Recorder stopped = stopWhilePending(4, false);
        Thread.sleep(300);
        assertTrue(stopped.messages.isEmpty());

        Recorder deferred = stopWhilePending(5, true);
        // A deferred stop still hands over the pending messages, in order.
        assertEquals("2", deferred.next());
        assertEquals("3", deferred.next());
    }

    /** Stops listening while the handler holds message 1 and messages 2 and 3 are pending. */
    private static Recorder stopWhilePending(int id, boolean deferDelete) throws Exception {
        VMChannel channel = manager.getChannel(id);
        Recorder recorder = new Recorder();
        // One count keeps handle() blocked on message 1, so messages 2 and 3 are still pending
        // when the stop is requested.
        recorder.hold = new CountDownLatch(1);
        channel.startListening(recorder);
        channel.sendMessage("1".getBytes());
        assertEquals("1", recorder.next());
        VMChannelJNI.addMessageToChannel(id, 34, new VMMessageImpl(0, id, 2, "2".getBytes()));
        VMChannelJNI.addMessageToChannel(id, 34, new VMMessageImpl(0, id, 3, "3".getBytes()));

        channel.stopListening(deferDelete);
        // Releasing the handler only after the stop makes the stop land while delivery is busy.
        recorder.hold.countDown();
        return recorder;
    }

    @Test
    public void deleteChannelDeletesItWithThePeer() throws Exception {
        VMChannel channel = manager.getChannel(6);
        manager.deleteChannel(channel);
        VMChannel reopened = manager.getChannel(6);
        // Deleting a channel drops it, so the same id later yields a fresh object in the CREATED
        // state.
        assertNotSame(channel, reopened);
        assertEquals(VMChannelState.CREATED, reopened.getState());

        try {
            // Channel 0 cannot be deleted through deleteChannel.
            manager.deleteChannel(channel0);
            fail();
        } catch (VMChannelException e) {
        }
    }
}
