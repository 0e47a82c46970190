package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessageHeader;

/**
 * VMMessageHeaderImpl implements the VMMessageHeader interface.
 */
public class VMMessageHeaderImpl implements VMMessageHeader {

    /**
     * All four fields are fixed at construction, so a header never changes after it is built.
     */
    private final int type;
    private final int priority;
    private final int channelID;
    private final int messageID;

    /**
     * Creates a VMMessageHeader with the following invariants: type, priority, channelID, and
     * messageID.
     * @param  type specifies if the message is a normal message or a control message; the value 0
     *               denotes a normal message.
     * @param  priority the priority of the message
     * @param  channelID the channelID for which the message is sent
     * @param  messageID the messageID specifies the id of the message. 
     */
    public VMMessageHeaderImpl(int type, int priority, int channelID, int messageID) {
        this.type = type;
        this.priority = priority;
        this.channelID = channelID;
        this.messageID = messageID;
    }

    /**
     * A type of 0 marks a normal message and any other value a control message;
     * VMMessageImpl.isControlMessage relies on this.
     */
    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getChannelID() {
        return channelID;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getMessageID() {
        return messageID;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("    header:\n");
        // Prints the type both as a name and as two hex digits, so a value with no name can still
        // be told apart.
        buf.append("        type: ").append(VMChannelUtils.getTypeString(type))
                .append("[").append(VMChannelUtils.twoDigitsHexString(type)).append("]").append("\n");
        buf.append("        priority: ").append(getPriority()).append("\n");
        buf.append("        channelID: ").append(getChannelID()).append("\n");
        buf.append("        messageID: ").append(getMessageID()).append("\n");
        return buf.toString();
    }

}
