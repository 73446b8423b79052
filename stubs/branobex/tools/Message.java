/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.tools;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message key with its arguments; the text comes from the connectors' message catalog
 * (ConnectorMessages.properties).
 */
public class Message {

    private static final String CATALOG = "ConnectorMessages";

    private String key;
    private Object[] args;

    public Message(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /**
     * @return the catalog text with the arguments placed, or the key when the catalog lacks it
     */
    public String getMessage() {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(CATALOG).getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getLocalizedMessage() {
        return getMessage();
    }
}
