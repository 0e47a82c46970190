package com.oracle.cvm.channel;

/**
 * The body of a VMMessage.
 */
public interface VMMessageBody {

    /**
     * Returns the content of the body.
     * @return content of the body
     */
    byte[] getData();

    /**
     * Returns the length of the content of the body.
     * @return length of the content of the body
     */
    int getLength();
}
