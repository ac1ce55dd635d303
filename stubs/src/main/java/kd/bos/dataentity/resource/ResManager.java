/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): multilingual strings; this stand-in has one language,
 * so the text passed in is the text shown, with {0}, {1} ... filled from the arguments.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return MessageFormat.format(description.replace("'", "''"), args);
    }
}
