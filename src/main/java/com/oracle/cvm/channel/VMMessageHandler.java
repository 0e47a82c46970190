package com.oracle.cvm.channel;

/**
 * Receives the messages of a listening channel, on the channel's own thread.
 */
public interface VMMessageHandler {

    /**
     * Handles a message received on the channel.
     * @param  message the message received
     */
    void handle(VMMessage message);
}
