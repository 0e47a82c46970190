/*
 * Checks the text layout of VMMessageImpl.toString for a normal message and for a control message
 * with no data.
 */
package com.oracle.cvm.channel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VMMessageImplTest {

    @Test
    public void showsAMessageAsText() {
        // The four-argument form leaves the type at 0 and shows it as Plain; bytes print as
        // two-digit unsigned hex, so -128 and -1 appear as 0x80 and 0xff.
        assertEquals("VMMessage [\n"
                + "    header:\n"
                + "        type: Plain[0x00]\n"
                + "        priority: 1\n"
                + "        channelID: 2\n"
                + "        messageID: 3\n"
                + "    body:\n"
                + "        length: 3\n"
                + "        data: {0x01, 0x80, 0xff}\n"
                + "]", new VMMessageImpl(1, 2, 3, new byte[] {0x01, (byte) 0x80, (byte) 0xff}).toString());

        // With the type given first, type 136 is labelled Delete-Channel, and null data prints
        // length 0 and empty braces.
        String control = new VMMessageImpl(136, 1, 5, 7, null).toString();
        assertTrue(control, control.contains("type: Delete-Channel[0x88]\n"));
        assertTrue(control, control.contains("length: 0\n        data: {}\n"));
    }
}
