/*
 * Covers two parts of VM: launching the VM with its output redirected to a file, and the private
 * proxy lookup through the default ProxySelector.
 */
package com.oracle.cvm.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VMTest {

    @Test
    public void startsTheVMWithItsOutputInAFile() throws Exception {
        File log = File.createTempFile("cvm", ".log");
        // Redirection is set before launching, so both launch lines land in the file.
        VM.redirectStdOutErr(log.getPath());
        VM.runOnDebugPort(8000, "Main", "arg");
        VM.runOnDebugPort(0, "Main");

        List<String> lines = Files.readAllLines(log.toPath());
        // Rereads the file up to 50 times, 100 ms apart (about 5 s), until two lines appear, since
        // the lines may not be written yet when runOnDebugPort returns.
        for (int i = 0; i < 50 && lines.size() < 2; i++) {
            Thread.sleep(100);
            lines = Files.readAllLines(log.toPath());
        }
        // Port 8000 adds -Xdebug and a suspended jdwp socket agent on that address, followed by
        // the class and arguments; port 0 gives just "cvm Main".
        assertTrue(lines.toString(), lines.contains("launchCVM: cvm -Xdebug "
                + "-agentlib:jdwp=server=y,suspend=y,transport=dt_socket,address=8000 Main arg"));
        assertTrue(lines.toString(), lines.contains("launchCVM: cvm Main"));
    }

    @Test
    public void givesTheProxyForAURL() throws Exception {
        // The method is private, so it is reached by reflection.
        Method getProxyForURL = VM.class.getDeclaredMethod("getProxyForURL", String.class);
        getProxyForURL.setAccessible(true);
        final List<Proxy> proxies = new ArrayList<Proxy>();
        // The selector returns the shared list, so the assertions below change the selection by
        // editing that list.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return proxies;
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        proxies.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)));
        // An HTTP proxy is given as host:port, here "proxy.test:3128".
        assertEquals("proxy.test:3128", getProxyForURL.invoke(null, "http://www.test/"));
        // A URL with a space cannot be parsed, and the result is null.
        assertNull(getProxyForURL.invoke(null, "http://bad url/"));
        proxies.set(0, Proxy.NO_PROXY);
        // A direct connection (NO_PROXY) also gives null.
        assertNull(getProxyForURL.invoke(null, "http://www.test/"));
    }
}
