package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.impl.VMMessageImpl;

/**
 * The typeOfQueue arguments take the codes used by VMMessageQueueImpl: 17 for the sink queue, 34
 * for the source queue.
 */
public final class VMChannelJNI
{
    /**
     * 
     * This method will create a VMChannel message queue
     * 
     * @param channelID
     *            The queue for this channel is created
     * 
     */
    public native static void createChannel(int channelID);

    /**
     * 
     * This will delete a channel
     * 
     * @param channelID
     *            The queue for this channel is deleted
     * 
     */
    public native static void deleteChannel(int channelID);

    /**
     * 
     * This will add a message to the channels queue
     * 
     * @param ChannelID
     *            the queue of this channel
     * 
     * @param typeOfQueue
     *            represents either sink/source queue
     * 
     * @param message
     *            the message to enqueue
     */
    public native static void addMessageToChannel(int ChannelID,
                                                  int typeOfQueue,
                                                  VMMessageImpl message);

    /**
     * 
     * This will remove a message from the channels queue
     * 
     * @param ChannelID
     *            the queue of this channel
     * 
     * @param typeOfQueue
     *            represents either sink/source queue
     * 
     */
    public native static VMMessage removeMessageFromChannel(int ChannelID,
                                                            int typeOfQueue);

    /**
     * 
     * This will peek a message from the channels queue
     * 
     * @param ChannelID
     *            the queue of this channel
     * 
     * @param typeOfQueue
     *            represents either sink/source queue
     * 
     */
    public native static VMMessage peekMessageFromChannel(int ChannelID,
                                                          int typeOfQueue);

    /**
     * 
     * This will retrieve the size of the channel
     * 
     * @param ChannelID
     *            the queue of this channel
     * 
     * @param typeOfQueue
     *            represents either sink/source queue
     * 
     */
    public native static int sizeOfChannel(int ChannelID, int typeOfQueue);

    /**
     * 
     * This will clear all the message from the channel
     * 
     * @param ChannelID
     *            the queue of this channel
     * 
     * @param typeOfQueue
     *            represents either sink/source queue
     * 
     */
    public native static void clearChannel(int ChannelID, int typeOfQueue);

}
