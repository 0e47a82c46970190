package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMChannel;
import com.oracle.cvm.channel.VMChannelException;
import com.oracle.cvm.channel.VMChannelManager;
import com.oracle.cvm.channel.VMChannelState;
import com.oracle.cvm.channel.VMControlHandler;
import com.oracle.cvm.channel.VMMessageHandler;
import com.sun.util.logging.Level;
import com.sun.util.logging.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for channel manager . It implements the common code for managing
 * the channels .
 * 
 * @see VMChannelManager for more info on API
 * 
 */

public abstract class VMChannelManagerBase implements VMChannelManager
{
    /*
     * Constants
     */

    /**
     * 
     * It defined the object used by implementations to tie down access to the
     * execution of the sendMessage() / invokeHandler() combination.
     * 
     */
    final static Object GOVERNOR = new Object(); // tie down sendMessage()
    /**
     * 
     * number of waits for creating a channel
     * 
     */
    private static final int CREATE_WAIT_TIMES = 4; // during channel creation

    /**
     * 
     * number of waits for deleting a channel
     * 
     */
    private static final int DELETE_WAIT_TIMES = 4; // during channel deletion

    /**
     * 
     * timeout for channel 0
     * 
     */
    private static final int CHANNEL0_DELETE_TIMEOUT = 500;

    static Logger logger = Logger.getLogger(VMChannelManagerBase.class.getName());

    /**
     * 
     * A hash map which holds all the channels
     * 
     */
    private final Hashtable channels = new Hashtable();
    // used for control communication
    /**
     * 
     * Channel 0 which is created during initialization
     * 
     */
    private VMChannelImpl controlChannel = null;
    /**
     * 
     * An object used for wait till channel creation confirmation is received
     * 
     */
    private final Object createLock = new Object();
    /**
     * 
     * this gets set when the channel is created
     * 
     */
    public boolean creationDone = false;
    /**
     * 
     * lock needed for waiting till channel deletion is completed
     * 
     */
    private final Object deleteLock = new Object();
    /**
     * 
     * field which is set when channel deletion is completed
     * 
     */
    public boolean deletionDone = false;

    /**
     * 
     * the maximum time to wait for receiving creation/deletion confirmation
     * from peer
     * 
     */
    private long maxTimeout;

    /*
     * Public Methods
     */
    /**
     * 
     * This method creates and initializes the 0-channel with the default
     * timeout period
     * 
     * @param controlHandler
     *            the handler to handle the control messages
     * @param messageHandler
     *            the handler to handle the normal messages
     * @return The control channel
     * @throws VMChannelException
     */
    public synchronized VMChannel init(VMControlHandler controlHandler,
                                       VMMessageHandler messageHandler)
        throws VMChannelException
    {

        // The default timeout is 100 ms per wait.
        return init(controlHandler, messageHandler, 100);

    }

    /**
     * 
     * This method creates and initializes the 0-channel with the specified
     * timeout period
     * 
     * @param controlHandler
     *            the handler to handle the control messages
     * @param messageHandler
     *            the handler to handle the normal messages
     * @param timeOut
     *            the maximum time period after which timeout occurs
     * @return The control channel
     * @throws VMChannelException
     * 
     */
    synchronized public VMChannel init(VMControlHandler controlHandler,
                                       VMMessageHandler messageHandler,
                                       long timeOut) throws VMChannelException
    {

        if (controlHandler == null)
        {
            throw new NullPointerException(
                "VMChannelManager.init() - controlHandler is null");
        }

        if (messageHandler == null)
        {
            throw new NullPointerException(
                "VMChannelManager.init() - messageHandler is null");
        }

        this.maxTimeout = timeOut;

        // Later calls reuse channel 0 and ignore the new handlers, though the timeout is still
        // replaced.
        if (this.controlChannel == null)
        {

            // Set up the control channel - Channel0
            this.controlChannel =
                (VMChannelImpl)createAndAddToTable(0);

            this.controlChannel.setControlHandler(controlHandler);

            this.controlChannel.startListening(messageHandler);

        }

        return this.controlChannel;
    }

