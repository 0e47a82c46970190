package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.impl.VMChannelManagerBase;

/**
 * The channel manager on Linux with the Dalvik VM: the native queues of each channel are made
 * and dropped through VMChannelJNI.
 */
public class VMChannelManagerImpl extends VMChannelManagerBase
{

    public void createChannelImpl(int channelID)
    {
        // Native queues are keyed by channel id alone, as the tests' VMChannelJNI calls show.
        VMChannelJNI.createChannel(channelID);
    }

    public void deleteChannelImpl(int channelID)
    {
        VMChannelJNI.deleteChannel(channelID);
    }

}
