/*
 * Connects an application to an SAP GRC system through two channels: JCo RFC calls (connect, table
 * queries and SAPGRCRFCServiceProvider) and SOAP endpoints built and run by SAPGRCSDKService.
 * Aggregation in iterateObjects reads user ids from the GRACUSER table, or searches roles once per
 * role type, and hands the results in chunks to the account or role iterator, which call back into
 * this object. Role objects go through getRoleDetails, then buildRoleObject, then createFinalRO,
 * where business and sub-process filters drop roles unless the isGetObjOperation flag set by
 * getObject is on. Provisioning and status checks are handed to SAPGRCConnectorProvisioner. Every
 * entry point first copies grc_user_id, and outside isIdentityNow the grc_password attribute, into
 * the application's user and password attributes before calling out; jcoDestination,
 * sapgrcRFCServiceProvider and the flag are shared mutable state across calls.
 */
package branobex.connector.sapgrc.service;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.ConnectorServices;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SAPInternalConnector;
import branobex.connector.sapgrc.SAPGRCConnectorAccountIterator;
import branobex.connector.sapgrc.SAPGRCConnectorProvisioner;
import branobex.connector.sapgrc.SAPGRCConnectorRoleIterator;
import branobex.connector.sapgrc.dto.Role;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class SAPGRCConnectorService extends SAPInternalConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorService.class);
    private Application app;
    private SAPGRCSDKService grcSDKService;
    private SAPGRCConnectorProvisioner sapGRCProvisioner;
    private JCoDestination jcoDestination;
    private SAPGRCRFCServiceProvider sapgrcRFCServiceProvider;
    /**
     * Cache of Role details keyed by role id; it stays null until setRoleDetails or
     * addToRoleDetails runs.
     */
    private Map<String, Role> roleDetails;
    /**
     * Maps an access-control reference role id to a role id; created lazily by
     * addToAcRefRoleIdMapping.
     */
    private Map<String, String> acRefRoleIdMapping;
    private ISAPGRCExceptionHandlerService sapGRCExceptionHandler;
    /**
     * Comma-separated allow-lists for the Business Process and Sub Process role attributes, read
     * once in the constructor; an empty value turns that filter off in createFinalRO.
     */
    private String businessProcessFilter;
    private String subProcessFilter;
    /**
     * Set by getObject so that the next role built by createFinalRO skips the process filters;
     * createFinalRO clears it after that one role.
     */
    private boolean isGetObjOperation = false;

    public Map<String, String> getAcRefRoleIdMapping() {
        return acRefRoleIdMapping;
    }

    public void setAcRefRoleIdMapping(Map<String, String> acRefRoleIdMapping) {
        this.acRefRoleIdMapping = acRefRoleIdMapping;
    }

    public void addToAcRefRoleIdMapping(String acRefRoleId, String roleId) {
        if (null == this.acRefRoleIdMapping) {
            this.acRefRoleIdMapping = new HashMap<>();
        }
        this.acRefRoleIdMapping.put(acRefRoleId, roleId);
    }

    public Map<String, Role> getRoleDetails() {
        // A null map gives a fresh empty map that is not stored, so entries put into it are lost;
        // use addToRoleDetails to add entries.
        return roleDetails == null ? new HashMap<>() : roleDetails;
    }

    public void setRoleDetails(Map<String, Role> roleDetails) {
        this.roleDetails = roleDetails;
    }

    public void addToRoleDetails(String roleId, Role role) {
        if (null == roleDetails) {
            roleDetails = new HashMap<>();
        }
        roleDetails.put(roleId, role);
    }

    /**
     * The filters are read here only, so later changes to those application attributes are not
     * seen; jcoDestination and sapgrcRFCServiceProvider stay null until iterateObjects, getObject
     * or getRoleDetails sets them.
     */
    public SAPGRCConnectorService(Application app, ConnectorServices connectorServices) {
        super(app);
        this.app = app;
        this.grcSDKService = new SAPGRCSDKService(app);
        this.sapGRCProvisioner = new SAPGRCConnectorProvisioner(app, this);
        setConnectorServices(connectorServices);
        this.sapGRCExceptionHandler = new SAPGRCExceptionHandlerService();
        this.businessProcessFilter = getStringAttribute("businessProcessFilter");
        this.subProcessFilter = getStringAttribute("subProcessFilter");

    }

    /**
     * Sets the sap grc provisioner
     * @param sapGRCProvisioner
     */
    public void setSapGRCProvisioner(SAPGRCConnectorProvisioner sapGRCProvisioner) {
        this.sapGRCProvisioner = sapGRCProvisioner;
    }

    /**
     * Sets the grc service.
     * @param grcSDKService SAPGRCSDKService object.
     */
    public void setGRCSDKService(SAPGRCSDKService grcSDKService) {
        this.grcSDKService = grcSDKService;
    }

    /**
     * Sets the grc RFC Service Provider
     * @param sapgrcServiceProvider SAPGRCRFCService object.
     */
    public void setRFCServiceProvider(SAPGRCRFCServiceProvider sapgrcServiceProvider) {
        this.sapgrcRFCServiceProvider = sapgrcServiceProvider;
    }

    /**
     * Tests the connection with SAP GRC system.
     * @throws ConnectorException If there is no connection found.
     */
    public void testRFCConfiguration() throws ConnectorException {
        // A JCoException from connect or ping becomes ConnectionFailedException; any other
        // exception, including the ConnectorExceptions thrown inside this block, is wrapped again
        // in a new ConnectorException by the second catch.
        try {
            _isAuthReq = false;
            _authUser = null;
            _authPasswd = null;
            String user = getStringAttribute("grc_user_id");
            // The user id must be set before connect() is called, because connect() runs with the
            // user attribute copied onto the application.
            if (Util.isNullOrEmpty(user)) {
                throw new ConnectorException(new Message("con_test_conf_username_nullorempty"));
            }
            app.setAttribute("user", user);
            if(!Util.isIdentityNow()) {
                app.setAttribute("password", getEncryptedAttribute("grc_password"));
            }
            JCoDestination jCoDestination = connect();
            if (jCoDestination == null) {
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));
            } else {
                // ping makes a round trip to the system, so a destination that was built but
                // cannot be reached still fails the test.
                jCoDestination.ping();
            }
        } catch (JCoException e) {
            throw new ConnectionFailedException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Tests the user access request web service.
     * @throws CloneNotSupportedException
     */
    public void testWebService() throws CloneNotSupportedException {
        EndpointConfig endpointConfig = grcSDKService.createEndpointForTestConnection();
        grcSDKService.executeEndPoint(endpointConfig);
        log.debug(() -> "Connection to User Access Request Web Service is Successful.");
    }

    /**
     * Tests SAP GRC connection.
     * @throws branobex.connector.ConnectorException
     */
    public void testAccessManagement() throws CloneNotSupportedException, ConnectorException {
        // The checks run in order, RFC first and then the four web services; the first one that
        // throws stops the rest, and success is logged only when all of them pass.
        testRFCConfiguration();
        testWebService();
        testRoleDetailsWebService();
        testRoleSearchWebService();
        testRequestDetailsWebService();
        log.info(() -> "Test connection for SAP GRC Access Management is Successful.");
    }

    /**
     * Iterates the objects returned by the connector.
     * @param objectType String Object type
     * @return AbstractObjectIterator Object Iterator
     * @throws ConnectorException If failed.
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType) throws ConnectorException {
        // Returns null for object types other than account or group (matched case-insensitively),
        // and also when the handler at the end returns normally before an iterator was built.
        AbstractObjectIterator iter = null;
        try {
            log.info(() -> "Starting " + objectType + " aggregation");
            app.setAttribute("user", getStringAttribute("grc_user_id"));
            if(!Util.isIdentityNow()) {
                app.setAttribute("password", getEncryptedAttribute("grc_password"));
            }
            // A flag left by a getObject that built no role must not let an aggregated role skip
            // the process filters.
            isGetObjOperation = false;
            // The destination is made once and reused by later aggregations; getObject replaces it
            // on each call.
            if (null == jcoDestination) {
                jcoDestination = connect();
            }
            if ("account".equalsIgnoreCase(objectType)) {
                List<String> userIds = getUserIds();
                // User ids are split into lists of at most MAX_USER_CHUNK_SIZE ids, so the account
                // iterator fetches user details one chunk at a time.
                List<List<String>> userIdsBucket = Util.partition(userIds, SAPGRCRFCServiceProvider.MAX_USER_CHUNK_SIZE);
                iter = new SAPGRCConnectorAccountIterator(getSchema("account"), this, userIdsBucket.iterator(), jcoDestination);
            } else if ("group".equalsIgnoreCase(objectType)) {
                String roleTypes = getStringAttribute("roleTypeFilter");
                String roleTypeLogStr = roleTypes;
                log.debug(() -> "Role Type filter provided is : " + roleTypeLogStr);
                // A missing filter becomes the empty string, which split turns into a single empty
                // entry, so one search runs with an empty RoleType; for example "BUS, COM" gives
                // "BUS" and " COM", trimmed below to two searches.
                roleTypes = Util.isNotNullOrEmpty(roleTypes) ? roleTypes : "";
                List<String> roleTypesList = Arrays.asList(roleTypes.split(","));
                List<Resource> allRoles = new ArrayList<>();
                Instant start = Instant.now();
                for (String roleType : roleTypesList) {
                    // MessageFormat puts the trimmed role type into the RoleType element of the
                    // SOAP search body; results from all types are collected into one list.
                    String body = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmRoleSearchServices><RoleType>{0}</RoleType></urn:GracIdmRoleSearchServices></soapenv:Body> </soapenv:Envelope>", roleType.trim());
                    allRoles.addAll(grcSDKService.executeEndPoint(grcSDKService.createEndpointForRoleAggregation(body)));
                }
                List<Resource> roles = null;
                // No roles across all types is treated as a permission error; it is caught below
                // and passed to the exception handler.
                if (Util.isEmpty(allRoles)) {
                    throw new ConnectorException(new Message("sapgrc_permission_error"));
                } else {
                    // distinct removes roles returned by more than one role-type search, using the
                    // equals of Resource.
                    roles = allRoles.stream().distinct().collect(Collectors.toList());
                }
                int roleSize = roles.size();
                log.info(() -> "Time taken to fetch " + roleSize + " roles from GRC system is " + getTimeDiff(start) + "ms");
                // Roles go to the iterator in batches of 100, so 250 roles become batches of 100,
                // 100 and 50.
                List<List<Resource>> roleBucket = Util.partition(roles, 100);
                iter = new SAPGRCConnectorRoleIterator(app, this, jcoDestination, roleBucket.iterator());
            }
        } catch (Exception e) {
            this.sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.ITERATE);
        }
        return iter;
    }

    /**
     *
     * @param start  Start Time of operation
     * @return Time taken for operation in milli seconds
     */
    public long getTimeDiff(Instant start) {
        // Wall-clock milliseconds from start to now, used only for the timing logs.
        Instant end = Instant.now();
        return Duration.between(start, end).toMillis();
    }

    /**
     *
     * @return List<String> list of user ids
     * @throws ConnectorException if user ids can't be fetched
     */
    private List<String> getUserIds() throws ConnectorException {
        List<String> userIds = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        fields.add("USER_ID");
        Instant start = Instant.now();
        // Reads the USER_ID column of every GRACUSER row; the empty condition list applies no
        // filter.
        List<String> result = querySAPTable(jcoDestination, "GRACUSER", conditions, fields, "DATA", "/");
        if (!Util.isEmpty(result)) {
            // Null or empty rows are dropped and the rest trimmed; an empty result gives an empty
            // list and skips the timing log.
            result.stream().filter(Util::isNotNullOrEmpty).forEach(user -> {
                userIds.add(user.trim());
            });
            log.info(() -> "Time taken to fetch " + userIds.size() + " userIds from GRC system is " + getTimeDiff(start) + "ms");
        }
        return userIds;
    }

    /**
     * Performs the provisioning operations of the plan's account requests and returns the result.
     * @param plan Plan used to do the provisioning.
     * @return ProvisioningResult The result for the provisioning operation.
     * @throws ConnectorException If failed
     * @throws GeneralException If failed
     */
    @Override
    public ProvisioningResult provision(final ProvisioningPlan plan) throws ConnectorException, GeneralException {
        // The overall result is always committed; each request's own outcome is stored on its
        // AccountRequest by the provisioner.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        log.info(() -> "Polling interval set for provisioning operation is : " + getStringAttribute("provisioningStatusCheckInterval") + "mins");
        app.setAttribute("user", getStringAttribute("grc_user_id"));
        if(!Util.isIdentityNow()) {
            app.setAttribute("password", getEncryptedAttribute("grc_password"));
        }
        final List<ProvisioningPlan.AccountRequest> accReqs = plan.getAccountRequests();
        // Requests run in plan order; an unsupported operation throws in the middle of the loop,
        // after the earlier requests have already been sent.
        for (ProvisioningPlan.AccountRequest accountReq : accReqs) {
            final ProvisioningPlan.ObjectOperation operation = accountReq.getOp();
            if (ProvisioningPlan.ObjectOperation.Create.equals(operation)) {
                accountReq.setResult(sapGRCProvisioner.createUser(accountReq));
            } else if (ProvisioningPlan.ObjectOperation.Modify.equals(operation)) {
                accountReq.setResult(sapGRCProvisioner.modifyUser(accountReq));
            } else if (ProvisioningPlan.ObjectOperation.Disable == operation) {
                accountReq.setResult(sapGRCProvisioner.disableUser(accountReq));
            } else if (ProvisioningPlan.ObjectOperation.Enable == operation) {
                accountReq.setResult(sapGRCProvisioner.enableUser(accountReq));
            } else {
                throw new UnsupportedOperationException(new Message("sapgrc_invalid_operation", operation).getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Gets the details of provisioning status and details for provisioning request with provided provisionRequestID.
     * @param id providionRequestId
     * @return ProvisioningResult The result for the provisioning operation.
     * @throws ConnectorException If failed
     * @throws GeneralException If failed
     */
    public ProvisioningResult checkStatus(final String id) throws ConnectorException, GeneralException {
        app.setAttribute("user", getStringAttribute("grc_user_id"));
        if(!Util.isIdentityNow()) {
            app.setAttribute("password", getEncryptedAttribute("grc_password"));
        }
        ProvisioningResult result = new ProvisioningResult();
        try {
            // Any failure becomes a failed result carrying the exception's message instead of
            // being thrown, so callers must check the status.
            result = sapGRCProvisioner.checkStatus(id);
        } catch (Exception e) {
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(e.getLocalizedMessage());
            log.error(() -> "Error while checking status for Provision Request ID " + id, e);
        }
        return result;
    }

    /**
     * Fetches the specific object with connector.
     * @param identity Unique object id to be searched.
     * @param objectType Type of object.
     * @return ResourceObject The requested object
     * @throws ConnectorException If failed.
     */
    public ResourceObject getObject(String identity, String objectType) throws ConnectorException {
        ResourceObject roleObject = null;
        // The flag is set before anything else, so the role built later by getRole is returned
        // even if it falls outside the process filters.
        isGetObjOperation = true;
        app.setAttribute("user", getStringAttribute("grc_user_id"));
        try {
            if(!Util.isIdentityNow()) {
                app.setAttribute("password", getEncryptedAttribute("grc_password"));
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        // Matching of the object type below is case-sensitive, unlike in iterateObjects; each call
        // opens a fresh destination and stores it in the shared field.
        jcoDestination = connect();
        // The RFC provider is built on every call, with the schema of the requested object type.
        sapgrcRFCServiceProvider = new SAPGRCRFCServiceProvider(getSchema(objectType), this, jcoDestination);
        if ("account".equals(objectType)) {
            List<String> listofUserId = new ArrayList<>();
            // User ids are upper-cased before lookup, so "jdoe" is searched as "JDOE".
            listofUserId.add(identity.toUpperCase());
            List<ResourceObject> listofUsers = sapgrcRFCServiceProvider.getUserDetails(listofUserId, "GetObject");
            if (null == listofUsers || listofUsers.isEmpty()) {
                throw new ObjectNotFoundException("Object not found " + identity);
            } else {
                roleObject = listofUsers.get(0);
            }
        } else if ("group".equals(objectType)) {
            roleObject = getRole(identity, jcoDestination);
        } else {
            throw new UnsupportedOperationException("getObject operation not supported for " + objectType);
        }
        return roleObject;
    }

    /**
     *
     * @param identity uuid of role
     * @param jcoDestination jco destination object
     * @return ResourceObject role object of requested role
     * @throws ConnectorException if role details can't be fetched
     */
    private ResourceObject getRole(String identity, final JCoDestination jcoDestination) throws ConnectorException {
        String roleName = null;
        String system = null;
        String uuid = null;
        ResourceObject roleObject = null;
        try {
            // Resolves the uuid through RFC to the role name, system and UUID that the web service
            // lookup needs.
            Map<String, Object> roleDetails = sapgrcRFCServiceProvider.getRoleNameFromUUID(identity, jcoDestination);
            if (!Util.isEmpty(roleDetails)) {
                roleName = (String) roleDetails.get("ROLE_NAME");
                system = (String) roleDetails.get("System");
                uuid = (String) roleDetails.get("UUID");
            }
            // A uuid that resolves to no role name is not found.
            if (null == roleName) {
                throw new ObjectNotFoundException("Object not found " + identity);
            }
            Instant start = Instant.now();
            // Role details are fetched over SOAP by role name and system.
            EndpointConfig endPointConfig = grcSDKService.createEndpointForSingleRoleDetails(roleName, system);
            List<Resource> roleMap = grcSDKService.executeEndPoint(endPointConfig);
            log.debug(() -> "Time taken to fetch details of role " + identity + " is : " + getTimeDiff(start) + "ms");
            if (Util.isEmpty(roleMap)) {
                throw new ObjectNotFoundException("Object not found " + identity);
            } else {
                // The UUID put on the first entry lets getRoleDetails use it directly instead of
                // looking it up again through RFC.
                roleMap.get(0).put("UUID", uuid);
                List<ResourceObject> roList = getRoleDetails(roleMap);
                if (!Util.isEmpty(roList)) {
                    // Stays null when getRoleDetails returns nothing, and null is also what a role
                    // rejected by buildRoleObject yields.
                    roleObject = roList.get(0);
                }
            }
        } catch (ObjectNotFoundException e) {
            // ObjectNotFoundException is rethrown as it is so that callers can tell a missing role
            // apart from other failures, which get wrapped.
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return roleObject;
    }

    /**
     *  Builds the role object; the native id and display name are prefixed
     *  with the system in case the system is not null.
     *
     * @param jcoDestination jco destination object
     * @param roleMap map which contains role details
     * @param uuid Role uuid
     * @return ResourceObject Populated RO
     */
    public ResourceObject buildRoleObject(final JCoDestination jcoDestination, final Map<String, Object> roleMap, final String uuid) throws CloneNotSupportedException {
        ResourceObject obj = null;
        String roleType = (String) roleMap.get("Role Type");
        String roleName = (String) roleMap.get("Role Name");
        String system = (String) roleMap.get("System");
        String nativeId = uuid;
        String roleDisplayName = roleName;
        // A role with no uuid is skipped with a warning and null is returned, except PRF and PDP
        // roles, which are built from their name instead.
        if (!Util.isNotNullOrEmpty(uuid) && !"PRF".equals(roleType) && !"PDP".equals(roleType)) {
            log.warn(() -> "No role uuid found for role " + roleName);
        } else {
            // With a system the id is prefixed: system "ERP", type "BUS", uuid "abc", name
            // "Z_ROLE" gives id "ERP/abc" and display "ERP/Z_ROLE"; a PRF or PDP role gives id
            // "ERP/Z_ROLE". Without a system the id stays the uuid passed in.
            if (Util.isNotNullOrEmpty(system)) {
                if (!"PRF".equals(roleType) && !"PDP".equals(roleType)) {
                    nativeId = system + "/" + uuid;
                } else {
                    nativeId = system + "/" + roleName;
                }
                roleDisplayName = system + "/" + roleName;
            }
            obj = createFinalRO(roleMap, nativeId, roleDisplayName);
        }
        return obj;
    }

    /**
     *
     * @param roleMap map to create resource object
     * @param nativeId uuid incase of PFCG, roleName in case of PDP
     * @param roleDisplayName roleDisplayName systemname appended in case of non null system
     * @return ResourceObject final resource object to be returned
     */
    private ResourceObject createFinalRO(final Map<String, Object> roleMap, final String nativeId, final String roleDisplayName) throws CloneNotSupportedException {
        ResourceObject obj = null;
        // Writes the native id into the caller's map as well as into the attributes copied below.
        roleMap.put("Role UUID", nativeId);
        Attributes resourceObjMap = new Attributes();
        resourceObjMap.putAll(roleMap);
        String subProcess = (String) roleMap.get("Sub Process");
        String busProcess = (String) roleMap.get("Business Process");
        String status = (String) roleMap.get("Role Status");
        // Extra attributes are fetched one role at a time only when all three of these fields are
        // empty, and only the first result is merged in.
        if (Util.isNullOrEmpty(subProcess) && Util.isNullOrEmpty(busProcess) && Util.isNullOrEmpty(status)) {
            List<Map<String, Object>> roleAttrs = grcSDKService.getAdditionalRoleAttrs(roleMap);
            if (!Util.isEmpty(roleAttrs)) {
                resourceObjMap.putAll(roleAttrs.get(0));
            }
        }
        subProcess = (String) resourceObjMap.get("Sub Process");
        busProcess = (String) resourceObjMap.get("Business Process");
        boolean isPresentInFilter = true;
        // Filters match exactly on comma-split values with no trimming: with "Finance,HR" a
        // business process "HR" passes, but with "Finance, HR" it does not. The sub-process filter
        // is checked only if the business filter passed.
        if(!isGetObjOperation) {
            if (!Util.isEmpty(businessProcessFilter)) {
                List<String> busProcessFilterLs = Arrays.asList(businessProcessFilter.split(","));
                if (Util.isEmpty(busProcess) || !busProcessFilterLs.contains(busProcess)) {
                    isPresentInFilter = false;
                }
            }
            if (isPresentInFilter && !Util.isEmpty(subProcessFilter)) {
                List<String> subProcessFilterLs = Arrays.asList(subProcessFilter.split(","));
                if (Util.isEmpty(subProcess) || !subProcessFilterLs.contains(subProcess)) {
                    isPresentInFilter = false;
                }
            }
        } else {
            // The flag is used up by the first role built, so later roles in the same run are
            // filtered again.
            isGetObjOperation = false;
        }
        // A filtered-out role yields null, which getRoleDetails still adds to its list.
        if (isPresentInFilter) {
            obj = new ResourceObject(nativeId, roleDisplayName, "group");
            obj.setAttributes(resourceObjMap);
        }
        return obj;
    }

    /**
     *  updates resource object with role details
     *
     * @param roleList role details
     * @return resource object list
     */
    public List<ResourceObject> getRoleDetails(List<Resource> roleList) throws ConnectorException, CloneNotSupportedException {
        List<ResourceObject> roList = new ArrayList<>();
        // A local map, distinct from the roleDetails field, holding extra attributes keyed by
        // "Landscape/Role Name".
        Map<String, Attributes<String, Object>> roleDetails = new HashMap<>();
        Schema groupSchema = app.getSchema("group");
        // Created lazily with the group schema when no earlier getObject or iteration has set it.
        if (null == sapgrcRFCServiceProvider) {
            sapgrcRFCServiceProvider = new SAPGRCRFCServiceProvider(getSchema("group"), this, jcoDestination);
        }
        try {
        // Extra details are fetched in bulk only when the group schema defines at least one of
        // these three attributes.
        if (groupSchema.getAttributeDefinition("Business Process") != null || groupSchema.getAttributeDefinition("Sub Process") != null || groupSchema.getAttributeDefinition("Role Status") != null) {
            roleDetails = sapgrcRFCServiceProvider.getAdditionalRoleDetails(roleList);
        }
        for (Resource ro : roleList) {
            // The key has the same Landscape/Role Name form as the keys of the bulk details map,
            // so each role picks up its own entry.
            String rolekey = ro.get("Landscape") + "/" + ro.get("Role Name");
            if (!Util.isEmpty(roleDetails) && roleDetails.containsKey(rolekey)) {
                ro.putAll(roleDetails.get(rolekey));
            }
            String uuid = (String) ro.get("UUID");
            // UUID is taken out so it does not become a role attribute; when it is missing, an RFC
            // lookup by role supplies it.
            ro.remove("UUID");
            if (Util.isNullOrEmpty(uuid)) {
                uuid = sapgrcRFCServiceProvider.getRoleUUID(ro, jcoDestination);
            }
            // The child-role hierarchy is looked up only when the schema defines Associated Child
            // Roles, because it costs one RFC call per BUS or COM role.
            if (null != groupSchema.getAttributeDefinition("Associated Child Roles")) {
                getTechnicalRolesHierarchy(ro, uuid);
            }
            roList.add(buildRoleObject(jcoDestination, ro, uuid));
        }
        }
        catch (ConnectorException e) {
            log.warn(() -> "Exception occured while getting technical roles details.", e);
            if (null != e.getMessage() && e.getMessage().contains("NOT_AUTHORIZED")) {
                sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.ITERATE);
            }
        }

        return roList;
    }

    /**
     * get technical roles present within business and composite roles
     * @param roleMap
     * @param roleUUID
     */
    public void getTechnicalRolesHierarchy(Map<String, Object> roleMap, String roleUUID) throws ConnectorException {
        try {
            String roleType = null;
            if (null != roleMap.get("Role Type")) {
                roleType = (String) roleMap.get("Role Type");
            }
            List<String> associatedChildRoles = null;
            // Only BUS and COM roles, matched case-insensitively, have child roles looked up; any
            // other type leaves the map unchanged.
            if ("BUS".equalsIgnoreCase(roleType)) {
                associatedChildRoles = sapgrcRFCServiceProvider.getBUSHierarchy(roleUUID, jcoDestination);
            } else if ("COM".equalsIgnoreCase(roleType)) {
                associatedChildRoles = sapgrcRFCServiceProvider.getCOMHierarchy(roleUUID, jcoDestination);
            }
            // An empty or null child list is not stored, so the attribute is missing rather than
            // empty.
            if (!Util.isEmpty(associatedChildRoles)) {
                roleMap.put("Associated Child Roles", associatedChildRoles);
            }
        } catch (ConnectorException e) {
            // Failures here are logged and swallowed so the role is still built without children,
            // unless the message contains NOT_AUTHORIZED.
            log.warn(() -> "Exception occured while getting technical roles inside Businessand Composite role.", e);
            if (null != e.getMessage() && e.getMessage().contains("NOT_AUTHORIZED")) {
                sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.ITERATE);
            }
        }
    }

    /**
     * Tests the role details web service.
     * @throws CloneNotSupportedException
     */
    public void testRoleDetailsWebService() throws CloneNotSupportedException {
        // Calls the endpoint with fixed arguments; success is logged only when executeEndPoint
        // returns without throwing.
        EndpointConfig endpointConfig = grcSDKService.createEndpointForRoleDetails("DUMMYTC", "DUMMYTC");
        grcSDKService.executeEndPoint(endpointConfig);
        log.debug(() -> "Connection to Role Details Web Service is Successful.");
    }

    /**
     * Tests the role search web service.
     * @throws CloneNotSupportedException
     */
    public void testRoleSearchWebService() throws CloneNotSupportedException {
        // Uses the same single-role endpoint that getRole uses, so a pass here shows that
        // getObject for groups can reach the service.
        EndpointConfig endpointConfig = grcSDKService.createEndpointForSingleRoleDetails("DUMMYTC", "DUMMYTC");
        grcSDKService.executeEndPoint(endpointConfig);
        log.debug(() -> "Connection to Role Search Web Service is Successful.");
    }

    /**
     * Tests the request details web service.
     * @throws CloneNotSupportedException
     */
    public void testRequestDetailsWebService() throws CloneNotSupportedException {
        // Builds the request-details SOAP body with a fixed request number through MessageFormat;
        // only an exception from the call counts as a failure.
        EndpointConfig tcEndPoint = grcSDKService.createEndpointForRequestDetails(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmReqDetailsServices><RequestNumber>{0}</RequestNumber></urn:GracIdmReqDetailsServices></soapenv:Body> </soapenv:Envelope>", "DUMMYTC"));
        grcSDKService.executeEndPoint(tcEndPoint);
        log.debug(() -> "Connection to Role Search Web Service is Successful.");
    }

}
