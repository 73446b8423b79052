/*
 * Reads a settings file, lays it over the bundled SAPGRCApplication.properties definition to build
 * an Application, and wraps that in a SAPGRCConnectorService whose decryptor returns values
 * unchanged. run then dispatches the remaining arguments to a single connector call. For
 * provision, it builds a one-request ProvisioningPlan from the attribute arguments parsed by
 * attributeRequest. Afterwards it prints the request's result and the result of each attribute
 * request. A failure inside run prints its message and exits with status 1, and too few arguments
 * exit with status 2.
 */
package branobex.connector.sapgrc;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Example that does the platform's part for the SAP GRC connector: builds the application from
 * the connector's schemas and defaults and the given settings, creates the connector and runs one
 * operation.
 *
 * Usage: SAPGRCExample SETTINGS_FILE OPERATION ARGS, where OPERATION is one of
 * test | iterate account|group | get account|group ID | provision Create|Modify|Disable|Enable ID
 * [Name=value | Name+=value | Name-=value]... | status REQUEST_ID
 */
public class SAPGRCExample {

    public static void main(String[] args) throws Exception {
        // Only the settings file and an operation are checked here; a missing per-operation
        // argument fails inside run and is reported through the catch below.
        if (args.length < 2) {
            System.err.println("Usage: SAPGRCExample SETTINGS_FILE test | iterate TYPE | get TYPE ID"
                    + " | provision OPERATION ID [Name=value|Name+=value|Name-=value]... | status REQUEST_ID");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        // The host stores the attributes as given, so decrypting returns the value itself.
        SAPGRCConnectorService connector = new SAPGRCConnectorService(buildApplication(settings), value -> value);
        try {
            // Dropping the settings file makes the operation args[0] for run, so "get account ID"
            // arrives as get, account, ID.
            run(connector, Arrays.copyOfRange(args, 1, args.length));
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * @return the application of the connector's schemas and default attributes, with the
     *         settings as further attributes, and owned by the identity the settings owner and
     *         ownerEmail name, if any
     */
    public static Application buildApplication(Properties settings) throws IOException {
        Properties definition = new Properties();
        // The resource supplies the schema.account.* and schema.group.* keys (identity, display
        // and comma-separated attributes) along with the default attributes.
        try (InputStream in = SAPGRCExample.class.getResourceAsStream("/sapgrc/SAPGRCApplication.properties")) {
            definition.load(in);
        }
        Application app = new Application("SAP GRC");
        for (String type : new String[] { "account", "group" }) {
            String prefix = "schema." + type + ".";
            Schema schema = new Schema(type, definition.getProperty(prefix + "identity"),
                    definition.getProperty(prefix + "display"));
            // For example, "a,b" gives two attribute definitions; names are not trimmed, so any
            // spaces stay part of them.
            for (String attribute : definition.getProperty(prefix + "attributes").split(",")) {
                schema.addAttributeDefinition(new AttributeDefinition(attribute));
            }
            app.addSchema(schema);
        }
        // Merged after the schemas are built, so a setting overrides a default of the same name,
        // while schema.* keys are kept off the application's attributes below.
        definition.putAll(settings);
        for (String name : definition.stringPropertyNames()) {
            if (!name.startsWith("schema.")) {
                app.setAttribute(name, definition.getProperty(name));
            }
        }
        // ownerEmail may be absent, in which case the identity gets a null email.
        if (settings.getProperty("owner") != null) {
            app.setOwner(new Identity(settings.getProperty("owner"), settings.getProperty("ownerEmail")));
        }
        return app;
    }

    private static void run(SAPGRCConnectorService connector, String[] args) throws Exception {
        switch (args[0]) {
            case "test":
                connector.testAccessManagement();
                System.out.println("Test connection succeeded");
                break;
            case "iterate":
                // The finally block closes the iterator even when printing an object throws.
                CloseableIterator<?> objects = connector.iterateObjects(args[1]);
                try {
                    while (objects.hasNext()) {
                        System.out.println(objects.next());
                    }
                } finally {
                    objects.close();
                }
                break;
            case "get":
                // getObject takes the ID first and the type second, the reverse of the
                // command-line order.
                System.out.println(connector.getObject(args[2], args[1]));
                break;
            case "provision":
                // valueOf is case-sensitive: "Create" matches, while "create" throws
                // IllegalArgumentException, which main reports as an error.
                AccountRequest request = new AccountRequest(ObjectOperation.valueOf(args[1]), args[2]);
                for (int i = 3; i < args.length; i++) {
                    request.add(attributeRequest(args[i]));
                }
                ProvisioningPlan plan = new ProvisioningPlan();
                plan.add(request);
                connector.provision(plan);
                // The connector records outcomes on the request and on its attribute requests;
                // only attribute requests that were given a result are printed.
                System.out.println("Result: " + request.getResult());
                for (AttributeRequest attributeRequest : request.getAttributeRequests()) {
                    if (attributeRequest.getResult() != null) {
                        System.out.println(attributeRequest.getName() + " " + attributeRequest.getValue() + ": "
                                + attributeRequest.getResult());
                    }
                }
                break;
            case "status":
                ProvisioningResult result = connector.checkStatus(args[1]);
                System.out.println("Result: " + result);
                // The object is printed only when the status result carries one.
                if (result.getObject() != null) {
                    System.out.println(result.getObject());
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + args[0]);
        }
    }

    /**
     * Name=value sets, Name+=value adds and Name-=value removes.
     */
    private static AttributeRequest attributeRequest(String arg) {
        // For "Roles+=R1", equals is 6, so the name "Roles+" is cut to "Roles" with Operation.Add
        // and the value is "R1". An argument without '=' makes indexOf return -1, and substring
        // then throws.
        int equals = arg.indexOf('=');
        String name = arg.substring(0, equals);
        Operation op = Operation.Set;
        if (name.endsWith("+") || name.endsWith("-")) {
            op = name.endsWith("+") ? Operation.Add : Operation.Remove;
            name = name.substring(0, name.length() - 1);
        }
        return new AttributeRequest(name, op, arg.substring(equals + 1));
    }
}
