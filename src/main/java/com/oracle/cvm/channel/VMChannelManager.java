package com.oracle.cvm.channel;

/**
 * Manages the channels to the peer VM. Channel 0, the control channel, carries the requests that
 * create, listen on, stop and delete the other channels.
 * <p>
 * The manager is obtained from {@link VMChannelManagerFactory}.
 * </p>
 */
public interface VMChannelManager {

    /**
     * Creates channel 0 and starts listening on it, with the default timeout.
     * @param  controlHandler told of the channels that the peer creates and deletes
     * @param  messageHandler handles the normal messages received on channel 0
     * @return the control channel
     * @throws VMChannelException if channel 0 cannot be created
     */
    VMChannel init(VMControlHandler controlHandler, VMMessageHandler messageHandler)
        throws VMChannelException;

    /**
     * Creates channel 0 and starts listening on it.
     * @param  controlHandler told of the channels that the peer creates and deletes
     * @param  messageHandler handles the normal messages received on channel 0
     * @param  timeOut time in milliseconds for each wait for the peer's confirmation
     * @return the control channel
     * @throws VMChannelException if channel 0 cannot be created
     */
    VMChannel init(VMControlHandler controlHandler, VMMessageHandler messageHandler,
                   long timeOut) throws VMChannelException;

    /**
     * Returns the channel with the given id, creating it with the peer if it does not exist.
     * @param  channelID id of the channel, not 0
     * @return the channel
     * @throws VMChannelException if the manager is not initialized, for channel 0, or if the peer
     *         does not confirm the creation
     */
    VMChannel getChannel(int channelID) throws VMChannelException;

    /**
     * Deletes a channel with the peer.
     * @param  channel the channel to delete, not channel 0
     * @throws VMChannelException if the channel cannot be deleted
     */
    void deleteChannel(VMChannel channel) throws VMChannelException;

    /**
     * Deletes all channels, then channel 0.
     */
    void terminate();
}
