package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.ChannelNotAvailableException;
import com.oracle.cvm.channel.NoListenerException;
import com.oracle.cvm.channel.VMChannel;
import com.oracle.cvm.channel.VMChannelException;
import com.oracle.cvm.channel.VMChannelManagerFactory;
import com.oracle.cvm.channel.VMChannelState;
import com.oracle.cvm.channel.VMControlHandler;
import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.VMMessageHandler;
import com.sun.util.logging.Logger;

/**
 * Implements a VirtualMachine-to-VirtualMachine communication channel.
 * <P>
 * The VMchannel is used for sending messages from one VM TO another VM.
 * </p>
 * see {@link VMMessage} class for more info on messages.
 * </p>
 * A VM can send and receive messages on this channel. Properties of
 * VMChannel,such as ID, etc,. are retrieved by the corresponding getters on
 * this interface.
 * </p>
 * The {@link #startListening} method initiates an asynchronous mechanism to
 * receive messages. The {@link #stopListening} method stops asynchronous message
 * reception.
 * </p>
 * A message can be sent by calling {@link #sendMessage} method on VMChannel.
 * </p>
 */

public class VMChannelImpl implements VMChannel, Runnable
{

    /*
     * Constant(s)
     */
    private static Logger logger;

    /**
     * 
     * An abstract implementation of VMChannelManager
     * 
     */
    private static VMChannelManagerBase channelManager;

    private static String vmName;

    /**
     * 
     * The default priority of the channel
     * 
     */
    public final static int DEFAULT_PRIORITY = 0;

    /*
     * final private variable(s)
     */

    /**
     * 
     * Each channel has an ID associated
     * 
     */
    final protected int channelID;

    /**
     * 
     * Each message on channel has a ID
     * 
     */
    protected int messageID = 1;

    /*
     * Protected Variables
     */

    /**
     * 
     * Each channel instance has a message queue
     * 
     * Note: This is an implementation specific class. The implementation of
     * this underlying queue has to be provided by the specific
     * implementation.(this variable could be an object created from
     * underlying class.)This enables the VMChannel implementation to
     * remain same across all.
     */
    protected VMMessageQueue queue = null;

    /**
     * 
     * State of the channel
     * 
     */
    private VMChannelState state = null;

    /**
     * 
     * The Message Handler object
     * 
     */
    protected volatile VMMessageHandler messageHandler = null;

    /**
     * 
     * The control handler object
     * 
     */
    protected VMControlHandler controlHandler = null;

    /**
     * 
     * This flag indicates whether channel is waiting for messages or not
     * 
     */
    private volatile boolean waitingForMessage = false;

    /**
     * 
     * Flag to indicate whether channel is receiving messages or not
     * 
     */
    private volatile boolean listening = false;

    /**
     * 
     * When this channel is being deleted, this field indicates that channel
     * closure is to be deferred to process pending messages
     * 
     */
    private volatile boolean deferredMode = false;

    /**
     * 
     * The thread which reads the messages from the queue ( runs this object's run() )
     * 
     */
    private Thread thisThread = null;

    /**
     * 
     * Whether channel can send messages or not ( could be set to YesNo static
     * enums )
     * 
     */
    private YesNo ableToSend = new YesNo(false);

    /**
     * 
     * The lock used by mutator(s) and accessor(s) of messageHandler to manage
     * concurrency.
     * 
     */
    private final Object handlerLock = new Object();

    /*
     * Static Initialize
     */
    static
    {
        try
        {
            // A failure to obtain the manager fails the initialization of this class, with its
            // cause.
            channelManager =
                (VMChannelManagerBase)VMChannelManagerFactory.getChannelManager();
        } catch (VMChannelException e)
        {
            throw new ExceptionInInitializerError(e);
        }

        vmName = System.getProperty("java.vm.name");
    }

    /*
     * Public Methods
     */

