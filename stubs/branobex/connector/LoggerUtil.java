/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.connector;

/**
 * Keeps the name of the provisioning operation the current thread runs, for the log.
 */
public class LoggerUtil {

    public static final String opCreate = "Create";
    public static final String opModify = "Modify";
    public static final String opDisable = "Disable";
    public static final String opEnable = "Enable";

    private static final ThreadLocal<String> operation = new ThreadLocal<>();

    public static void setOperation(String op) {
        operation.set(op);
    }
}
