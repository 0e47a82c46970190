package com.oracle.cvm.channel;

/**
 * Thrown when a channel cannot start or stop listening in its current state.
 */
public class ChannelNotAvailableException extends VMChannelException {

    /**
     * Creates a ChannelNotAvailableException with a message.
     * @param  message what went wrong
     */
    public ChannelNotAvailableException(String message) {
        // As a VMChannelException, it is caught by handlers for that class too.
        super(message);
    }
}
