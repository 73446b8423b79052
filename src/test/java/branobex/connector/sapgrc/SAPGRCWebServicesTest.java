package branobex.connector.sapgrc;

import static branobex.connector.sapgrc.SAPGRCAccountAggregationTest.sorted;
import static branobex.object.ProvisioningPlan.ObjectOperation.Create;
import static branobex.object.ProvisioningPlan.ObjectOperation.Disable;
import static branobex.object.ProvisioningPlan.ObjectOperation.Enable;
import static branobex.object.ProvisioningPlan.ObjectOperation.Modify;
import static branobex.object.ProvisioningPlan.Operation.Add;
import static branobex.object.ProvisioningPlan.Operation.Remove;
import static branobex.object.ProvisioningPlan.Operation.Set;
import static branobex.object.ProvisioningResult.STATUS_COMMITTED;
import static branobex.object.ProvisioningResult.STATUS_FAILED;
import static branobex.object.ProvisioningResult.STATUS_QUEUED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import connector.common.JsonUtil;
import connector.common.XmlUtil;
import sapgrc.standin.GrcSystemServer;

/**
 * Test connection, role aggregation and lookup, provisioning and status checks over the GRC web
 * services, against the seeded GRC system stand-in. Provisioning tests create users of their own.
 */
class SAPGRCWebServicesTest {

    /**
     * Shared by all tests; startServer sets both before any service is built, so service() must
     * not be called from a static initializer.
     */
    private static GrcSystemServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // The default connector built by service() must log in as this user with this password,
        // since testConnection with no overrides passes.
        port = SAPGRCAccountAggregationTest.freePort();
        server = GrcSystemServer.start(port, "grcuser", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The overrides are read as alternating configuration name and value pairs, as in
     * service("roleTypeFilter", "BUS").
     */
    private static SAPGRCConnectorService service(String... overrides) throws Exception {
        return SAPGRCAccountAggregationTest.connector(port, overrides);
    }

    /**
     * Aggregates the "group" objects, keyed by the same role ids that getObject accepts, such as
     * "ERP/ERP_FICOMP" or "BR01".
     */
    private static Map<String, ResourceObject> groups(SAPGRCConnectorService service) throws Exception {
        return SAPGRCAccountAggregationTest.objects(service, "group");
    }

    private static AttributeRequest attr(String name, ProvisioningPlan.Operation op, Object value) {
        return new AttributeRequest(name, op, value);
    }

    /**
     * The attribute requests are added in the order given, so getAttributeRequests().get(0) is the
     * first one passed.
     */
    private static AccountRequest request(ObjectOperation op, String id, AttributeRequest... attributes) {
        AccountRequest request = new AccountRequest(op, id);
        for (AttributeRequest attribute : attributes) {
            request.add(attribute);
        }
        return request;
    }

    /**
     * The return value of provision is ignored: results are read from the request itself, which
     * provision fills in with an overall result and per-attribute results.
     */
    private static AccountRequest provision(SAPGRCConnectorService service, AccountRequest request) throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(request);
        service.provision(plan);
        return request;
    }

    /**
     * Creates the user on ERP, valid from 2026-01-01, with the roles.
     */
    private static AccountRequest create(SAPGRCConnectorService service, String id, String... roles) throws Exception {
        AccountRequest request = request(Create, id, attr("First Name", Set, "Test"), attr("Last Name", Set, id),
                attr("Email", Set, id + "@example.com"), attr("System", Set, "ERP"),
                attr("Valid From", Set, "ERP/20260101"));
        // With no roles, as in create(service, "TOPEN"), the request carries no Roles attribute at
        // all.
        if (roles.length > 0) {
            // All roles go in a single Add request with a list value; roleRequestIds then expects
            // one Roles attribute request per role, each with its own result.
            request.add(attr("Roles", Add, List.of(roles)));
        }
        return provision(service, request);
    }

    /**
     * @return the queued per-role request ids by role; a role with two results fails here
     */
    private static Map<Object, String> roleRequestIds(AccountRequest request) {
        // Keyed by Object because AttributeRequest.getValue returns Object; each key is a single
        // role id such as "ERP/ERP_FIPOST".
        Map<Object, String> ids = new HashMap<>();
        for (AttributeRequest attribute : request.getAttributeRequests()) {
            if ("Roles".equals(attribute.getName())) {
                // Every Roles request must be queued, so tests that expect a role to fail read the
                // statuses themselves instead.
                assertEquals(STATUS_QUEUED, attribute.getResult().getStatus());
                // Map.put returns the id already stored for that role, so a second result for the
                // same role makes this null check fail.
                assertEquals(null, ids.put(attribute.getValue(), attribute.getResult().getRequestID()));
            }
        }
        return ids;
    }

