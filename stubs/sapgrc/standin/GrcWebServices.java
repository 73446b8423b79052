// Stand-in for the SAP GRC system: its access request, request details, role search and role
// details web services (SOAP 1.1).
package sapgrc.standin;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;

/**
 * Handles {@code POST /sap/bc/srt/rfc/sap/<service>} with HTTP Basic auth. Access requests are
 * applied to the tables at once and kept in memory for the request details service.
 */
final class GrcWebServices {

    static final String PATH = "/sap/bc/srt/rfc/sap/";

    private static final Map<String, String> OPERATIONS = Map.of(
            "grac_idm_usr_accs_req_services", "GracIdmUsrAccsReqServices",
            "grac_idm_req_details_services", "GracIdmReqDetailsServices",
            "grac_idm_role_search_services", "GracIdmRoleSearchServices",
            "grac_idm_role_details_services", "GracIdmRoleDetailsServices");

    /** UserInfo element to GRACUSER column. */
    private static final String[][] USER_FIELDS = {{"Fname", "FIRST_NAME"}, {"Lname", "LAST_NAME"},
            {"Email", "EMAIL"}, {"Telnumber", "PHONE"}, {"Department", "DEPARTMENT"}, {"Manager", "MANAGER_ID"}};

    private final GrcSystemServer server;
    private final String credentials;
    private final Map<String, Request> requests = new HashMap<>();
    private int lastRequestNo;

    GrcWebServices(GrcSystemServer server, String user, String password) {
        this.server = server;
        this.credentials = user + ":" + password;
    }

