package com.oracle.cvm.channel;

/**
 * Told of the channels that the peer VM creates and deletes.
 */
public interface VMControlHandler {

    /**
     * Called when the peer has created a channel.
     * @param  channel the channel created
     */
    void channelCreated(VMChannel channel);

    /**
     * Called when the peer has deleted a channel.
     * @param  channel the channel deleted
     */
    void channelDeleted(VMChannel channel);
}
