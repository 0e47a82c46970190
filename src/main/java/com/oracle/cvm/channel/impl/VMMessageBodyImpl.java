package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessageBody;

/**
 * Implementation of VMMessageBody.
 */
public class VMMessageBodyImpl implements VMMessageBody {
    /**
     * The array is stored and returned by reference, so changes made by the caller after
     * construction show up in getData, getLength and toString.
     */
    private final byte[] data;

    /**
     * Creates a VMMessageBody with data as content.
     * @param  data content of the body
     */
    public VMMessageBodyImpl(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the content of the body.
     * @return content of the body
     */
    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * Returns the length of the content of the body.
     * @return length of the content of the body
     */
    @Override
    public int getLength() {
        // A null body counts as empty, so callers get 0 instead of a NullPointerException.
        return (data == null)  ?  0  :  data.length;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("    body:\n");
        buf.append("        length: ").append((data == null)  ?  0  :  data.length).append("\n");
        buf.append("        data: {");
        if (data != null) {
            // Prints each byte as two hex digits separated by commas; a null or empty body prints
            // as "{}".
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(VMChannelUtils.twoDigitsHexString(data[i] & 0xff));
            }
        }
        buf.append("}\n");
        return buf.toString();
    }

}
