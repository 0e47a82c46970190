package com.oracle.cvm.channel;

/**
 * Thrown when a channel, its queue or the channel manager cannot be obtained or used.
 */
public class VMChannelException extends Exception {

    /**
     * Creates a VMChannelException with a message.
     * @param  message what went wrong
     */
    public VMChannelException(String message) {
        super(message);
    }

    /**
     * Creates a VMChannelException for the exception that caused it.
     * @param  cause the original exception
     */
    public VMChannelException(Exception cause) {
        // getMessage then gives the cause's toString(), or null when the cause is null.
        super(cause);
    }
}
