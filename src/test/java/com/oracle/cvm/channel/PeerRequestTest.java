package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;

import com.oracle.cvm.channel.Linux_Dalvik.VMChannelJNI;
import com.oracle.cvm.channel.impl.VMChannelManagerBase;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import org.junit.Test;

/**
 * The test acts as the peer: the VM is not started, and the peer's requests are put on channel
 * 0's source queue.
 */
public class PeerRequestTest {

    @Test
    public void thePeerCreatesAndDeletesAChannel() throws Exception {
        // loads the native libraries
        Class.forName(VM.class.getName());
        VMChannelManagerBase manager = (VMChannelManagerBase) VMChannelManagerFactory.getChannelManager();
        Recorder recorder = new Recorder();
        manager.init(recorder, recorder);

        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(34, 1, 7, 1, null));
        assertEquals("created 7", recorder.event());
        VMChannel channel = manager.lookupChannel(7);
        assertEquals(VMChannelState.CREATED, channel.getState());

        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(136, 1, 7, 2, null));
        assertEquals("deleted 7", recorder.event());
        assertEquals(VMChannelState.CLOSED, channel.getState());
    }
}
