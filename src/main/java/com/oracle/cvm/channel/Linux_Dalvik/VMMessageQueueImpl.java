/*
 * Adapts the message-queue interface to the channel's native queues: each operation forwards to a
 * static native call keyed by the channel id. Sends go to one queue type, while reads, peeks, size
 * and clear all use the other.
 */
package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import com.oracle.cvm.channel.impl.VMMessageQueue;
import com.sun.util.logging.Logger;

public class VMMessageQueueImpl implements VMMessageQueue
{

    private static Logger logger =
        Logger.getLogger(VMMessageQueueImpl.class.getName());

    private int id;

    /**
     * 
     * Creates a message queue backed by the native queues of the channel
     * with the given id.
     * 
     * @param id
     * 
     */

    public VMMessageQueueImpl(int id)
    {

        this.id = id;
    }

    /**
     * The cast means the caller must pass a VMMessageImpl; any other VMMessage type throws
     * ClassCastException before native code runs.
     */
    public void sendMessage(VMMessage message)
    {

        // 17: sink queue
        VMChannelJNI.addMessageToChannel(id, 17,
                                         (VMMessageImpl)message);

    }

    /**
     * A dequeue of true removes the head message; false returns it and leaves it queued.
     */
    public VMMessage readMessage(boolean dequeue)
    {

        VMMessage message = null;

        // 34: source queue
        if (dequeue)
        {

            message =
                VMChannelJNI.removeMessageFromChannel(id, 34);

        } else
        {

            message =
                VMChannelJNI.peekMessageFromChannel(id, 34);

        }

        return message;

    }

    public int size()
    {

        return VMChannelJNI.sizeOfChannel(id, 34);

    }

    public void clear()
    {
        VMChannelJNI.clearChannel(id, 34);

    }

    /**
     * Nothing is released here; the native queues are left untouched.
     */
    public void close()
    {

    }

}
