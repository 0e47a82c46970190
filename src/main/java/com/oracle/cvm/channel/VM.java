package com.oracle.cvm.channel;

import java.util.ArrayList;

/**
* JNI wrapper for launching an instance of CVM on this device.
*/

public class VM extends java.lang.Thread {

   static {
       //Load the CVM and VMChannel libraries. Dalvik VM needs vmchannel_dalvik as well
       System.loadLibrary("cvm");
       // The vmchannel libraries load only after cvm, so a failure in any of them surfaces as an
       // error when this class is first initialized.
       System.loadLibrary("vmchannel");
       System.loadLibrary("vmchannel_dalvik");
   }

   /**
    * a convenience method to launch CVM in a background thread.
    * If debugPort is positive, the JDWP agent is enabled and waits
    * for a debugger on that port.
    *
    * @param debugPort  port for the debugger, or 0 to run without debugging
    * @param programArgs arguments to be passed to CVM
    */
    public static void runOnDebugPort( Integer debugPort, 
                                     String... programArgs) {
        // The first element is the program name, the way a native main expects its argument
        // vector.
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("cvm");

        // Auto-unboxing: a null debugPort throws NullPointerException here; zero or a negative
        // value skips the debugger options.
        if (debugPort > 0) {
            argList.add("-Xdebug");
            // With suspend=y the new VM halts before running any code until a debugger attaches to
            // this port.
            argList.add("-agentlib:jdwp=server=y,suspend=y,transport=dt_socket,address="+debugPort);
        }

        for (String s : programArgs) {
            argList.add(s);
        }
        String[] args = new String[argList.size()];
        argList.toArray(args);

        // Returns at once; CVM runs on its own thread and its exit status is not reported back.
        startJavaInBackground( args);
    }

   /**
    * to get this package in a Thread of the Android Java
    */
    private static void startJavaInBackground( String[] cvmArgs) {
        (new VM( cvmArgs)).start();
    }

   /**
    * package enforces creation and start through startJavaInBackground()
    */
    private VM( String[] cvmArgs) {
         // The array is kept as given, so changes the caller makes before run() starts are seen by
         // CVM.
         args = cvmArgs;
    }

    private String libPath;
    private String[] args;

    public void run() {
        // The int returned by the native launcher is discarded; the thread simply ends when CVM
        // returns.
        launchCVM( args);
    }

    private static native int launchCVM( String[] args);

    public static native void redirectStdOutErr( String fn);

    /**
    * Returns "host:port" of the proxy selected for the given URL,
    * or null if no proxy is used or it cannot be determined.
    */
    private static String getProxyForURL(String strUrl) {
        java.net.Proxy proxy;

        try {
            // Only the first proxy in the selector's list is considered; any exception here,
            // including a null default selector, ends in the catch and a null result.
            proxy = java.net.ProxySelector.getDefault().
                              select(new java.net.URI(strUrl)).get(0);

            if (proxy.equals(java.net.Proxy.NO_PROXY))  {
                System.out.println("VM.getProxyForURL(): No proxy found");
                return null;
            }

            // A proxy whose address is not an InetSocketAddress makes this cast throw, which is
            // also reported as null.
            java.net.InetSocketAddress address = java.net.InetSocketAddress.class.cast(proxy.address());
            String host = address.getHostName();
            int  port = address.getPort();

            if (host == null) {
                System.out.println("VM.getProxyForURL(): No proxy found");
                return null;
            }

            System.out.println("VM.getProxyForURL(): host="+host+" port="+port);
            return host + ":" + port;

        } catch (Exception e) {
            System.out.println("VM.getProxyForURL(): exception(ignored): "+
                               e.toString());
        }
        return null;
    }
}
