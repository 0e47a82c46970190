package com.oracle.cvm.channel;

/**
 * Thrown when a message is sent on a channel that is not able to send, because the channel does
 * not listen (yet, or any more).
 */
public class NoListenerException extends VMChannelException {

    /**
     * Creates a NoListenerException with a message.
     * @param  message what went wrong
     */
    public NoListenerException(String message) {
        // Thrown both before startListening and after stopListening.
        super(message);
    }
}
