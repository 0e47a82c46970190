package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.cvm.channel.impl.VMChannelManagerBase;
import org.junit.Test;

/**
 * getChannel with the native libraries loaded but the VM not started, so that no peer confirms.
 */
public class NoPeerTest {

    @Test
    public void getChannelFailsBeforeInitAndWithoutAPeer() throws Exception {
        Class.forName(VM.class.getName());
        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        try {
            manager.getChannel(1);
            fail();
        } catch (VMChannelException e) {
            assertEquals("VMChannelManager was not initialized.", e.getMessage());
        }

        Recorder recorder = new Recorder();
        manager.init(recorder, recorder, 10);
        try {
            manager.getChannel(1);
            fail();
        } catch (VMChannelException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("did not receive confirmation"));
        }
        assertNull(((VMChannelManagerBase) manager).lookupChannel(1));
    }
}