    /**
     * 
     * Constructor for creation of the channel. It also creates a queue
     * associated with that channel. The queue is used to maintain the received
     * messages.
     * 
     * @param channelID
     *            channel ID for the channel. Channel 0 is the control channel.
     * @throws VMChannelException
     *             in case of any failure while acquiring the implementation of
     *             the queue
     * 
     */
    public VMChannelImpl(int channelID) throws VMChannelException
    {
        this.channelID = channelID;

        // channel 0 is the control channel and is created right away
        state =
            channelID == 0 ? VMChannelState.CREATED
                : VMChannelState.INITIALIZED;

        // Only channel 0 may send from the start; other channels wait until the peer confirms
        // start listening.
        this.ableToSend.setTo(channelID == 0);

        this.queue = VMMessageQueueFactory.getQueue(channelID);

        // The queue is obtained before the native channel is created, so a queue failure leaves no
        // native channel behind.
        channelManager.createChannelImpl(this.channelID);
    }

    /*
     * 
     * Methods implemented as per VMChannel interface
     */

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#getID()
     */
    public int getID()
    {
        return channelID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#isAbleToSendMessage()
     */
    public boolean isAbleToSendMessage()
    {
        return this.ableToSend.isYes();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#sendMessage(byte[])
     */
    public void sendMessage(byte[] messageData) throws NoListenerException
    {
        // An empty array is rejected with the same exception as null.
        if (messageData == null || messageData.length <= 0)
        {
            throw new NullPointerException("Message Data is null/empty");
        }

        // type 0: plain message
        sendMessage(newMessage(0, messageData));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#sendMessage(com.oracle.cvm.channel.VMMessage)
     */
    public void sendMessage(VMMessage message) throws NoListenerException
    {
        // Sending before the peer is listening, or after either side stopped, throws instead of
        // queueing.
        if (this.ableToSend.isNo())
        {

            throw new NoListenerException(this + " is not able-to-send");
        }

        this.queue.sendMessage(message);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#newMessage(int, byte[], int,
     * int)
     */
    public VMMessage newMessage(int type, byte data[], int offset, int length)
    {

        if (data == null || data.length <= 0)
        {
            throw new NullPointerException("Message Data is null/empty");
        }

        // Only a true slice is copied; for a whole array the caller's array is used as is, so
        // later changes to it affect the message. Offset or length out of range throws from
        // arraycopy.
        if (offset != 0 || length != data.length)
        {
            byte[] tmp = data;
            data = new byte[length];
            System.arraycopy(tmp, offset, data, 0, length);
        }
        return new VMMessageImpl(type, channelID, getNextMessageID(), data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#newMessage(int, byte[])
     */
    public VMMessage newMessage(int type, byte data[])
    {

        if (data == null || data.length <= 0)
        {

            throw new NullPointerException("Message Data is null/empty");
        }

        return newMessage(type, data, 0, data.length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#readMessage()
     */
    public VMMessage readMessage()
    {

        return this.queue.readMessage(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#peekMessage()
     */
    public VMMessage peekMessage()
    {

        return this.queue.readMessage(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#size()
     */
    public int size()
    {
        return this.queue.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#getState()
     */
    public VMChannelState getState()
    {
        return state;
    }

    /**
     * 
     * Set the state of this channel to given state.
     * 
     * @param state
     *            the state value to be set
     * 
     */
    public void setState(VMChannelState state)
    {
        this.state = state;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#clear()
     */
    public void clear()
    {
        this.queue.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.oracle.cvm.channel.VMChannel#toString()
     */
    public String toString()
    {
        // Trailing " - " is there because callers append the rest of the message right after this
        // text.
        return ("[" + vmName + " Channel-" + channelID + ", State=" + state + ", ableToSend="
                + ableToSend + "] - ");
    }

    /*
     * Protected Methods
     */
    /**
     * 
     * This method gets the next message ID.
     * 
     * @return the next message ID
     * 
     */
    protected synchronized final int getNextMessageID()
    {

        // Synchronized so concurrent senders never get the same ID; the int wraps to negative
        // after Integer.MAX_VALUE.
        return this.messageID++;
    }

    /**
     * 
     * This methods gets the channel ready for receiving the messages
     * 
     * @param messageHandler
     *            another peer can send messages to this
     * 
     * @throws ChannelNotAvailableException
     * 
     */
    synchronized public void startListening(VMMessageHandler messageHandler)
        throws ChannelNotAvailableException
    {
        // A second call is ignored and keeps the first handler.
        if (this.listening)
        {
            return;
        }

        if (messageHandler == null)
        {
            throw new NullPointerException("MessageHandler is null");
        }

        // Channels made by getChannel stay CREATING until the peer confirms, so listening before
        // that is refused.
        if (this.state != VMChannelState.CREATED)
        {
            throw new ChannelNotAvailableException(this
                + "is about to be closed (or) not ready to listen");
        }

        // Taken under handlerLock so the reader thread never swaps handlers while one is running.
        synchronized (this.handlerLock)
        {
            this.messageHandler = messageHandler;
        }

        this.ableToSend.setTo(true);
        this.listening = true;
        this.deferredMode = false;

        // A new reader thread per start; the thread clears thisThread itself when run ends.
        this.thisThread = new Thread(this);
        this.thisThread.start();

        // Channel 0 tells no one it listens; any other channel announces it over the control
        // channel with type 68.
        if (getID() != 0)
        {
            // 68: start listening
            channelManager.issueControlMessage(68,
                                               this.channelID);
        }
    }

    /**
     * 
     * This method stops the channel from receiving messages from another peer
     * 
     * @param deferDelete
     *            if set to true,process all the pending messages and then stop.
     *            otherwise stop now.
     * 
     * @throws ChannelNotAvailableException
     *             the channel is not ready for stop listening
     * 
     */
    synchronized public void stopListening(boolean deferDelete)
        throws ChannelNotAvailableException
    {
        if (this.state == VMChannelState.DELETING
            || this.state == VMChannelState.CLOSED)
        {
            throw new ChannelNotAvailableException(this
                + "is being deleted or closed already.");
        }

        // Sending stops at once, even in deferred mode where queued messages are still delivered.
        this.ableToSend.setTo(false);

        if (deferDelete)
        {
            this.deferredMode = true;

        }
        else
        {
            this.listening = false;
            this.deferredMode = false;
        }

        // Type 102 makes the peer clear its own ableToSend for this channel.
        if (this.channelID != 0)
        {
            // 102: stop listening
            channelManager.issueControlMessage(102,
                                               this.channelID);
        }

        // The reader may set waitingForMessage just after this check; it then stays blocked until
        // the next message arrives.
        if (this.waitingForMessage)
        {
            // Interrupt the thread which is waiting for message.

            this.thisThread.interrupt();
            this.waitingForMessage = false; // enough if run sees it
			// false whenever it checks;; it
			// could see it as true and come
			// back to readMessage or if
			// already past it. it doesn't
			// matter
        }
    }

    /*
     * Set the control handler for the channel
     */
    public void setControlHandler(VMControlHandler controlHandler)
    {
        this.controlHandler = controlHandler;
    }

    /**
     * 
     * This method constructs the VMMessageImpl for control channel
     * 
     * @param messageType
     *            this is passed to indicate that what type of control message
     *            is being issued
     * 
     * @param channelIDofMessage
     *            this is channel ID where message to be sent
     * 
     * @return message constructed with message information and data
     * 
     */
    public VMMessage newControlMessage(int messageType, int channelIDofMessage)
    {
        // control messages go with priority 1
        return (new VMMessageImpl(messageType,
                                  1,
                                  channelIDofMessage,
                                  getNextMessageID(),
                                  null));
    }

    /**
     * 
     * This methods sends a control message
     * 
     * @param messageType
     *            this is passed to indicate that what type of control message
     *            is being issued
     * 
     * @param channelIDofMessage
     *            this is the channel ID to which the message needs to be sent
     * 
     */
    public void issueControlMessage(int messageType, int channelIDofMessage)
    {
        // Any send failure, e.g. the control channel not able to send, is dropped and the caller
        // is not told.
        try
        {
            sendMessage(newControlMessage(messageType, channelIDofMessage));
        } catch (VMChannelException e)//ignore the exception
        {

        }
    }

    /*
     * Methods implemented as per Runnable interface
     */
    public void run()
    {
        VMMessage message = null;

        // A clear from stopListening is seen at the next check; a reader blocked in readMessage is
        // interrupted by it.
        while (this.listening)
        {
            this.waitingForMessage = true;

            // In deferred mode the loop ends only once the queue is empty, so every pending
            // message is handled first.
            if (this.deferredMode && this.size() <= 0)
            {
                // Termination is available; zap out now.

                this.listening = false;
                this.waitingForMessage = false;
                break;
            }

            // Assumes readMessage never returns null here; a null result ends the thread with
            // NullPointerException.
            message = this.readMessage();
            this.waitingForMessage = false;

            if (message.isControlMessage())
            {

                // Only channel 0 acts on control messages; on any other channel they are dropped.
                if (this.getID() == 0)
                {

                    processControlMessage(message);
                }
                continue;
            }

            // Checked after the read so a message that arrives after a non-deferred stop is not
            // handed to the handler.
            if (!listening)
            {
                // In case the message read in above was just for interruption
                break;
            }

            synchronized (this.handlerLock)
            {
                if (this.messageHandler != null)
                {

                    this.messageHandler.handle(message); // handle the
															// message
                }
            }
        } // while (listening)

        // clear this channel to release objects associated with it.
        clear();
        this.thisThread = null;
    }

    /**
     * 
     * Process the received control message
     * 
     * @param message
     * 
     */
    private void processControlMessage(VMMessage message)
    {

        // Unknown types fall through the switch and are ignored.
        switch (message.getHeader().getType())
        {

        case 34: // create channel

            processCreateChannelMessage(message);

            break;
        case 51: // create channel confirmation

            processCreateChannelConfMessage(message);

            break;
        case 68: // start listening

            processStartListeningMessage(message);

            break;
        case 85: // start listening confirmation

            processStartListeningConfMessage(message);
            break;
        case 102: // stop listening

            processStopListeningMessage(message);

            break;
        case 119: // stop listening confirmation

            processStopListeningConfMessage(message);
            break;
        case 136: // delete channel

            processDeleteChannelMessage(message);

            break;
        case 153: // delete channel confirmation

            processDeleteChannelConfMessage(message);
            break;

        }

    }// end of processControlMessage()

    /**
     * 
     * Process the message which will create a channel on demand
     * 
     * @param message
     * 
     */
    private void processCreateChannelMessage(VMMessage message)
    {

        VMChannel ch = null;
        int channelID = message.getHeader().getChannelID();
        boolean callHandler = false;

        // Lookup, creation and state change happen under GOVERNOR so they cannot race with
        // getChannel on this side.
        synchronized (VMChannelManagerBase.GOVERNOR)
        {
            // create a channel of given id

            ch = channelManager.lookupChannel(channelID);

            if (ch == null)
            {
                // create a channel with given id
                try
                {

                    ch = channelManager.createAndAddToTable(channelID);
                    callHandler = true;
                } catch (VMChannelException e)
                {
                    // Exception while creating channel: it is not confirmed

                    return;
                }

            }

            // set the channel state to created state

            if (ch.getState() == VMChannelState.INITIALIZED
                || ch.getState() == VMChannelState.CREATING)
            {
                ((VMChannelImpl)ch).setState(VMChannelState.CREATED);
            }

            // Marks creation done on this side too, which also releases a getChannel waiting for
            // the same ID when both sides create it at once.
            channelManager.createConfirmReceived(channelID);

        }

        // send the confirmation back
        channelManager.issueControlMessage(51,
                                           channelID);

        // call the handler provided by the user based on the flag

        if (callHandler && this.controlHandler != null)
        {
            // The handler runs outside GOVERNOR, so it may call back into the manager; it is only
            // called for channels this message created.
            this.controlHandler.channelCreated(ch);
        }

    }// end of processCreateChannelMessage

    /**
     * 
     * This method processes the confirmation message on creation of the channel
     * 
     * @param message
     * 
     */
    private void processCreateChannelConfMessage(VMMessage message)
    {

        try
        {
            channelManager.createConfirmReceived(message.getHeader()
                .getChannelID());
        } catch (Exception e)
        {

        }

    }

    /**
     * 
     * This method process the message in which others are requesting to set the
     * the channel in listening mode
     * 
     * @param message
     * 
     */
    private void processStartListeningMessage(VMMessage message)
    {

        VMChannel ch = null;

        try
        {
            ch = channelManager.lookupChannel(message.getHeader().getChannelID());

            if (ch == null)
            {
                return;
            }

            // a channel being deleted or closed cannot start listening
            if (ch.getState() == VMChannelState.DELETING
                || ch.getState() == VMChannelState.CLOSED)
            {
                // Thrown only to reach the catch below: no confirmation is sent and the peer stays
                // unable to send.
                throw new VMChannelException(this
                    + "received CONTROL_MESSAGE_START_LISTENING for inconsistent state channel " + ch);
            }

            ((VMChannelImpl)ch).ableToSend.setTo(true);

            // send the confirmation back
            channelManager.issueControlMessage(85,
                                               ch.getID());

        } catch (Exception e)
        {
            // Exception while processing start listening

        }

    }

    /**
     * 
     * This method processes the confirmation for start listening message
     * 
     * @param message
     * 
     */
    private void processStartListeningConfMessage(VMMessage message)
    {

    }

    /**
     * 
     * This method will process the stop listening message
     * 
     * @param message
     * 
     */
    private void processStopListeningMessage(VMMessage message)
    {

        VMChannel ch = null;

        ch = channelManager.lookupChannel(message.getHeader().getChannelID());

        if (ch == null)
        {
            return;
        }

        // set the channel to not ableToSend state
        ((VMChannelImpl)ch).ableToSend.setTo(false);

        // send the confirmation back
        channelManager.issueControlMessage(119,
                                           ch.getID());

    }

    /**
     * 
     * This method processes the confirmation for stop listening message
     * 
     * @param message
     * 
     */
    private void processStopListeningConfMessage(VMMessage message)
    {

        VMChannelImpl ch = null;

        ch = (VMChannelImpl)channelManager.lookupChannel(message.getHeader()
            .getChannelID());

        if (ch == null)
        {
            return;
        }

        // A channel in deferred mode keeps its queue so the reader can drain it.
        if (!ch.deferredMode)
        {
            ch.clear();
        }
    }

    /**
     * 
     * This method processes the delete channel message
     * 
     * @param message
     * 
     */
    private void processDeleteChannelMessage(VMMessage message)
    {

        VMChannel ch = null;
        boolean callHandler = false;
        int channelID = message.getHeader().getChannelID();

        synchronized (VMChannelManagerBase.GOVERNOR)
        {

            ch = channelManager.lookupChannel(channelID);

            if (ch == null)
            {
                // The channel is not available to delete
                callHandler = false;
            }
            else
            {
                try
                {

                    // Stops without deferring, so pending messages on the deleted channel are not
                    // delivered.
                    ch.stopListening(false);
                    channelManager.removeFromTable(ch);

                    // the channel has been successfully removed
                    callHandler = true;

                    ((VMChannelImpl)ch).setState(VMChannelState.CLOSED);
                } catch (Exception e)
                {
                    // Exception occured while deleting channel

                }
            }

            // Called even when the channel was not found, so a waiting deleteChannel on this side
            // is released.
            channelManager.deleteConfirmReceived(channelID);

        }

        // send the confirmation back if channelId is not 0
        if (channelID != 0)
        {

            // Channel 0 is not confirmed, since deleting it is the last control message exchanged.
            channelManager.issueControlMessage(153,
                                               channelID);
        }

        // call the user defined handler if channel is deleted
        if (callHandler && this.controlHandler != null)
        {

            this.controlHandler.channelDeleted(ch);
        }
    }// end of processDeleteChannelMessage

    /**
     * 
     * This method will process the delete channel confirmations message
     * 
     * @param message
     * 
     */
    private void processDeleteChannelConfMessage(VMMessage message)
    {

        channelManager.deleteConfirmReceived(message.getHeader().getChannelID());

    }
}
