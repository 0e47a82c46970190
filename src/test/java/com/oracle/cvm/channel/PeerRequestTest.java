package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

        // The peer asks for channel 7; the manager creates it and tells the control handler.
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(34, 1, 7, 1, null));
        assertEquals("created 7", recorder.event());
        VMChannel channel = manager.lookupChannel(7);
        assertEquals(VMChannelState.CREATED, channel.getState());

        // a channel that this side fails to make is not confirmed, and channel 0 reads on
        System.setProperty("oracle.cvm.channel.messagequeue.impl", "NoSuchQueue");
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(34, 1, 8, 2, null));
        // Type 136 is Delete-Channel, as VMMessageImplTest shows.
        VMChannelJNI.addMessageToChannel(0, 34, new VMMessageImpl(136, 1, 7, 3, null));
        assertEquals("deleted 7", recorder.event());
        // A channel deleted by the peer ends CLOSED.
        assertEquals(VMChannelState.CLOSED, channel.getState());
        assertNull(manager.lookupChannel(8));
        String sent = "";
        // Collects, in order, the types on channel 0's queue 17 until it is empty.
        while (VMChannelJNI.sizeOfChannel(0, 17) > 0) {
            sent += VMChannelJNI.removeMessageFromChannel(0, 17).getHeader().getType() + " ";
        }
        assertEquals("51 102 153 ", sent);
    }
}
