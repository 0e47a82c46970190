package com.oracle.cvm.channel;

/**
 * A numbered channel for sending messages to the peer VM and receiving its messages.
 * <p>
 * Channels are obtained from a {@link VMChannelManager}. A channel can send once it listens;
 * received messages are handed to the handler given to {@link #startListening}, or are read
 * from the channel's queue while it does not listen.
 * </p>
 */
public interface VMChannel {

    /**
     * Returns the id of this channel.
     * @return channel id
     */
    int getID();

    /**
     * Tells whether a message can be sent on this channel now.
     * @return true if a message can be sent
     */
    boolean isAbleToSendMessage();

    /**
     * Sends a normal message with the given data to the peer.
     * @param  messageData content of the message
     * @throws NoListenerException if the channel is not able to send
     */
    void sendMessage(byte[] messageData) throws NoListenerException;

    /**
     * Sends a message to the peer.
     * @param  message the message to send
     * @throws NoListenerException if the channel is not able to send
     */
    void sendMessage(VMMessage message) throws NoListenerException;

    /**
     * Creates a message for this channel from a part of the data.
     * @param  type type of the message; 0 denotes a normal message
     * @param  data content of the message
     * @param  offset start of the content in data
     * @param  length length of the content
     * @return the message
     */
    VMMessage newMessage(int type, byte[] data, int offset, int length);

    /**
     * Creates a message for this channel.
     * @param  type type of the message; 0 denotes a normal message
     * @param  data content of the message
     * @return the message
     */
    VMMessage newMessage(int type, byte[] data);

    /**
     * Takes the next received message, waiting for one if there is none.
     * @return the message
     */
    VMMessage readMessage();

    /**
     * Returns the next received message without taking it.
     * @return the message, or null if there is none
     */
    VMMessage peekMessage();

    /**
     * Returns the number of received messages not yet read.
     * @return number of messages
     */
    int size();

    /**
     * Returns the state of this channel.
     * @return state of the channel
     */
    VMChannelState getState();

    /**
     * Drops the received messages not yet read.
     */
    void clear();

    /**
     * Starts handing the received messages to the handler, on the channel's own thread.
     * @param  messageHandler the handler
     * @throws ChannelNotAvailableException if the channel is not created or is being deleted
     */
    void startListening(VMMessageHandler messageHandler) throws ChannelNotAvailableException;

    /**
     * Stops listening.
     * @param  deferDelete if true, the pending messages are handled first
     * @throws ChannelNotAvailableException if the channel is being deleted or closed
     */
    void stopListening(boolean deferDelete) throws ChannelNotAvailableException;
}
