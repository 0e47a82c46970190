package com.oracle.cvm.channel;

/**
 * The header of a VMMessage.
 */
public interface VMMessageHeader {

    /**
     * Returns the type of the message; 0 denotes a normal message, any other value a control
     * message.
     * @return type of the message
     */
    int getType();

    /**
     * Returns the id of the channel that the message is for.
     * @return channel id
     */
    int getChannelID();

    /**
     * Returns the priority of the message.
     * @return priority of the message
     */
    int getPriority();

    /**
     * Returns the id of the message.
     * @return message id
     */
    int getMessageID();
}
