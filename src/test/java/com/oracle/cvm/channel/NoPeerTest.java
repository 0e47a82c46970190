package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.cvm.channel.Linux_Dalvik.VMChannelJNI;
import com.oracle.cvm.channel.impl.VMChannelManagerBase;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import org.junit.Test;

/**
 * getChannel and deleteChannel with the native libraries loaded but the VM not started, so that
 * no peer confirms unless the test puts the peer's message on channel 0's source queue.
 */
public class NoPeerTest {

    @Test
    public void requestsFailBeforeInitAndWithoutAPeer() throws Exception {
        // Initializing VM loads the native libraries without starting the VM.
        Class.forName(VM.class.getName());
        VMChannelManagerBase manager = (VMChannelManagerBase) VMChannelManagerFactory.getChannelManager();
        try {
            manager.getChannel(1);
            fail();
        } catch (VMChannelException e) {
            // The init check comes before any request to the peer.
            assertEquals("VMChannelManager was not initialized.", e.getMessage());
        }

        Recorder recorder = new Recorder();
        // Each wait for the peer lasts 10 ms, so every unconfirmed request fails fast.
        manager.init(recorder, recorder, 10);
        assertTimesOut(1, null);
        assertNull(manager.lookupChannel(1));

        // a confirmation that comes after the timeout does not count for the next request
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(51, 1, 1, 1, null));
        // Waits up to 5 seconds, 500 times 10 ms, until the manager has taken the late
        // confirmation.
        for (int i = 0; i < 500 && !manager.creationDone; i++) {
            Thread.sleep(10);
        }
        assertTimesOut(2, null);

        // The peer's own requests on channel 0 create channels 3 and 4; the control handler
        // reports each one.
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(34, 1, 3, 2, null));
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(34, 1, 4, 3, null));
        assertEquals("created 3", recorder.event());
        assertEquals("created 4", recorder.event());
        // Channel 3 exists, so deleteChannel waits for the peer and times out.
        assertTimesOut(3, manager.lookupChannel(3));
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(153, 1, 3, 4, null));
        for (int i = 0; i < 500 && !manager.deletionDone; i++) {
            Thread.sleep(10);
        }
        // The late reply for channel 3 must not count as the confirmation for deleting channel 4.
        assertTimesOut(4, manager.lookupChannel(4));
        // A deletion that timed out leaves the channel registered.
        assertNotNull(manager.lookupChannel(4));
    }

    /** getChannel(id), or deleteChannel(channel) when one is given, waits for the peer in vain. */
    private static void assertTimesOut(int id, VMChannel channel) throws Exception {
        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        try {
            if (channel == null) {
                manager.getChannel(id);
            } else {
                manager.deleteChannel(channel);
            }
            fail();
        } catch (VMChannelException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(" + id + ") did not receive confirmation"));
        }
    }
}
