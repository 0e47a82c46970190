package com.oracle.cvm.channel.impl;

/**
 * Helpers used to format message headers for display.
 */
public class VMChannelUtils
{

    /**
     * 
     * This method converts input represented as Integers to two-digit Integers
     * 
     * @param input
     *            The Integer which needs to be converted to two digit integer
     *            ( For instance 5 as 0x05)
     * 
     */
    public static String twoDigitsHexString(int input)
    {

        StringBuffer sb = new StringBuffer();

        // Values 0 to 15 get a padding zero, e.g. 5 gives "0x05" and 17 gives "0x11"; negative
        // input gives the full eight-digit hex after "0x0".
        if (input > 15)
        {
            sb.append("0x");
        }
        else
        {
            sb.append("0x0");
        }

        sb.append(Integer.toHexString(input));

        return sb.toString();
    }

    /**
     * 
     * A utility method to convert the integer type of a message to its
     * corresponding string value
     * 
     * @param type
     *            the type which is to be converted to string
     * @return (String) type of the given message
     * 
     */
    public static String getTypeString(int type)
    {

        String returnValue;

        switch (type)
        {

        case 0:

            returnValue = "Plain";
            break;

        case 17:

            // 17 also marks the sink queue in VMMessageQueueImpl; the two uses are separate codes.
            returnValue = "VM-Init-Done";

            break;
        case 34:

            returnValue = "Create-Channel";

            break;
        case 51:

            returnValue = "Create-Channel-Conf";
            break;

        case 68:

            returnValue = "Start-Listening";

            break;
        case 85:

            returnValue = "Start-Listening-Conf";

            break;

        case 102:

            returnValue = "Stop-Listening";

            break;

        case 119:

            returnValue = "Stop-Listening-Conf";

            break;

        case 136:

            returnValue = "Delete-Channel";

            break;

        case 153:

            returnValue = "Delete-Channel-Conf";

            break;

        default:

            returnValue = "Unknown";

        }// end of switch

        return returnValue;
    }

}
