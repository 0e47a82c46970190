package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessage;

/**
 * The message queue of a channel, provided by the platform's implementation and created by
 * VMMessageQueueFactory.
 */
public interface VMMessageQueue {

    /**
     * Sends a message to the peer.
     * @param  message the message to send
     */
    void sendMessage(VMMessage message);

    /**
     * Reads the next received message.
     * @param  dequeue if true, the message is taken from the queue, waiting for one if there is
     *         none; if false, it is left there, and null is returned if there is none
     * @return the message
     */
    VMMessage readMessage(boolean dequeue);

    /**
     * Returns the number of received messages in the queue.
     * @return number of messages
     */
    int size();

    /**
     * Drops the received messages in the queue.
     */
    void clear();

    /**
     * Releases the queue.
     */
    void close();
}