    private static ResourceObject committedAccount(SAPGRCConnectorService service, String requestId) throws Exception {
        // Takes either the overall request number or a per-role id from roleRequestIds; both forms
        // are used below.
        ProvisioningResult result = service.checkStatus(requestId);
        // The result's text becomes the failure message, so a failed or pending status shows its
        // errors in the test report.
        assertEquals(STATUS_COMMITTED, result.getStatus(), result.toString());
        return result.getObject();
    }

    /**
     * @return the request's line items as "ProvItemType Connector/ItemName ProvAction", built as
     *         the service builds them
     */
    private static List<String> lineItems(SAPGRCConnectorProvisioner provisioner, AccountRequest request) throws Exception {
        // Builds the request body the same way provision does, from the provisioner's attribute
        // map and the request's operation, without going through a plan.
        String xml = provisioner.getXmlBodyForUserAccess(provisioner.getAttributeMap(request), request.getOp());
        // Selects every item under any RequestedLineItem element, in document order, so the
        // returned list keeps the order of the body.
        NodeList items = (NodeList) XmlUtil.getXpathExpression("//RequestedLineItem/item", null)
                .evaluate(XmlUtil.getDocument(xml, false), XPathConstants.NODESET);
        List<String> lineItems = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // A system item for ERP with action 002 reads as "SYS ERP/ERP 002"; a business role
            // has an empty Connector, giving "ROL /BR_SALES_CLERK 006".
            lineItems.add(text(item, "ProvItemType") + " " + text(item, "Connector") + "/" + text(item, "ItemName") + " "
                    + text(item, "ProvAction"));
        }
        return lineItems;
    }

    private static String text(Element parent, String child) {
        // Reads the first descendant with that tag; if there is none, item(0) is null and the call
        // throws a NullPointerException, which fails the test.
        return parent.getElementsByTagName(child).item(0).getTextContent();
    }

    @Test
    void testConnectionPassesOrFailsWithItsMessage() throws Exception {
        // The default configuration must connect without error before the failing variants are
        // tried.
        service().testAccessManagement();
        // An empty user id fails with a plain ConnectorException naming the missing user, before
        // any login is tried.
        ConnectorException noUser = assertThrows(ConnectorException.class,
                () -> service("grc_user_id", "").testAccessManagement());
        assertTrue(noUser.getMessage().contains("The GRC user name is null or empty."), noUser.getMessage());
        // A wrong password fails as ConnectionFailedException, a subtype of ConnectorException
        // since it is assigned to one, carrying the server's login message.
        ConnectorException wrongPassword = assertThrows(ConnectionFailedException.class,
                () -> service("grc_password", "wrong").testAccessManagement());
        assertTrue(wrongPassword.getMessage().contains("Name or password is incorrect"), wrongPassword.getMessage());
    }

    @Test
    void roleAggregationReturnsTheRolesOfTheFilteredTypes() throws Exception {
        // Technical and profile roles are keyed "System/RoleId" and business roles by their bare
        // id, so the sorted list puts BR01 and BR02 first.
        Map<String, ResourceObject> roles = groups(service());
        assertEquals(List.of("BR01", "BR02", "CRM/CRM_CUA", "CRM/CRM_FIDISP", "CRM/CRM_SALES", "CRM/CRM_SERV",
                "ERP/ERP_FICOMP", "ERP/ERP_FIDISP", "ERP/ERP_FIPOST", "ERP/T_TEST", "ERP/Z_PROF_ADMIN"),
                sorted(roles.keySet()));
        // The display name is the system-prefixed role name, Z_FI_COMPOSITE, not the id
        // ERP_FICOMP; child roles are listed by name as well.
        ResourceObject composite = roles.get("ERP/ERP_FICOMP");
        assertEquals("ERP/Z_FI_COMPOSITE", composite.getDisplayName());
        assertEquals("ERP_LS", composite.get("Landscape"));
        assertEquals("FIN", composite.get("Business Process"));
        assertEquals("AP", composite.get("Sub Process"));
        assertEquals("PRODUCTION", composite.get("Role Status"));
        assertEquals(List.of("ERP/Z_FI_DISPLAY", "ERP/Z_FI_POST"), sorted(composite.get("Associated Child Roles")));
        // A business role's children mix system-prefixed role names with a bare business role
        // name, BR_BASE_USER.
        assertEquals(List.of("BR_BASE_USER", "CRM/Z_CRM_SALES", "CRM/Z_CRM_SERVICE", "ERP/Z_PROF_ADMIN"),
                sorted(roles.get("BR01").get("Associated Child Roles")));
        assertEquals("DEVELOPMENT", roles.get("CRM/CRM_SERV").get("Role Status"));
    }

    @Test
    void roleAggregationFollowsTheTypeAndProcessFilters() throws Exception {
        // Each filter is applied on its own configuration: BUS keeps only the two business roles,
        // FIN keeps four roles and AP keeps three of those four.
        assertEquals(List.of("BR01", "BR02"), sorted(groups(service("roleTypeFilter", "BUS")).keySet()));
        assertEquals(List.of("CRM/CRM_FIDISP", "ERP/ERP_FICOMP", "ERP/ERP_FIDISP", "ERP/ERP_FIPOST"),
                sorted(groups(service("businessProcessFilter", "FIN")).keySet()));
        assertEquals(List.of("CRM/CRM_FIDISP", "ERP/ERP_FICOMP", "ERP/ERP_FIDISP"),
                sorted(groups(service("subProcessFilter", "AP")).keySet()));
    }

    @Test
    void processFiltersReadTheDetailsFetchedForARoleThatCameWithoutThem() throws Exception {
        // With no process attributes in the group schema, the details come from the role details
        // service alone.
        Application full = service("businessProcessFilter", "SAL").getApplication();
        Application narrowed = new Application("SAP GRC");
        narrowed.addSchema(full.getSchema("account"));
        // The narrowed group schema has no Business Process or Sub Process attribute, so filtering
        // on SAL must use details fetched for each role.
        Schema group = new Schema("group", "Role UUID", "Role Name");
        for (String name : List.of("Role UUID", "Role Name", "Role Type", "System")) {
            group.addAttributeDefinition(new AttributeDefinition(name));
        }
        narrowed.addSchema(group);
        // Copies every configuration attribute, including businessProcessFilter, onto the narrowed
        // application.
        full.getAttributes().forEach(narrowed::setAttribute);
        // Under SAL, only BR01 and the two CRM roles pass the filter, so ERP/ERP_FICOMP is left
        // out here.
        assertEquals(List.of("BR01", "CRM/CRM_CUA", "CRM/CRM_SALES"),
                sorted(groups(new SAPGRCConnectorService(narrowed, value -> value)).keySet()));
    }

    @Test
    void getObjectFindsTechnicalBusinessAndProfileRoles() throws Exception {
        // The process filters leave getObject alone.
        SAPGRCConnectorService service = service("businessProcessFilter", "SAL");
        // ERP/ERP_FICOMP is absent from the SAL aggregation, yet getObject returns it, which shows
        // that the filter does not apply to lookups.
        ResourceObject technical = service.getObject("ERP/ERP_FICOMP", "group");
        assertEquals("ERP/Z_FI_COMPOSITE", technical.getDisplayName());
        assertEquals(List.of("ERP/Z_FI_DISPLAY", "ERP/Z_FI_POST"), sorted(technical.get("Associated Child Roles")));
        ResourceObject business = service.getObject("BR01", "group");
        assertEquals("BR_SALES_CLERK", business.getDisplayName());
        assertEquals("BUS", business.get("Role Type"));
        // A profile role's identity is its system-prefixed name, and it carries Role Type PRF and
        // its own Sub Process.
        ResourceObject profile = service.getObject("ERP/Z_PROF_ADMIN", "group");
        assertEquals("ERP/Z_PROF_ADMIN", profile.getIdentity());
        assertEquals("PRF", profile.get("Role Type"));
        assertEquals("ADM", profile.get("Sub Process"));
        // An id without "/" is looked up as a business role uuid.
        for (String id : List.of("ERP/NO_SUCH_ROLE", "NO_SUCH_BR")) {
            // Both a missing technical role and a missing business role uuid must throw rather
            // than return null.
            assertThrows(ObjectNotFoundException.class, () -> service.getObject(id, "group"));
        }
    }

    @Test
    void createQueuesARequestWithOneJsonRequestIdPerRole() throws Exception {
        // The overall request number is a ten-digit string, and every per-role id repeats it.
        AccountRequest created = create(service(), "TCREATE", "ERP/ERP_FIPOST", "CRM/CRM_SALES");
        String number = created.getResult().getRequestID();
        assertEquals(STATUS_QUEUED, created.getResult().getStatus());
        assertTrue(number.matches("\\d{10}"), number);
        Map<Object, String> ids = roleRequestIds(created);
        assertEquals(2, ids.size());
        // Each per-role id is a JSON object holding the role name, not the role id, along with its
        // system and the shared request number.
        assertEquals(Map.of("roleName", "Z_FI_POST", "roleSystem", "ERP", "requestId", number),
                JsonUtil.toMap(ids.get("ERP/ERP_FIPOST")));
        assertEquals(Map.of("roleName", "Z_CRM_SALES", "roleSystem", "CRM", "requestId", number),
                JsonUtil.toMap(ids.get("CRM/CRM_SALES")));
    }

    @Test
    void aRoleThatCannotBeFoundFailsAloneAndTheOthersAreQueued() throws Exception {
        // The overall result stays queued even though one of the two roles cannot be found.
        AccountRequest created = create(service(), "TBADROLE", "ERP/NO_SUCH_ROLE", "ERP/ERP_FIPOST");
        assertEquals(STATUS_QUEUED, created.getResult().getStatus());
        Map<Object, String> results = new HashMap<>();
        for (AttributeRequest attribute : created.getAttributeRequests()) {
            if ("Roles".equals(attribute.getName())) {
                results.put(attribute.getValue(), attribute.getResult().getStatus());
            }
        }
        assertEquals(Map.of("ERP/NO_SUCH_ROLE", STATUS_FAILED, "ERP/ERP_FIPOST", STATUS_QUEUED), results);
    }

    @Test
    void modifyQueuesAttributeRoleAndStatusChanges() throws Exception {
        SAPGRCConnectorService service = service();
        create(service, "TMODIFY", "ERP/ERP_FIPOST");
        // One Modify request sets a field, adds a business role, removes the role given at create
        // time and locks ERP; each role change gets its own id.
        AccountRequest modified = provision(service, request(Modify, "TMODIFY", attr("Phone", Set, "555-0199"),
                attr("Roles", Add, "BR01"), attr("Roles", Remove, "ERP/ERP_FIPOST"), attr("Status", Set, "ERP/Inactive")));
        assertEquals(STATUS_QUEUED, modified.getResult().getStatus());
        assertEquals(List.of("BR01", "ERP/ERP_FIPOST"), sorted(roleRequestIds(modified).keySet()));
        ResourceObject account = committedAccount(service, modified.getResult().getRequestID());
        assertEquals("555-0199", account.get("Phone"));
        // After commit, BR01 is present and ERP/ERP_FIPOST is gone, so the Add and the Remove were
        // both applied.
        assertEquals(List.of("BR01"), sorted(account.get("Roles")));
        assertEquals(List.of("ERP/Inactive"), sorted(account.get("Status")));
    }

    @Test
    void modifyOfAnAccountWithoutValidToUsesTheOpenEnd() throws Exception {
        SAPGRCConnectorService service = service();
        create(service, "TOPEN");
        // 00000000 is no date, so the account is read with a Valid From and no Valid To.
        provision(service, request(Modify, "TOPEN", attr("Valid To", Set, "ERP/00000000")));
        // The Phone change must still be queued and commit for an account that has a Valid From
        // but no Valid To.
        AccountRequest modified = provision(service, request(Modify, "TOPEN", attr("Phone", Set, "555-0198")));
        assertEquals(STATUS_QUEUED, modified.getResult().getStatus());
        assertEquals("555-0198", committedAccount(service, modified.getResult().getRequestID()).get("Phone"));
    }

    @Test
    void disableAndEnableQueueLockAndUnlock() throws Exception {
        SAPGRCConnectorService service = service();
        create(service, "TLOCK");
        // Disable commits as Status "ERP/Inactive" with IIQDisabled true; Enable then brings back
        // "ERP/Active".
        AccountRequest disabled = provision(service, request(Disable, "TLOCK"));
        assertEquals(STATUS_QUEUED, disabled.getResult().getStatus());
        ResourceObject locked = committedAccount(service, disabled.getResult().getRequestID());
        assertEquals(List.of("ERP/Inactive"), sorted(locked.get("Status")));
        assertEquals(true, locked.get("IIQDisabled"));
        AccountRequest enabled = provision(service, request(Enable, "TLOCK"));
        assertEquals(STATUS_QUEUED, enabled.getResult().getStatus());
        assertEquals(List.of("ERP/Active"), sorted(committedAccount(service, enabled.getResult().getRequestID()).get("Status")));
    }

    @Test
    void anUnknownAttributeFailsTheRequestWithItsMessage() throws Exception {
        SAPGRCConnectorService service = service();
        // The same unknown attribute is handled two ways: a Create throws this message, while a
        // Disable of the seeded user JSMITH returns it as a failed result.
        String message = "Attribute Nickname is not supported by the SAP GRC connector.";
        AttributeRequest nickname = attr("Nickname", Set, "x");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> provision(service, request(Create, "TUNKNOWN", nickname)));
        assertEquals(message, e.getMessage());
        ProvisioningResult disabled = provision(service, request(Disable, "JSMITH", nickname)).getResult();
        assertEquals(STATUS_FAILED, disabled.getStatus());
        assertEquals(List.of(message), disabled.getErrors());
    }

    @Test
    void anApplicationOwnerWithoutEmailFailsTheRequest() throws Exception {
        // The "owner" override names an application owner; without an email for that owner, the
        // create fails as a result, not as an exception.
        ProvisioningResult created = create(service("owner", "ADMIN"), "TOWNER").getResult();
        assertEquals(STATUS_FAILED, created.getStatus());
        assertEquals(List.of("Application owner email is mandatory."), created.getErrors());
    }

    @Test
    void checkStatusCommitsWithTheAccountOrFailsForAnUnknownNumber() throws Exception {
        SAPGRCConnectorService service = service();
        AccountRequest created = create(service, "TSTATUS", "ERP/ERP_FIPOST");
        ResourceObject account = committedAccount(service, created.getResult().getRequestID());
        assertEquals("TSTATUS", account.getIdentity());
        assertEquals("Test", account.get("First Name"));
        // Valid From is read back as a list of system-prefixed dates, matching the "ERP/20260101"
        // that create sent.
        assertEquals(List.of("ERP/20260101"), sorted(account.get("Valid From")));
        assertEquals(List.of("ERP/ERP_FIPOST"), sorted(account.get("Roles")));
        // An unknown number yields a failed result carrying the server's message, not an
        // exception.
        ProvisioningResult unknown = service.checkStatus("9999999999");
        assertEquals(STATUS_FAILED, unknown.getStatus());
        assertEquals(List.of("Request number 9999999999 does not exist"), unknown.getErrors());
    }

    @Test
    void underPartialOkOnlyTheRejectedRoleFails() throws Exception {
        SAPGRCConnectorService service = service();
        // There is no CRM account for the user, so GRC rejects the CRM role.
        AccountRequest created = create(service, "TPARTIAL", "ERP/ERP_FIPOST", "CRM/CRM_SALES");
        Map<Object, String> ids = roleRequestIds(created);
        // The CRM role's own id fails, with the rejection reported as a warning rather than an
        // error.
        ProvisioningResult rejected = service.checkStatus(ids.get("CRM/CRM_SALES"));
        assertEquals(STATUS_FAILED, rejected.getStatus());
        assertEquals(List.of("Role Z_CRM_SALES is rejected by SAP GRC Admin."), rejected.getWarnings());
        // The failed result still carries the account, which holds only the ERP role.
        assertEquals(List.of("ERP/ERP_FIPOST"), sorted(rejected.getObject().get("Roles")));
        // The ERP role's id and the overall number both commit, despite the CRM rejection.
        committedAccount(service, ids.get("ERP/ERP_FIPOST"));
        committedAccount(service, created.getResult().getRequestID());
    }

    @Test
    void requestLineItemsFollowTheOperation() throws Exception {
        SAPGRCConnectorService service = service();
        // One provisioner serves every request, as in the connector.
        SAPGRCConnectorProvisioner provisioner = new SAPGRCConnectorProvisioner(service.getApplication(), service);
        // An attribute change modifies the user's system with its dates; a status locks or unlocks.
        assertEquals(List.of("SYS ERP/ERP 002", "SYS ERP/ERP 004", "SYS CRM/CRM 005", "ROL CRM/Z_CRM_SALES 009"),
                lineItems(provisioner, request(Modify, "JSMITH", attr("Phone", Set, "555-0111"),
                        attr("Status", Set, List.of("ERP/Inactive", "CRM/Active")),
                        attr("Roles", Remove, "CRM/CRM_SALES"))));
        // The systems of earlier requests don't keep a create from adding its system.
        assertEquals(List.of("SYS ERP/ERP 001", "ROL ERP/Z_FI_POST 006", "ROL /BR_SALES_CLERK 006",
                "PRF ERP/Z_PROF_ADMIN 006"), lineItems(provisioner, request(Create, "TNEW", attr("System", Set, "ERP"),
                        attr("Roles", Add, List.of("ERP/ERP_FIPOST", "BR01", "ERP/Z_PROF_ADMIN")))));
        // A system the user has no account on is added.
        assertEquals(List.of("SYS CRM/CRM 001"), lineItems(provisioner,
                request(Modify, "MBROWN", attr("System", Set, "CRM"), attr("Phone", Set, "555-0112"))));
        // A Disable with no attributes yields a single ERP system item for JSMITH.
        assertEquals(List.of("SYS ERP/ERP 004"), lineItems(provisioner, request(Disable, "JSMITH")));
    }

    @Test
    void statusAndUserGroupValuesMustNameTheSystem() throws Exception {
        SAPGRCConnectorService service = service();
        SAPGRCConnectorProvisioner provisioner = new SAPGRCConnectorProvisioner(service.getApplication(), service);
        // A multi-valued Status stays in a create's map and goes out with the user's fields.
        Map<String, Object> statuses = provisioner.getAttributeMap(request(Create, "TFORMAT", attr("System", Set, "ERP"),
                attr("Status", Set, List.of("ERP/Inactive", "CRM/Active"))));
        assertTrue(provisioner.getXmlBodyForUserAccess(statuses, Create).contains("<Status>"));
        // "Sleeping" is not an accepted status, so the value is dropped from the map and its
        // attribute request, the only one here and hence get(0), is marked failed.
        AccountRequest invalidStatus = request(Create, "TFORMAT", attr("Status", Set, "ERP/Sleeping"));
        assertFalse(provisioner.getAttributeMap(invalidStatus).containsKey("Status"));
        ProvisioningResult statusResult = invalidStatus.getAttributeRequests().get(0).getResult();
        assertEquals(STATUS_FAILED, statusResult.getStatus());
        assertEquals(List.of("Invalid value ERP/Sleeping for attribute Status."), statusResult.getErrors());

        // "ERP/ADMINS" is split into the group ADMINS with the description LOGON-ERP, and the
        // group goes out only outside UserInfo.
        Map<String, Object> attributes = provisioner.getAttributeMap(request(Create, "TFORMAT",
                attr("System", Set, "ERP"), attr("User Group", Set, "ERP/ADMINS")));
        Document xml = XmlUtil.getDocument(provisioner.getXmlBodyForUserAccess(attributes, Create), false);
        assertEquals("ADMINS", XmlUtil.getXpathExpression("//UserGroup/item/UserGroup", null).evaluate(xml));
        assertEquals("LOGON-ERP", XmlUtil.getXpathExpression("//UserGroup/item/UserGroupDesc", null).evaluate(xml));
        // An XPath count evaluated as a string gives "0" when no UserGroup sits under UserInfo.
        assertEquals("0", XmlUtil.getXpathExpression("count(//UserInfo//UserGroup)", null).evaluate(xml));

        // A value without a system prefix passes getAttributeMap; the error only comes when the
        // body is built.
        Map<String, Object> noSystem = provisioner.getAttributeMap(request(Create, "TFORMAT",
                attr("System", Set, "ERP"), attr("User Group", Set, "ADMINS")));
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> provisioner.getXmlBodyForUserAccess(noSystem, Create));
        assertEquals("User Group should be in correct format. Example: systemName/userGroupName", e.getMessage());
    }
}
