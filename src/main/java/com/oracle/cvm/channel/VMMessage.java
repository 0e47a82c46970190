package com.oracle.cvm.channel;

/**
 * A message exchanged between two VMs over a VMChannel: a header and a body.
 */
public interface VMMessage {

    /**
     * Returns the header of the message.
     * @return header of the message
     */
    VMMessageHeader getHeader();

    /**
     * Returns the body of the message.
     * @return body of the message
     */
    VMMessageBody getBody();

    /**
     * Tells whether this is a control message rather than a normal message.
     * @return true for a control message
     */
    boolean isControlMessage();
}
