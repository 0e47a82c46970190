package com.oracle.cvm.channel;

import com.sun.util.logging.Logger;

/**
 * This class is responsible for creating the instance of
 * VMChannelManager based on underlying OS and VM
 *
 */

public class VMChannelManagerFactory {

	private static Logger logger;

	static VMChannelManager channelManager;

	/**
	      * Returns the channel manager based on underlying OS
	      *
	      * If user wants to provide his own implementation then it should be obtained using
	      * <b>oracle.cvm.channel.manager.impl</b> system property. In this case this class
	      * will be instantiated directly and is done by user or through a JVM arguments.
	      *
	      * If the system property is not provided then it will create with the following format
	      * com.oracle.cvm.channel.<OS>_<VM_Type>.VMChannelManagerImpl
	      *
	      * @return VMChannelManager instance
	      * @throws VMChannelException
	      */

	synchronized public static VMChannelManager getChannelManager()
			throws VMChannelException {

		// Once built, the same manager is returned for the rest of the process; the property is
		// read only on the first successful call.
		if (channelManager != null) {
			return channelManager;
		}

		String vmChannelMgrImpl = System
				.getProperty("oracle.cvm.channel.manager.impl");

		String OS, java_vm_name, pkgName;

		if (vmChannelMgrImpl == null) {

			OS = System.getProperty("os.name");
			java_vm_name = System.getProperty("java.vm.name");

			if (OS == null) {
				throw new VMChannelException(
						"os.name property is not available");
			}

			if (java_vm_name == null) {
				throw new VMChannelException(
						"java.vm.name property is not available");
			}

			// Replace spaces and dots present in OS and VM name with under-scores

			OS = OS.replace(' ', '_').replace('.', '_');
			// Dots and spaces would break the package name, so e.g. os.name "Linux" with
			// java.vm.name "Dalvik" yields
			// com.oracle.cvm.channel.Linux_Dalvik.VMChannelManagerImpl.
			java_vm_name = java_vm_name.replace(' ', '_').replace('.', '_');

			pkgName = "com.oracle.cvm.channel";

			// Construct string in this format
			// <pkgName>.<OS>_<VM_TYPE>.VMChannelManagerImpl

			vmChannelMgrImpl = pkgName + "." + OS + "_" + java_vm_name
					+ ".VMChannelManagerImpl";

		}

		Class cls = null;

		try {
			// Only the message of ClassNotFoundException is kept; the cause is dropped here,
			// unlike the instantiation failure below.
			cls = Class.forName(vmChannelMgrImpl);
		} catch (ClassNotFoundException e) {
			throw new VMChannelException(e.getMessage());
		}

		try {
			// Needs a public no-argument constructor; a class that is not a VMChannelManager fails
			// the cast and is wrapped as well.
			channelManager = (VMChannelManager) cls.newInstance();

		} catch (Exception e) {
			throw new VMChannelException(e);
		}
		return channelManager;
	}
}
