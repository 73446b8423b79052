/*
 * Starts one seeded GRC system server for the whole class and builds a fresh connector for each
 * test from default settings plus that test's overrides. Tests read accounts either by iterating
 * or by single lookup, and they sort multi-valued attributes before comparing them. Each filter
 * test changes one setting and checks which roles remain. The failure tests either stop a private
 * server after a successful first call or supply a wrong password.
 */
package branobex.connector.sapgrc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import sapgrc.standin.GrcSystemServer;

/**
 * Account aggregation and account lookup over RFC, against the seeded GRC system stand-in.
 */
class SAPGRCAccountAggregationTest {

    private static GrcSystemServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // The port has to be known before the server starts, because the connector's SystemNumber
        // setting is derived from it.
        port = freePort();
        server = GrcSystemServer.start(port, "grcuser", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * @return a free port in 3300..3399, the range the RFC system numbers 00..99 reach
     */
    static int freePort() throws Exception {
        // A candidate is free when a server socket binds to it on the loopback address;
        // try-with-resources closes the probe, which leaves the port free for the server to bind.
        for (int candidate = 3300; candidate <= 3399; candidate++) {
            try (ServerSocket probe = new ServerSocket(candidate, 1, InetAddress.getLoopbackAddress())) {
                return candidate;
            } catch (IOException inUse) {
                // try the next one
            }
        }
        throw new IllegalStateException("No free port in 3300..3399");
    }

    private static SAPGRCConnectorService service(String... overrides) throws Exception {
        return connector(port, overrides);
    }

    /**
     * @param overrides setting name, value, name, value, ...
     * @return the connector joined as the host joins it, with the example's settings for the
     *         stand-in on the port
     */
    static SAPGRCConnectorService connector(int port, String... overrides) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("grcUrl", "http://localhost:" + port);
        settings.setProperty("ApplicationServerHost", "localhost");
        // The system number is the port's offset from 3300, zero-padded to two digits: port 3305
        // gives "05".
        settings.setProperty("SystemNumber", String.format("%02d", port - 3300));
        settings.setProperty("grc_user_id", "grcuser");
        settings.setProperty("grc_password", "secret");
        settings.setProperty("requesterId", "ADMIN");
        settings.setProperty("requesterEmail", "admin@example.com");
        settings.setProperty("roleTypeFilter", "SIN,COM,BUS,PRF");
        // Overrides are applied after the defaults, so a pair replaces the default of the same
        // name. An odd-length array throws ArrayIndexOutOfBoundsException when it reaches its last
        // name.
        for (int i = 0; i < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        return new SAPGRCConnectorService(SAPGRCExample.buildApplication(settings), value -> value);
    }

    /**
     * @return the aggregated objects of the type by identity
     */
    static Map<String, ResourceObject> objects(SAPGRCConnectorService service, String type) throws Exception {
        Map<String, ResourceObject> objects = new HashMap<>();
        // Objects are keyed by identity, so if two objects share an identity, the one returned
        // later wins.
        CloseableIterator<ResourceObject> iterator = service.iterateObjects(type);
        while (iterator.hasNext()) {
            ResourceObject object = iterator.next();
            objects.put(object.getIdentity(), object);
        }
        iterator.close();
        return objects;
    }

    private static Map<String, ResourceObject> accounts(SAPGRCConnectorService service) throws Exception {
        return objects(service, "account");
    }

    /**
     * Multi-valued attributes are compared without regard to the order of the rows.
     */
    static List<Object> sorted(Object values) {
        // Sorting a copy leaves the attribute's own collection in its original order. A null value
        // throws NullPointerException in the copy, and sort(null) uses natural ordering, so every
        // element must be Comparable.
        List<Object> list = new ArrayList<>((Collection<?>) values);
        list.sort(null);
        return list;
    }

    private static List<Object> roles(SAPGRCConnectorService service, String userId) throws Exception {
        // getObject looks up one account, so role checks built on this helper test the lookup path
        // rather than aggregation.
        return sorted(service.getObject(userId, "account").get("Roles"));
    }

    @Test
    void aggregationReturnsEveryUserWithTheSchemaAttributes() throws Exception {
        Map<String, ResourceObject> accounts = accounts(service());
        // The key set is sorted, so the expected ids are listed alphabetically whatever order the
        // iteration returned them in.
        assertEquals(List.of("AKUMAR", "JSMITH", "LCHEN", "MBROWN", "PJONES", "RDAVIS"), sorted(accounts.keySet()));
        ResourceObject jsmith = accounts.get("JSMITH");
        assertEquals("John", jsmith.get("First Name"));
        assertEquals("Smith", jsmith.get("Last Name"));
        assertEquals("john.smith@example.com", jsmith.get("Email"));
        assertEquals("555-0101", jsmith.get("Phone"));
        assertEquals("ERP", jsmith.get("System"));
        // A multi-valued attribute holds one system/value entry for each of the user's systems, as
        // in CRM/SALES.
        assertEquals(List.of("CRM/SALES", "ERP/FINANCE"), sorted(jsmith.get("User Group")));
        assertEquals(List.of("A"), sorted(jsmith.get("User Type")));
        assertEquals(List.of("CRM/20240101", "ERP/20240101"), sorted(jsmith.get("Valid From")));
        assertEquals(List.of("CRM/99991231", "ERP/99991231"), sorted(jsmith.get("Valid To")));
        assertEquals(List.of("CRM/Active", "ERP/Active"), sorted(jsmith.get("Status")));
        assertEquals("Finance", jsmith.get("Department"));
        assertEquals("MBROWN", jsmith.get("Manager ID"));
        assertEquals(List.of("CRM/CRM_SALES", "ERP/ERP_FICOMP"), sorted(jsmith.get("Roles")));
        // Inactive on its main system: the status per system, and the account disabled.
        ResourceObject pjones = accounts.get("PJONES");
        assertEquals(List.of("CRM/Active", "ERP/Inactive"), sorted(pjones.get("Status")));
        // The Inactive status on its main system is enough to set IIQDisabled, even though its
        // status on the other system is Active.
        assertEquals(true, pjones.get("IIQDisabled"));
    }

    @Test
    void getObjectFindsAnAccountInAnyCaseAndReportsAnUnknownOne() throws Exception {
        SAPGRCConnectorService service = service();
        // The id is passed in mixed case and the identity returned is upper case, so the lookup
        // matches regardless of case.
        ResourceObject account = service.getObject("jSmith", "account");
        assertEquals("JSMITH", account.getIdentity());
        assertEquals(List.of("CRM/CRM_SALES", "ERP/ERP_FICOMP"), sorted(account.get("Roles")));
        // An unknown id raises ObjectNotFoundException, the subtype that the failed-query test
        // checks is not thrown.
        assertThrows(ObjectNotFoundException.class, () -> service.getObject("NOBODY", "account"));
    }

    @Test
    void aBucketWithoutAccountsIsSkippedAndTheLastOneEndsTheIteration() throws Exception {
        SAPGRCConnectorService service = service();
        service.iterateObjects("account").close();
        // The buckets of user ids are passed in directly. The first and last buckets hold only ids
        // that have no account, so a single result shows that an empty bucket is passed over and
        // that a final empty bucket ends the iteration rather than failing.
        SAPGRCConnectorAccountIterator iterator = new SAPGRCConnectorAccountIterator(service.getSchema("account"),
                service, List.of(List.of("NOBODY"), List.of("JSMITH"), List.of("GONE")).iterator(), service.connect());
        assertTrue(iterator.hasNext());
        assertEquals("JSMITH", ((ResourceObject) iterator.next()).getIdentity());
        assertFalse(iterator.hasNext());
    }

    @Test
    void aFailedUserQueryIsReportedAndNotTakenForAMissingAccount() throws Exception {
        // This test uses a server of its own because it stops that server, and stopping the shared
        // one would break the other tests.
        int ownPort = freePort();
        GrcSystemServer own = GrcSystemServer.start(ownPort, "grcuser", "secret");
        SAPGRCConnectorService service = connector(ownPort);
        // RDAVIS has no roles, so only the user queries stand between the system and the result.
        service.getObject("RDAVIS", "account");
        // The first lookup succeeded, so once the server is stopped the second lookup can fail
        // only because the system can't be reached.
        own.stop();
        ConnectorException e = assertThrows(ConnectorException.class, () -> service.getObject("RDAVIS", "account"));
        // The failure must stay a plain ConnectorException; an ObjectNotFoundException would make
        // an unreachable system look like an account that no longer exists.
        assertFalse(e instanceof ObjectNotFoundException, e.toString());
    }

    @Test
    void aWrongRfcPasswordEndsTheAggregation() throws Exception {
        // Only the RFC password is changed. The failure must come as soon as the iteration opens,
        // and its message must carry the RFC logon failure text.
        SAPGRCConnectorService service = service("grc_password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> service.iterateObjects("account"));
        assertTrue(e.getMessage().contains("RFC_LOGON_FAILURE"), e.getMessage());
    }

    @Test
    void rolesLeaveOutExpiredAssignmentsAndCompositeChildren() throws Exception {
        // An expired assignment drops out of the first account's roles. A role that appears only
        // as a child of a composite is reported as the composite alone.
        SAPGRCConnectorService service = service();
        // ERP_FIDISP expired in 2020.
        assertEquals(List.of("ERP/ERP_FIPOST", "ERP/Z_PROF_ADMIN"), roles(service, "MBROWN"));
        // CRM_SALES is a child of the CUA composite CRM_CUA.
        assertEquals(List.of("CRM/CRM_CUA"), roles(service, "LCHEN"));
    }

    @Test
    void roleTypeFilterKeepsOnlyTheListedTypes() throws Exception {
        // With only SIN left in the type filter, composite, business and profile roles are
        // dropped. An account whose roles are all of other types gets an empty list rather than no
        // attribute, since sorting a missing attribute would throw.
        Map<String, ResourceObject> accounts = accounts(service("roleTypeFilter", "SIN"));
        // The composite, the business role and the profile are left out.
        assertEquals(List.of("CRM/CRM_SALES"), sorted(accounts.get("JSMITH").get("Roles")));
        assertEquals(List.of(), sorted(accounts.get("AKUMAR").get("Roles")));
        assertEquals(List.of("ERP/ERP_FIPOST"), sorted(accounts.get("MBROWN").get("Roles")));
    }

    @Test
    void businessAndSubProcessFiltersKeepOnlyMatchingRoles() throws Exception {
        // The business process filter SAL also keeps a business role, and BR01 carries no system
        // prefix.
        Map<String, ResourceObject> sales = accounts(service("businessProcessFilter", "SAL"));
        assertEquals(List.of("CRM/CRM_SALES"), sorted(sales.get("JSMITH").get("Roles")));
        assertEquals(List.of("BR01"), sorted(sales.get("AKUMAR").get("Roles")));
        // The sub process filter AP keeps only roles of that sub process, so an account with no
        // match is left with an empty list.
        Map<String, ResourceObject> payables = accounts(service("subProcessFilter", "AP"));
        assertEquals(List.of("ERP/ERP_FICOMP"), sorted(payables.get("JSMITH").get("Roles")));
        assertEquals(List.of(), sorted(payables.get("AKUMAR").get("Roles")));
    }

    @Test
    void rolesWithoutAccountReferenceAreDroppedUnlessConfiguredOtherwise() throws Exception {
        // Left unset, ERP_LEGACY (no account reference id) is dropped.
        SAPGRCConnectorService unset = service();
        // Removing the attribute, rather than setting it, tests the default: when
        // skipBlankAcRefIdRoles is unset, roles without an account reference id are dropped, and
        // only an explicit false keeps them.
        unset.getApplication().getAttributes().remove("skipBlankAcRefIdRoles");
        assertEquals(List.of("ERP/ERP_FIDISP"), roles(unset, "PJONES"));
        assertEquals(List.of("ERP/ERP_FIDISP", "ERP/ERP_LEGACY"),
                roles(service("skipBlankAcRefIdRoles", "false"), "PJONES"));
    }

    @Test
    void profileFilterSkipsTestProfilesUnlessChanged() throws Exception {
        // Under the default profile filter the test profile is left out. Setting
        // debugProfileFilter to Z_ lets it through and drops Z_PROF_ADMIN from another account, so
        // the setting names the profiles to skip.
        assertEquals(List.of("CRM/CRM_SALES", "ERP/ERP_FICOMP"), roles(service(), "JSMITH"));
        SAPGRCConnectorService changed = service("debugProfileFilter", "Z_");
        assertEquals(List.of("CRM/CRM_SALES", "ERP/ERP_FICOMP", "ERP/T_TEST"), roles(changed, "JSMITH"));
        assertEquals(List.of("ERP/ERP_FIPOST"), roles(changed, "MBROWN"));
    }
}
