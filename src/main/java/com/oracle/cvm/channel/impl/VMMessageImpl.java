package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.VMMessageBody;
import com.oracle.cvm.channel.VMMessageHeader;

/**
 * Implementation of the interface VMMessage.
 */
public class VMMessageImpl implements VMMessage {

    /**
     * Fields use the concrete classes because toString appends their own formatted text.
     */
    private final VMMessageHeaderImpl header;
    private final VMMessageBodyImpl body;

    /**
     * Creates a VMMessageImpl with the following invariants: type, priority, channelID, messageID,
     * and data.
     * @param  type specifies if the message is a normal message or a control message; the value 0
     *               denotes a normal message.
     * @param  priority the priority of the message
     * @param  channelID the channelID for which the message is sent
     * @param  messageID the messageID specifies the id of the message.
     * @param  data byte array with the content of the message body
     */
    public VMMessageImpl(int type, int priority, int channelID, int messageID, byte[] data) {
        this.header = new VMMessageHeaderImpl(type, priority, channelID, messageID);
        this.body = new VMMessageBodyImpl(data);
    }

    /**
     * Creates a VMMessageImpl representing a normal message with the following invariants:
     * priority, channelID, messageID, and data.
     * @param  priority the priority of the message
     * @param  channelID the channelID for which the message is sent
     * @param  messageID the messageID specifies the id of the message.
     * @param  data byte array with the content of the message body
     */
    public VMMessageImpl(int priority, int channelID, int messageID, byte[] data) {
        // Passes type 0, so every message built through this constructor is a normal message.
        this(0, priority, channelID, messageID, data);
    }


    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("VMMessage [\n");
        // The header and body strings start with indentation and end in newlines, so appending
        // them in this order gives the nested block inside the brackets.
        buf.append(this.header);
        buf.append(this.body);
        buf.append("]");
        return buf.toString();
    }

    @Override
    public VMMessageBody getBody() {
        return body;
    }

    @Override
    public VMMessageHeader getHeader() {
        return header;
    }
    
    @Override
    public boolean isControlMessage() {
        // Any nonzero type counts as a control message, not just one particular value.
        return header.getType() != 0;
    }
    
    /**
     * test method.
     * @param args args 
     */
    public static void main(String[] args) {
        // Builds a normal message with priority, channel and message ID all 10 and a two-byte
        // body, then prints it.
        VMMessage msg = new VMMessageImpl(10, 10, 10, new byte[] {0x01, 0x02}); 
        System.out.println(msg);
    }

}
