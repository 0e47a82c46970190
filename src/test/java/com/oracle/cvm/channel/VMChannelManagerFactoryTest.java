/*
 * Checks how the factory picks the manager class. With the override property cleared, it derives a
 * Linux_* name that this JVM lacks and fails. With the property set, it returns the Linux_Dalvik
 * manager.
 */
package com.oracle.cvm.channel;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.cvm.channel.Linux_Dalvik.VMChannelManagerImpl;
import org.junit.Test;

public class VMChannelManagerFactoryTest {

    @Test
    public void givesThePlatformsManagerOnEveryCall() throws Exception {
        // Without the override the class is named after this JVM, which has none.
        String named = System.clearProperty("oracle.cvm.channel.manager.impl");
        try {
            VMChannelManagerFactory.getChannelManager();
            fail();
        } catch (VMChannelException e) {
            assertTrue(e.getMessage(),
                    e.getMessage().matches("com\\.oracle\\.cvm\\.channel\\.Linux_\\S+\\.VMChannelManagerImpl"));
        }

        System.setProperty("oracle.cvm.channel.manager.impl", named);
        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        assertTrue(manager instanceof VMChannelManagerImpl);
        // Repeated calls return one cached instance.
        assertSame(manager, VMChannelManagerFactory.getChannelManager());
    }
}