    void handle(HttpExchange exchange) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SAP GRC\"");
            GrcSystemServer.send(exchange, 401, "text/plain", "");
            return;
        }
        // Only the bare service name may follow PATH, so a full SAP SOAP endpoint path that goes
        // on with client and binding segments after the service name gets a 404 from this stub,
        // whereas SAP routes such paths to the service.
        String operation = OPERATIONS.get(exchange.getRequestURI().getPath().substring(PATH.length()));
        if (operation == null) {
            GrcSystemServer.send(exchange, 404, "text/plain", "No such service");
            return;
        }
        StringBuilder out = new StringBuilder();
        try {
            Element request = operationElement(GrcSystemServer.read(exchange), operation);
            switch (operation) {
                case "GracIdmUsrAccsReqServices":
                    userAccess(request, out);
                    break;
                case "GracIdmReqDetailsServices":
                    requestDetails(request, out);
                    break;
                case "GracIdmRoleSearchServices":
                    roleSearch(request, out);
                    break;
                default:
                    roleDetails(request, out);
            }
        } catch (Exception e) {
            String fault = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                    + escape(e.toString()) + "</faultstring></soapenv:Fault>";
            GrcSystemServer.send(exchange, 500, "text/xml; charset=utf-8", envelope(fault));
            return;
        }
        GrcSystemServer.send(exchange, 200, "text/xml; charset=utf-8", envelope("<n0:" + operation
                + "Response xmlns:n0=\"urn:sap-com:document:sap:soap:functions:mc-style\">" + out + "</n0:"
                + operation + "Response>"));
    }

    /**
     * Checks, applies and records an access request (Reqtype 001 create, 002 modify, 004 lock,
     * 005 unlock); rejected items are not applied.
     */
    private void userAccess(Element request, StringBuilder out) throws SQLException {
        Element header = child(request, "RequestHeaderData");
        String reqType = text(header, "Reqtype");
        List<Element> infos = items(request, "UserInfo");
        Element info = infos.isEmpty() ? null : infos.get(0);
        String userId = text(info, "Userid").toUpperCase(Locale.ROOT);
        String error = null;
        if (text(header, "Requestorid").isEmpty()) {
            error = "Requestor ID is missing";
        } else if (!List.of("001", "002", "004", "005").contains(reqType)) {
            error = "Request type " + reqType + " is not valid";
        } else if (userId.isEmpty()) {
            error = "User ID is missing";
        } else if (!"001".equals(reqType) && !userExists(userId)) {
            error = "User " + userId + " does not exist";
        }
        if (error != null) {
            msgReturn(out, "ERROR", error);
            return;
        }
        List<Element> lineItems = items(request, "RequestedLineItem");
        if ("001".equals(reqType) && !userExists(userId)) {
            String mainSystem = text(header, "ReqInitSystem");
            for (Element item : lineItems) {
                if (mainSystem.isEmpty() && "SYS".equals(text(item, "ProvItemType"))) {
                    mainSystem = text(item, "Connector");
                }
            }
            server.update("INSERT INTO GRACUSER VALUES (?, ?, ?, ?, ?, ?, ?, ?)", userId, mainSystem, "", "", "", "",
                    "", "");
        }
        for (String[] field : USER_FIELDS) {
            if (child(info, field[0]) != null) {
                server.update("UPDATE GRACUSER SET " + field[1] + " = ? WHERE USER_ID = ?", text(info, field[0]), userId);
            }
        }
        Map<String, String> groups = new HashMap<>();
        for (Element group : items(request, "UserGroup")) {
            groups.put(text(group, "UserGroupDesc"), text(group, "UserGroup"));
        }
        List<Item> applied = new ArrayList<>();
        for (Element item : lineItems) {
            String type = text(item, "ProvItemType");
            String connector = text(item, "Connector");
            String name = text(item, "ItemName");
            String action = text(item, "ProvAction");
            String from = text(item, "ValidFrom");
            String to = text(item, "ValidTo");
            boolean approved;
            if ("SYS".equals(type)) {
                approved = applySystem(userId, connector, action, from, to, text(info, "UserType"),
                        groups.get("LOGON-" + connector));
            } else if ("ROL".equals(type)) {
                approved = applyRole(userId, connector, name, action, from, to);
            } else {
                approved = "PRF".equals(type) && applyProfile(userId, connector, name, action);
            }
            applied.add(new Item(name, connector, type, approved));
        }
        String number = String.format("%010d", ++lastRequestNo);
        requests.put(number, new Request(userId, applied));
        msgReturn(out, "SUCCESS", "Request " + number + " submitted");
        element(out, "RequestNo", number);
    }

    private boolean userExists(String userId) throws SQLException {
        return !server.query("SELECT USER_ID FROM GRACUSER WHERE USER_ID = ?", userId).isEmpty();
    }

    /** Whether the user has an account (a GRACUSERCONN row) on the system. */
    private boolean hasAccount(String userId, String system) throws SQLException {
        return !server.query("SELECT USER_ID FROM GRACUSERCONN WHERE USER_ID = ? AND CONNECTOR = ?", userId, system)
                .isEmpty();
    }

    /** SYS item: 001 add (or update) the system row, 002 update it, 004 lock, 005 unlock. */
    private boolean applySystem(String userId, String system, String action, String from, String to,
            String userType, String group) throws SQLException {
        boolean exists = hasAccount(userId, system);
        if (system.isEmpty() || !exists && !"001".equals(action)) {
            return false;
        }
        switch (action) {
            case "001":
            case "002":
                if (exists) {
                    server.update("UPDATE GRACUSERCONN SET VALID_FROM = COALESCE(?, VALID_FROM), VALID_TO = "
                            + "COALESCE(?, VALID_TO), USER_TYPE = COALESCE(?, USER_TYPE), USER_GROUP = "
                            + "COALESCE(?, USER_GROUP) WHERE USER_ID = ? AND CONNECTOR = ?", orDefault(from, null),
                            orDefault(to, null), orDefault(userType, null), group, userId, system);
                } else {
                    server.update("INSERT INTO GRACUSERCONN VALUES (?, ?, ?, ?, ?, ?, ?)", userId, system,
                            group == null ? "" : group, userType, orDefault(from, today()), "",
                            orDefault(to, "99991231"));
                }
                return true;
            case "004":
            case "005":
                server.update("UPDATE GRACUSERCONN SET INACTIVE = ? WHERE USER_ID = ? AND CONNECTOR = ?",
                        "004".equals(action) ? "X" : "", userId, system);
                return true;
            default:
                return false;
        }
    }

    /**
     * ROL item: 006 assigns, 009 removes. A technical role is found by system and name, and is
     * assigned only where the user has an account; with no system it is a business role, which
     * brings its BO child technical roles on every system.
     */
    private boolean applyRole(String userId, String system, String name, String action, String from, String to)
            throws SQLException {
        if (!"006".equals(action) && !"009".equals(action)) {
            return false;
        }
        boolean add = "006".equals(action);
        if (system.isEmpty()) {
            List<String[]> business = server.query("SELECT ROLEID FROM GRACROLE WHERE ROLE_TYPE = ? AND ROLE_NAME = ?",
                    "BUS", name);
            if (business.isEmpty()) {
                return false;
            }
            String businessId = business.get(0)[0];
            server.update("DELETE FROM GRACUSERROLE WHERE USER_ID = ? AND BUS_ROLEID = ?", userId, businessId);
            if (add) {
                for (String[] role : server.query("SELECT C.CONNECTOR, C.ROLE_ID FROM GRACROLERELAT R JOIN GRACRLCONN"
                        + " C ON C.AC_REF_ROLE_ID = R.ROLEID2 WHERE R.ROLEID1 = ? AND R.RELAT_TYPE = ?", businessId,
                        "BO")) {
                    assignRole(userId, role[0], role[1], businessId, from, to);
                }
            }
            return true;
        }
        List<String[]> role = server.query("SELECT ROLE_ID FROM GRACRLCONN WHERE CONNECTOR = ? AND ROLE_NAME = ?",
                system, name);
        // A role is not assigned on a system where the user has no account.
        if (role.isEmpty() || add && !hasAccount(userId, system)) {
            return false;
        }
        if (add) {
            assignRole(userId, system, role.get(0)[0], "", from, to);
        } else {
            server.update("DELETE FROM GRACUSERROLE WHERE USER_ID = ? AND CONNECTOR = ? AND ROLE_ID = ?", userId,
                    system, role.get(0)[0]);
        }
        return true;
    }

    private void assignRole(String userId, String system, String roleId, String businessId, String from, String to)
            throws SQLException {
        server.update("DELETE FROM GRACUSERROLE WHERE USER_ID = ? AND CONNECTOR = ? AND ROLE_ID = ? AND BUS_ROLEID = ?",
                userId, system, roleId, businessId);
        server.update("INSERT INTO GRACUSERROLE VALUES (?, ?, ?, ?, ?, ?)", userId, system, roleId, businessId,
                orDefault(from, today()), orDefault(to, "99991231"));
    }

    /** PRF item: 006 assigns the system's profile where the user has an account, 009 removes it. */
    private boolean applyProfile(String userId, String system, String profile, String action) throws SQLException {
        if (!"006".equals(action) && !"009".equals(action)
                || server.query("SELECT PROFILE FROM GRACPROFILE WHERE CONNECTOR = ? AND PROFILE = ?", system, profile)
                        .isEmpty() || "006".equals(action) && !hasAccount(userId, system)) {
            return false;
        }
        server.update("DELETE FROM GRACUSERPROFILE WHERE USER_ID = ? AND CONNECTOR = ? AND PROFILE = ?", userId,
                system, profile);
        if ("006".equals(action)) {
            server.update("INSERT INTO GRACUSERPROFILE VALUES (?, ?, ?)", userId, system, profile);
        }
        return true;
    }

    private void requestDetails(Element request, StringBuilder out) {
        String number = text(request, "RequestNumber");
        Request details = requests.get(number);
        if (details == null) {
            msgReturn(out, "ERROR", "Request number " + number + " does not exist");
            return;
        }
        long approved = details.items().stream().filter(Item::approved).count();
        String status = approved == details.items().size() ? "OK" : approved == 0 ? "FAILED" : "PARTIAL_OK";
        msgReturn(out, "SUCCESS", "Request " + number + " found");
        out.append("<RequestDetails>");
        element(out, "UserId", details.userId());
        element(out, "Status", status);
        out.append("<RequestedItems>");
        for (Item item : details.items()) {
            out.append("<item>");
            element(out, "ItemDesc", item.name());
            element(out, "Connector", item.connector());
            element(out, "ProvItemType", item.type());
            element(out, "ApprovalStatus", item.approved() ? "AP" : "RE");
            out.append("</item>");
        }
        out.append("</RequestedItems></RequestDetails>");
    }

    /**
     * One item per system of a technical role (GRACRLCONN) or profile (GRACPROFILE), one item
     * without system per business role; blank RoleType, RoleName or System match all.
     */
    private void roleSearch(Element request, StringBuilder out) throws SQLException {
        String type = text(request, "RoleType");
        String name = text(request, "RoleName");
        String system = text(request, "System");
        StringBuilder data = new StringBuilder();
        for (String[] role : server.query(
                "SELECT ROLEID, ROLE_NAME, ROLE_TYPE, CONNECTOR_GRP, DESCRIPTION FROM GRACROLE ORDER BY ROLEID")) {
            if (!type.isEmpty() && !type.equals(role[2]) || !name.isEmpty() && !name.equals(role[1])) {
                continue;
            }
            List<String[]> systems = "BUS".equals(role[2]) ? List.<String[]>of(new String[] {""})
                    : server.query("PRF".equals(role[2])
                            ? "SELECT CONNECTOR FROM GRACPROFILE WHERE AC_REF_ROLE_ID = ? ORDER BY CONNECTOR"
                            : "SELECT CONNECTOR FROM GRACRLCONN WHERE AC_REF_ROLE_ID = ? ORDER BY CONNECTOR", role[0]);
            for (String[] roleSystem : systems) {
                if (system.isEmpty() || system.equals(roleSystem[0])) {
                    data.append("<item>");
                    element(data, "RoleName", role[1]);
                    element(data, "RoleType", role[2]);
                    element(data, "Landscape", role[3]);
                    element(data, "System", roleSystem[0]);
                    element(data, "Description", role[4]);
                    data.append("</item>");
                }
            }
        }
        msgReturn(out, "SUCCESS", "Role search completed");
        out.append("<RoleData>").append(data).append("</RoleData>");
    }

    private void roleDetails(Element request, StringBuilder out) throws SQLException {
        String name = text(request, "RoleName");
        List<String[]> rows = server.query("SELECT BPROC, BSUBPROC, ROLE_STATUS, ROLE_TYPE, DESCRIPTION FROM GRACROLE"
                + " WHERE ROLE_NAME = ? AND CONNECTOR_GRP = ?", name, text(request, "Landscape"));
        if (rows.isEmpty()) {
            msgReturn(out, "ERROR", "Role " + name + " not found");
            return;
        }
        String[] role = rows.get(0);
        msgReturn(out, "SUCCESS", "Role " + name + " found");
        out.append("<RoleDetails>");
        element(out, "Bproc", role[0]);
        element(out, "SubProc", role[1]);
        element(out, "Status", role[2]);
        element(out, "RoleType", role[3]);
        element(out, "Description", role[4]);
        out.append("</RoleDetails>");
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            return credentials.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Parses the envelope namespace-unaware and finds the operation element, whatever its prefix. */
    private static Element operationElement(String xml, String operation) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            String name = elements.item(i).getNodeName();
            if (name.substring(name.indexOf(':') + 1).equals(operation)) {
                return (Element) elements.item(i);
            }
        }
        throw new IllegalArgumentException("No " + operation + " element in the request");
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The trimmed text of the named child, or "" when it is absent. */
    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? "" : child.getTextContent().trim();
    }

    /** The item children of the named list element. */
    private static List<Element> items(Element parent, String name) {
        return children(child(parent, name), "item");
    }

    private static void msgReturn(StringBuilder out, String type, String statement) {
        out.append("<MsgReturn><MsgNo>0</MsgNo>");
        element(out, "MsgType", type);
        element(out, "MsgStatement", statement);
        out.append("</MsgReturn>");
    }

    private static void element(StringBuilder out, String name, String value) {
        out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** A requested item and whether it was applied. */
    private record Item(String name, String connector, String type, boolean approved) {
    }

    /** A submitted request: the user and its items. */
    private record Request(String userId, List<Item> items) {
    }
}
