package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMChannelException;

import java.lang.reflect.Constructor;

/**
 * VMMessageQueueFactory creates VMMessageQueue.
 */
public class VMMessageQueueFactory {
    /**
     * Creates a VMMessageQueue.
     * @param channelID channel id for which the message queue is created.
     * @return message queue
     * @throws VMChannelException thrown if a message queue cannot be created
     */
    public static synchronized VMMessageQueue getQueue(int channelID) throws VMChannelException {
        // If set, this property names the queue class to load directly, and the platform lookup
        // below is skipped.
        String name = System.getProperty("oracle.cvm.channel.messagequeue.impl");

        Constructor creator = null;
        Class creatorClass = null;

        if (name == null) {
            String osName = System.getProperty("os.name");
            String vmName = System.getProperty("java.vm.name");

            if (osName == null) {
                throw new VMChannelException("os.name property is not available");
            }

            if (vmName == null) {
                throw new VMChannelException("java.vm.name property is not available");
            }

            // Spaces and dots become underscores so the names can be used as a package name; for
            // example, "Mac OS X" becomes "Mac_OS_X".
            String osNameInPackage = osName.replace(' ', '_').replace('.', '_');
            String vmNameInPackage = vmName.replace(' ', '_').replace('.', '_');

            name = "com.oracle.cvm.channel." + osNameInPackage + "_" + vmNameInPackage
                    + ".VMMessageQueueImpl";
        }
        try {
            creatorClass = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Only the class name is passed on, so the caller can see which implementation was
            // missing.
            throw new VMChannelException(name);
        }

        try {
            // The class must have a public constructor that takes a single int; without it,
            // creation fails here.
            creator = creatorClass.getConstructor(new Class[] {Integer.TYPE});
        } catch (Exception e) {
            throw new VMChannelException(e);
        }

        try {
            // The channel ID is boxed for newInstance and unboxed again to match the int
            // parameter.
            // A class that is not a VMMessageQueue causes a ClassCastException here, which the
            // catch below wraps as a VMChannelException.
            return (VMMessageQueue)creator.newInstance(new Object[] {channelID});
        } catch (Exception e) {

            throw new VMChannelException(e);
        }
    }
}
