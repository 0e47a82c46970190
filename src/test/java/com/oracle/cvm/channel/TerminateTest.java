/*
 * Checks that terminate removes every channel, including one already stopped with a deferred
 * delete, and leaves the manager uninitialized.
 */
package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oracle.cvm.channel.impl.VMChannelManagerBase;
import org.junit.Test;

public class TerminateTest {

    @Test
    public void terminateDeletesEveryChannelThenChannel0() throws Exception {
        VM.runOnDebugPort(0, "Peer");
        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        Recorder recorder = new Recorder();
        manager.init(recorder, recorder);
        manager.getChannel(1);
        VMChannel stopped = manager.getChannel(2);
        stopped.startListening(recorder);
        stopped.sendMessage("pending".getBytes());
        assertEquals("pending", recorder.next());
        // once what was pending is delivered, the deferred stop ends the channel's reader
        stopped.stopListening(true);
        // Gives the stopped channel's reader time to finish before terminate runs.
        Thread.sleep(300);

        manager.terminate();
        assertEquals(0, ((VMChannelManagerBase) manager).getChannelsCount());
        try {
            // After terminate, getChannel fails with the same message as before init, so the
            // manager needs init again before use.
            manager.getChannel(1);
            fail();
        } catch (VMChannelException e) {
            assertEquals("VMChannelManager was not initialized.", e.getMessage());
        }
    }
}
