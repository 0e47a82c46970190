package com.oracle.cvm.channel;

/**
 * Type-safe states: the constructor is private, so the six constants are the only instances and
 * can be compared with ==.
 */
public class VMChannelState
{
    private final String name;

    /**
     * 
     * Channel is just created
     * 
     */
    public static final VMChannelState UNINITIALIZED =
        new VMChannelState("uninitialized");

    /**
     * 
     * getChannel(channelNumber) is called
     * 
     */
    public static final VMChannelState INITIALIZED =
        new VMChannelState("initialized");

    /**
     * 
     * getChannel(channelNumber) for on-demand creation of channel. Since the
     * channel creation is asynchronous, this state set till the time the
     * channel creation confirmation given by the peer.
     * 
     */
    public static final VMChannelState CREATING = new VMChannelState("creating");

    /**
     * 
     * Channel is created/confirmed
     * 
     */
    public static final VMChannelState CREATED = new VMChannelState("created");

    /**
     * 
     * deleteChannel(VMChannel) of VMChannelManager is called
     * 
     */
    public static final VMChannelState DELETING = new VMChannelState("deleting");

    /**
     * 
     * deleted the channel
     * 
     */
    public static final VMChannelState CLOSED = new VMChannelState("closed");

    private VMChannelState(String s)
    {
        name = s;
    }

    public String toString()
    {
        return name;
    }

    /**
     * 
     * Returns the value of this state
     * 
     */
    public int getValue()
    {
        // Derived from the name's hash, so the value stays fixed only as long as the name string
        // does; it is not an ordinal.
        return name.hashCode();
    }
}