    /**
     * 
     * A convenience method to locate or create a channel for message passing
     * 
     * if a channel by the given ID does not exist, create one for convenience
     * 
     * @param channelID
     *            unique ID for a channel
     * 
     * @return Channel The channel is already there then that is returned,
     *         otherwise new channel ID associated to that ID is returned
     * 
     * @throws VMChannelException
     *             An exception can be thrown wrapped with an original exception
     * 
     */
    synchronized public VMChannel getChannel(int channelID)
        throws VMChannelException
    {

        // Called before init, so channel 0 is not available to carry the create request.
        if (this.controlChannel == null)
        {
            throw new VMChannelException("VMChannelManager was not initialized.");
        }

        if (channelID == 0)
        {
            throw new VMChannelException("Channel-0 cannot be accessed using getChannel()");
        }

        VMChannelImpl ch = null;

        synchronized (VMChannelManagerBase.GOVERNOR)
        {

            // Look for the channel
            ch = (VMChannelImpl)lookupChannel(channelID);
            if (ch != null)
            {

                // An existing channel is returned in whatever state it is in, even CREATING or
                // DELETING.
                return ch;
            }

            // channel does not exist. So
            // create a new channel with given channel id
            ch = (VMChannelImpl)createAndAddToTable(channelID);

            // set the state as creating
            ch.setState(VMChannelState.CREATING);

            // A confirmation left from an earlier request does not count for this one.
            synchronized (this.createLock)
            {
                this.creationDone = false;
            }

            // issue create channel control message (34) on channel zero

            this.controlChannel.issueControlMessage(34,
                                                    channelID);

        } // synchronized (VMChannelManagerBase.GOVERNOR)

        // wait for confirmation

        synchronized (this.createLock)
        {
            // Up to four waits; each lasts maxTimeout plus 0 to 499 ms from the clock, e.g. with
            // the default 100 ms and clock 1234 the wait is 100 + 234 = 334 ms.
            for (int s = 0; (s < VMChannelManagerBase.CREATE_WAIT_TIMES)
                && !this.creationDone; s++)
            {
                try
                {
                    // Waking is by notify or timeout alike; only creationDone ends the loop early.
                    // An interrupt is kept set, so the waits left end at once.
                    this.createLock.wait(this.maxTimeout
                        + System.currentTimeMillis()
                        % VMChannelManagerBase.CHANNEL0_DELETE_TIMEOUT);

                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        synchronized (VMChannelManagerBase.GOVERNOR)
        {
            // creationDone is one flag shared by all channels, so a confirmation for another ID
            // also counts here.
            if (this.creationDone)
            {
                if (ch.getState() == VMChannelState.CREATING)
                {
                    ch.setState(VMChannelState.CREATED);
                }

            }
            else
            {
                // creationDone did not get set
                // Remove the channel from hash table
                if (ch.getState() == VMChannelState.CREATING)
                {
                    // Only a channel still CREATING is rolled back; one already made CREATED by an
                    // incoming create request is kept.
                    removeFromTable(ch);
                    deleteChannelImpl(channelID);
                    throw new VMChannelException("getChannel(" + channelID
                        + ") did not receive confirmation within time out period.");
                }
            }
        }

        // Reset without createLock, so a confirmation that arrives between the check and here is
        // lost.
        this.creationDone = false;
        return ch;
    }

    /**
     * 
     * This method is called from the 0-channel when the create confirmation is
     * received from the peer
     * 
     * @param channelID
     * 
     */
    public void createConfirmReceived(int channelID)
    {
        synchronized (this.createLock)
        {
            this.creationDone = true;

            // Sets the flag no matter which channel ID was confirmed.
            this.createLock.notifyAll();
        }
    }

    /**
     * 
     * This methods delete the given channel .
     * 
     * @param channel
     *            the channel to be deleted
     * 
     * @throws VMChannelException
     * 
     */
    public synchronized void deleteChannel(VMChannel channel)
        throws VMChannelException
    {
        deleteChannel(channel, false /* not in termination */);
    }

    public synchronized void deleteChannel(VMChannel channel,
                                           boolean isInTermination)
        throws VMChannelException
    {

        // Deletion waits at most four times, each time for maxTimeout plus up to 499 ms.
        int timesToWait = VMChannelManagerBase.DELETE_WAIT_TIMES;
        int id = channel.getID();

        if (this.controlChannel == null)
        {
            throw new VMChannelException("VMChannelManager was not initialized.");
        }

        synchronized (VMChannelManagerBase.GOVERNOR)
        {
            // Channel 0 may be deleted only during terminate, and only when it is the last channel
            // in the table.
            if (id == 0 && !isInTermination)
            {
                // keep it safe
                throw new VMChannelException("Unable to delete control channel at this time");
            }

            // Check other channels exists. Channel0 can
            // be removed only if other channels do not exist
            if (id == 0)
            {
                if (this.getChannelsCount() > 1)
                {
                    throw new VMChannelException("Unable to delete controlchannel, because other channels still exists.");
                }
            }

            // stop listening the channel
            if (id != 0)
            {
                // Channel 0 keeps listening so it can still send the delete message 136.
                channel.stopListening(false);

            }

            // set the state as deleting
            ((VMChannelImpl)channel).setState(VMChannelState.DELETING);

            // A confirmation left from an earlier request does not count for this one.
            synchronized (this.deleteLock)
            {
                this.deletionDone = false;
            }

            // issue delete message (136) on the given channel
            this.controlChannel.issueControlMessage(136,
                                                    id);

        } // synchronized (VMChannelManagerBase.GOVERNOR)

        // Wait for the confirmation

        long maxWaitTime = this.maxTimeout;// maxtime
        // Channel 0 at termination gets a single 500 ms wait, since the peer does not confirm its
        // deletion.
        if (id == 0 && isInTermination)
        {
            timesToWait = 1;
            maxWaitTime = VMChannelManagerBase.CHANNEL0_DELETE_TIMEOUT;
        }
        else
        {
            maxWaitTime += System.currentTimeMillis()
                % VMChannelManagerBase.CHANNEL0_DELETE_TIMEOUT;
        }

        synchronized (this.deleteLock)
        {
            for (int s = 0; (s < timesToWait) && !deletionDone; s++)
            {

                try
                {
                    this.deleteLock.wait(maxWaitTime); // wait till max time
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        synchronized (VMChannelManagerBase.GOVERNOR)
        {
            // Channel 0 is removed even without confirmation; other channels stay in the table,
            // state DELETING, when the wait runs out.
            if (!deletionDone && id != 0)
            {
                throw new VMChannelException("deleteChannel(" + id
                    + ") did not receive confirmation within time out period.");
            }
            // remove the channel
            removeFromTable(channel);

            // delete the corresponding channel implementation

            deleteChannelImpl(id);

        } // synchronized (VMChannelManagerBase.GOVERNOR)

        // Reset after use, same shared flag rule as creationDone.
        this.deletionDone = false;
    }

    /**
     * 
     * This methods sets the deletionDone flag to true
     * 
     * @param channelID
     *            the channel id
     * 
     */
    public void deleteConfirmReceived(int channelID)
    {
        synchronized (this.deleteLock)
        {

            this.deletionDone = true;
            this.deleteLock.notifyAll();
        }
    }

    /**
     * 
     * This methods stops receiving messages from other peers of all the
     * available channels and clears them from the memory
     * 
     */
    public synchronized void terminate()
    {

        VMChannel ch = null;

        logger.info("Terminating VMChannels " + this.channels);

        Enumeration e = null;
        Integer channelID = null;

        synchronized (VMChannelManagerBase.GOVERNOR)
        {

            /*
             * Delete all channels except channel-0 and remove them from hash
             * table
             */
            for (e = channels.keys(); e.hasMoreElements();)
            {

                // Each deleteChannel removes its key from the Hashtable while this enumeration
                // runs; a Hashtable key enumeration does not throw for that, but may skip or
                // repeat entries.
                channelID = (Integer)e.nextElement();

                if (channelID.intValue() == 0)
                {
                    continue;
                }

                ch = (VMChannel)channels.get(channelID);

                logger.info("Terminate - deleting " + ch);

                try
                {
                    deleteChannel(ch,
                                  true /* in termination */);
                } catch (VMChannelException e1)
                {
                    logger.log(Level.SEVERE, "Error occured while deleting "
                        + ch + " for termination", e1);
                }
            }

            logger.info("About to delete control channel. Existing channels are "
                + channels);

            logger.info("Terminate - deleting " + this.controlChannel);
            // Finally delete channel 0
            try
            {
                deleteChannel(this.controlChannel,
                              true /* in termination */);
                // Left non-null if deletion fails, so init will not make a new channel 0.
                this.controlChannel = null;
            } catch (VMChannelException e1)
            {
                logger.log(Level.SEVERE,
                           "Error occured while deleting Channel-0 for termination",
                           e1);
            }

        }

    }

    /*
     * Package Methods
     */
    /**
     * 
     * This methods calls the control channel issueControlMessage() to issue
     * control messages
     * 
     * @param typeOfMessage
     *            the type of the message
     * @param channelNum
     *            the channel id when the message needs to be sent
     * 
     */
    public void issueControlMessage(int typeOfMessage, int channelNum)
    {
        // call the issue control message on channel 0

        this.controlChannel.issueControlMessage(typeOfMessage, channelNum);
    }

    /**
     * 
     * This method checks whether the given channel exists in the hash table
     * 
     * @param channelID
     *            channel id
     * @return flag indicating whether the channel exists or not
     * 
     */
    public boolean channelExists(int channelID)
    {
        boolean retValue = false;
        synchronized (this.channels)
        {
            // new Integer boxes the key; Hashtable compares with equals, so a fresh Integer
            // matches.
            retValue = this.channels.get(new Integer(channelID)) != null;
        }
        return retValue;
    }

    /**
     * 
     * Method to create a VMChannel and add it to the hashtable.
     * 
     * @param channelID
     *            channel id
     * @return the channel
     * @throws VMChannelException
     * 
     */
    public VMChannel createAndAddToTable(int channelID)
        throws VMChannelException
    {
        VMChannel ch = null;
        synchronized (this.channels)
        {
            // Lookup and insert under the same table lock, so two callers cannot both create the
            // same ID.
            ch = lookupChannel(channelID);
            if (ch == null)
            {
                // Channel does not exist ,then create one

                ch = new VMChannelImpl(channelID);

                // add this channel to hash table

                this.channels.put(new Integer(ch.getID()), ch);

            }
        }

        return ch;
    }

    /**
     * 
     * Method to remove a given channel from the hash table.
     * 
     * @param channel
     *            the channel to remove
     */
    public void removeFromTable(VMChannel channel)
    {
        // remove the channel
        synchronized (this.channels)
        {
            this.channels.remove(new Integer(channel.getID()));
        }
    }

    /**
     * 
     * Gets the size of the hash table
     * 
     * @return size of the hash table
     */
    public int getChannelsCount()
    {
        int retValue = 0;
        synchronized (this.channels)
        {
            retValue = this.channels.size();
        }
        return retValue;
    }

    /**
     * 
     * This method look ups for the channel in the hash table
     * 
     * @param channelID
     *            channel id
     * @return the channel
     * 
     */
    public VMChannel lookupChannel(int channelID)
    {
        VMChannel retValue = null;
        synchronized (this.channels)
        {
            retValue = (VMChannel)this.channels.get(new Integer(channelID));
        }
        return retValue;
    }

    /*
     * 
     * To be implemented by concrete-implementers
     */
    /**
     * 
     * This method creates a channel implementation for the specified channel
     * 
     * @param channelID
     *            channel id
     * 
     */
    public abstract void createChannelImpl(int channelID);

    /**
     * 
     * This method deletes the implementation of the channel
     * 
     * @param channelID
     *            channel id
     * 
     */
    public abstract void deleteChannelImpl(int channelID);
}
