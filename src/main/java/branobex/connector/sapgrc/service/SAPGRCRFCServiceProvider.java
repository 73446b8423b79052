/*
 * Reads user, role and profile data from GRC tables through RFC table reads on one JCo destination
 * and turns each user into a ResourceObject shaped by the schema. getUserDetails is the main path:
 * it makes sure the server timestamp is known, builds one condition per user, reads basic details
 * (which also refill masterSystemMap), then per-connector details, optional manager and
 * department, and, when the schema has Roles, assigned roles and profiles. While role rows are
 * parsed, role ids are queued in roleListInExecution and businessRoleListInExecution;
 * buildRoleDetails then fills the role cache held by the connector service, and the role list of
 * each user is pruned against that cache. The public role methods resolve UUIDs, names,
 * hierarchies and extra attributes for role objects and share the same query helpers. Every call
 * on one instance reads and updates the same chunk counter, queues and master-system map.
 */
package branobex.connector.sapgrc.service;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.sapgrc.dto.Role;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Fetches user and role details from the SAP GRC tables using RFC calls to
 * the SAP systems via SAP JCo.
 */
public class SAPGRCRFCServiceProvider {

	/**
	 * The Logger
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCRFCServiceProvider.class);

	/**
	 * Connector service used for the SAP queries and the role caches
	 */
	private SAPGRCConnectorService sapGRCConnectorService;

	/**
	 * Schema whose attribute definitions decide which values are parsed into each user map; it is
	 * also passed to defaultTransformObject to build the returned ResourceObjects.
	 */
	private Schema schema;
	/**
	 * Jco destination object
	 */
	private JCoDestination jcoDestination;

	/**
	 * Alternation of prefixes taken from the debugProfileFilter application attribute, or "T-|T_"
	 * when that attribute is absent; it only feeds the pattern field.
	 */
	private String profileFilter;

	/**
	 * Comma-separated role types (for example "COM,BUS,PRF"), or null when roleTypeFilter is not
	 * configured; getUserDetails applies it to every operation except GetObject.
	 */
	private String roleTypeFilterConf;

	/**
	 * When true, a role entry that carries a system prefix or a "B-" marker and is not found in
	 * the role cache is dropped from the user's Roles and logged at debug level.
	 */
	private boolean skipBlankAcRefIdRoles;

	/**
	 * Comma-separated business process values; a role is kept only if its cached Role has one of
	 * them. Null when businessProcessFilter is not configured.
	 */
	private String businessProcessFilterConf;

	/**
	 * Comma-separated sub process values, used the same way as the business process filter against
	 * Role.getSubProcess.
	 */
	private String subProcessFilterConf;

	/**
	 * user id to the system of its basic details
	 */
	private Map<String, String> masterSystemMap = new HashMap<>();

	// roleList in each cycle
	private List<String> roleListInExecution;
	
	/**
	 * Business role ids queued by buildUserRoleMap from the fourth GRACUSERROLE column;
	 * populateBUSRoleOtherDetails queries GRACROLE for them, and ids already in the role cache are
	 * removed first.
	 */
	private List<String> businessRoleListInExecution;

	/**
	 * Counts getUserDetails calls on this instance; the per-query timing logs run only while it
	 * equals 1, so only the first chunk's query timings are logged.
	 */
	private int chunkNum;
	
	/**
	 * regex built from profileFilter; matching profiles are skipped
	 */
	private String pattern;


	/**
	 * Maximum number of conditions sent in a single query
	 */
	static final int MAX_USER_CHUNK_SIZE = 100;
	/**
	 * Role cache size above which the cached role details are cleared
	 */
	private static final int MAX_ROLE_SIZE_CACHE = 1000;
	
	/**
	 * Size above which the account-reference-id to role-id mapping of the connector service is
	 * emptied at the start of getUserDetails.
	 */
	private static final int MAX_ACCREF_SIZE_CACHE = 2000;

	/**
	 * @param schema
	 * @param sapGRCConnectorService
	 * @param jcoDestination
	 */
	public SAPGRCRFCServiceProvider(Schema schema, SAPGRCConnectorService sapGRCConnectorService,
			JCoDestination jcoDestination) {
		// Queues start empty; buildUserRoleMap adds to them and buildRoleDetails drains them, so
		// the constructor must not leave them null.
		roleListInExecution = new ArrayList<>();
		businessRoleListInExecution = new ArrayList<>();
		this.schema = schema;
		this.sapGRCConnectorService = sapGRCConnectorService;
		this.jcoDestination = jcoDestination;
		// When debugProfileFilter is absent the default "T-|T_" applies, so profiles or roles
		// starting with "T-" or "T_" are skipped.
		this.profileFilter = sapGRCConnectorService.getApplication().getAttributes().containsKey("debugProfileFilter")
				? (String) sapGRCConnectorService.getApplication().getAttributeValue("debugProfileFilter")
				: "T-|T_";
		// Anchored regex built from the filter; with the default it becomes "^(T-|T_).*", so
		// "T-ADMIN" matches and "ADMIN" does not. buildUserRoleMap uses it to skip three-column
		// rows.
		pattern = "^(" + profileFilter + ").*";
		// Null means no role type filter; the String cast is applied to the result of the
		// conditional, so a missing attribute yields null without a cast failure.
		this.roleTypeFilterConf = (String) (sapGRCConnectorService.getApplication().getAttributes()
				.containsKey("roleTypeFilter") ? sapGRCConnectorService.getApplication().getAttributeValue("roleTypeFilter")
				: null);
		
		// Same lookup pattern as the role type filter: null when the businessProcessFilter
		// attribute is missing.
		this.businessProcessFilterConf = (String) (sapGRCConnectorService.getApplication().getAttributes()
				.containsKey("businessProcessFilter")
						? sapGRCConnectorService.getApplication().getAttributeValue("businessProcessFilter") : null);
		
		// Null when the subProcessFilter attribute is missing, which disables the sub process
		// check.
		this.subProcessFilterConf = (String) (sapGRCConnectorService.getApplication().getAttributes()
				.containsKey("subProcessFilter")
						? sapGRCConnectorService.getApplication().getAttributeValue("subProcessFilter") : null);
		
		// Defaults to true, so roles without a cached account reference entry are skipped unless
		// the application sets this attribute to false.
		this.skipBlankAcRefIdRoles = sapGRCConnectorService.getApplication().getAttributes()
				.getBoolean("skipBlankAcRefIdRoles", true);

	}

	/**
	 * Append the user details received in the latest iteration to those received previously
	 * @param userDetails
	 * @param currentUserDetails
	 */
	private void appendUsersDetails(Map<String, Map<String, Object>> userDetails,
			Map<String, Map<String, Object>> currentUserDetails) {
		// Only users already present in userDetails are extended; entries for user ids that the
		// basic-detail query did not return are ignored, and existing keys are overwritten by
		// putAll.
		currentUserDetails.forEach((skey, svalue) -> {
			if(userDetails.containsKey(skey)) {
				userDetails.get(skey).putAll(svalue);
			}
		});
	}

	/**
	 * @param userIds
	 * @param operation
	 * @return List<ResourceObject>
	 * @throws ConnectorException
	 */
	public List<ResourceObject> getUserDetails(List<String> userIds, String operation) throws ConnectorException {
		List<ResourceObject> roList = new ArrayList<>();
		Instant start = Instant.now();
		// Incremented before any query so that the first call runs with chunkNum 1 and logs its
		// query timings.
		chunkNum++;
		// The role cache is emptied once it holds more than 1000 entries; the following
		// buildRoleDetails then re-queries every role of this chunk, since nothing is cached
		// anymore.
		if (null != sapGRCConnectorService.getRoleDetails()
				&& sapGRCConnectorService.getRoleDetails().size() > MAX_ROLE_SIZE_CACHE) {
			sapGRCConnectorService.getRoleDetails().clear();
		}
		// Same bound for the account reference mapping, at 2000 entries; populateRoleOtherDetails
		// looks up role ids through this mapping, so it is refilled by
		// populateAccountRoleRefIdMapping in the same call.
		if (null != sapGRCConnectorService.getAcRefRoleIdMapping()
				&& sapGRCConnectorService.getAcRefRoleIdMapping().size() > MAX_ACCREF_SIZE_CACHE) {
			sapGRCConnectorService.getAcRefRoleIdMapping().clear();
		}
		Map<String, Map<String, Object>> userDetails = new HashMap<>();
		List<String> conditionsForRole = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		String userId;
		try {
			// The server timestamp is fetched once per service and reused as the validity date in
			// the role conditions; a failure here is logged and rethrown, ending the whole call.
			if(sapGRCConnectorService.getServerDateTS() == null) {
				sapGRCConnectorService.getServerDateTime(jcoDestination);
			}
		} catch (ConnectorException e) {
			log.error(() -> "Error while getting server timestamp. Terminating aggregation. ", e);
			throw e;
		}
		// constructing IN clause
		// Escape ' in user ids to avoid INVALID_SYNTAX_ERROR error
		Iterator<String> userItr = userIds.stream().filter(Util::isNotNullOrEmpty).iterator();
		while (userItr.hasNext()) {
			userId = userItr.next();
			if (userId.contains("'")) {
				// Single quotes are doubled so the literal stays valid, for example O'NEIL becomes
				// O''NEIL inside the IN clause.
				userId = userId.replace("'", "''");
			}
			conditions.add("USER_ID IN ('" + userId + "')");
			// Role conditions come in pairs, user then validity window: for users U1 and U2 with
			// timestamp T the list is "OR USER_ID IN ('U1') AND", "VALID_FROM LE 'T' AND VALID_TO
			// GE 'T'", "OR USER_ID IN ('U2') AND", and the same validity line again.
			conditionsForRole.add("OR USER_ID IN ('" + userId + "') AND");
			conditionsForRole.add("VALID_FROM LE '" + sapGRCConnectorService.getServerDateTS() + "' AND VALID_TO GE '"
					+ sapGRCConnectorService.getServerDateTS() + "'");

		}
		// The first pair must not start with OR, so "OR " is stripped from element 0; this needs
		// at least one non-empty user id, because get(0) on an empty list throws.
		conditionsForRole.set(0, conditionsForRole.get(0).replaceFirst("OR ", StringUtils.EMPTY));
		// Basic details run first: only users returned here become keys of userDetails, later
		// queries only add attributes to those keys, and buildUserDetails refills masterSystemMap,
		// which getUserOtherDetails needs to decide IIQDisabled.
		userDetails.putAll(getUserBasicDetails(conditions));
		getUserOtherDetails(conditions, userDetails);
		// masterSystemMap is emptied once the per-connector details are parsed, so no system
		// mapping carries over to the next chunk.
		if(null != masterSystemMap)
			masterSystemMap.clear();
		// The extra GRACUSER read for manager and department runs only when the schema defines at
		// least one of the two attributes.
		if (null != schema.getAttributeDefinition("Department") || null != schema.getAttributeDefinition("Manager ID")) {
			appendUsersDetails(userDetails, getManagerDeptDetails(conditions));
		}
		if (null != schema.getAttributeDefinition("Roles")) {
			// MultiValueMap.put appends to a collection per key, so each user id collects every
			// role or profile entry from both queries.
			MultiMap userAccessDetails = new MultiValueMap();
			MultiMap userAccessDetailsForIterate = new MultiValueMap();
			// Roles are read with the paired user and validity conditions, while profiles below
			// use only the plain user conditions.
			Map<String, Object> userRoles = getUserRoles(new ArrayList<>(conditionsForRole));
			if (!Util.isEmpty(userRoles)) {
				userAccessDetails.putAll(userRoles);
			}
			Map<String, Object> profileDetails = getUserProfiles(new ArrayList<>(conditions));
			if (!Util.isEmpty(profileDetails)) {
				userAccessDetails.putAll(profileDetails);
			}
			List<String> roleTypeFilter = null;
			List<String> businessProcessFilter = null;
			List<String> subProcessFilter = null;
			// For GetObject the three filters stay null and become empty lists below, so a
			// single-object fetch keeps all roles regardless of the configured filters.
			if (!"GetObject".equals(operation)) {
				roleTypeFilter = Util.isNotNullOrEmpty(roleTypeFilterConf) ? Arrays.asList(roleTypeFilterConf.split(","))
						: null;
				businessProcessFilter = Util.isNotNullOrEmpty(businessProcessFilterConf)
						? Arrays.asList(businessProcessFilterConf.split(",")) : null;
				subProcessFilter = Util.isNotNullOrEmpty(subProcessFilterConf)
						? Arrays.asList(subProcessFilterConf.split(",")) : null;
			}

			// Must follow getUserRoles and getUserProfiles, because buildUserRoleMap queued the
			// role ids that buildRoleDetails looks up; the pruning below relies on the type,
			// process and child roles it caches.
			buildRoleDetails();
			// copy the access details so that the original map can be updated
			// while iterating
			if (!Util.isEmpty(userAccessDetails)) {
				// The loop iterates this copy while userAccessDetails is changed inside it, so
				// iteration never sees the remove and put calls.
				userAccessDetailsForIterate.putAll(userAccessDetails);
			}

			// The lambda needs effectively final lists; a null filter becomes an empty list, which
			// the checks below read as no filter.
			List<String> roleTypeFilterForLambda = new ArrayList<>(roleTypeFilter!=null? roleTypeFilter:new ArrayList<>());
		    List<String> busProcessFilterLambda = new ArrayList<>(businessProcessFilter!=null?businessProcessFilter:new ArrayList<>());
		    List<String> subProcessFilterLambda = new ArrayList<>(subProcessFilter!=null?subProcessFilter:new ArrayList<>());
			userAccessDetailsForIterate.forEach((BiConsumer<String, Object>) (key, value) -> {
				// Stays null for a user with no role entries and no kept profiles, in which case
				// Roles is set to null for that user.
				List<String> roleListFinal = null;
				List<String> invalidRoleList = new ArrayList<>();
				// Entries are "SYSTEM/ROLE" for rows without a business role, "B-ROLE" for a
				// technical role assigned through a business role, and the bare business role id
				// from the fourth column.
				List<String> userAllRoles = (List<String>) userRoles.get(key);
				if (value != null) {
					if (!Util.isEmpty(userAllRoles)) {
						roleListFinal = new ArrayList<>(userAllRoles);
						for (String str : userAllRoles) {
							// A slash marks a system-qualified role, whose id is the part after
							// the slash, for example "S1/R7" gives R7; a bare id is treated as a
							// business role.
							boolean notBusinessRole = str.contains("/");
							String roleId = notBusinessRole ? str.split("/")[1] : str;
							// "B-" entries never reach the final list; the prefix is stripped and
							// the id is then checked like a technical role, so a composite one
							// still removes its child roles.
							if (StringUtils.startsWith(str, "B-")) {
								roleListFinal.remove(str);
								str = StringUtils.removeStart(str, "B-");
								notBusinessRole = true;
								roleId = str;
							}
							// known role: for composite roles, get child roles and
							// remove them from role list
							if (notBusinessRole
									&& sapGRCConnectorService.getRoleDetails().containsKey(roleId)) {
								String type = sapGRCConnectorService.getRoleDetails().get(roleId).getType();
								// for Composite roles, remove child roles
								if (Util.isNotNullOrEmpty(type) && type.equalsIgnoreCase("COM")) {
									List<String> childRoles = sapGRCConnectorService.getRoleDetails().get(roleId)
											.getChildRoles();
									for (String child : childRoles) {
										roleListFinal.removeIf(n -> n.contains(child));
									}
								}
							} else {
								// Only technical or "B-" entries can be dropped here; bare
								// business role ids fall through because notBusinessRole is false.
								if (notBusinessRole && skipBlankAcRefIdRoles) {
									roleListFinal.remove(str);
									invalidRoleList.add(str);
								}
							}
							boolean isNotPresentInFilter = false;
							if (!Util.isEmpty(roleTypeFilterForLambda)) {
								// A role missing from the cache survives the type filter only when
								// the filter includes "BUS"; a cached role survives only when its
								// type is listed. Example: filter "COM,BUS" drops a cached role of
								// type SIN but keeps an uncached business id.
								if ((sapGRCConnectorService.getRoleDetails().get(roleId) == null && !roleTypeFilterForLambda.contains("BUS"))
										|| (sapGRCConnectorService.getRoleDetails().get(roleId) != null && !roleTypeFilterForLambda
												.contains(sapGRCConnectorService.getRoleDetails().get(roleId).getType())))
									isNotPresentInFilter = true;

							}
							
							Role roleDetails = sapGRCConnectorService.getRoleDetails().get(roleId);
							// Checked only if the type filter kept the role; a role without cached
							// details never passes a non-empty business process filter.
							if (!isNotPresentInFilter && !Util.isEmpty(busProcessFilterLambda)
									&& (null       == roleDetails || !busProcessFilterLambda.contains(roleDetails.getBusinessProcess()))) {
								isNotPresentInFilter = true;
							}
							// Same rule for the sub process filter, applied only when both earlier
							// checks kept the role.
							if (!isNotPresentInFilter && !Util.isEmpty(subProcessFilterLambda)
									&& (null       == roleDetails || !subProcessFilterLambda.contains(roleDetails.getSubProcess()))) {
								isNotPresentInFilter = true;
							}
							if (isNotPresentInFilter)
								roleListFinal.remove(str);
						}
					}
					if (!Util.isEmpty(invalidRoleList)) {
						log.debug(() -> "Skipping roles due to invalid data." + "Skipped role ids: " + invalidRoleList
								+ " for user id " + key);
					}
				}
				// Profiles skip the composite, skip-blank and process checks; they are appended
				// when no role type filter is set or when the filter contains "PRF".
				if (!Util.isEmpty(profileDetails)) {
					List<String> profiles = (List<String>) profileDetails.get(key);
					if (!Util.isEmpty(profiles) && (Util.isEmpty(roleTypeFilterForLambda) || (!Util.isEmpty(roleTypeFilterForLambda) && roleTypeFilterForLambda.contains("PRF")))) {
						if (null == roleListFinal) {
							roleListFinal = new ArrayList<>();
						}
						roleListFinal.addAll(profiles);
					}
				}
				// The old collection is removed first, since MultiValueMap.put would otherwise add
				// roleListFinal to the existing values instead of replacing them.
				userAccessDetails.remove(key);
				userAccessDetails.put(key, roleListFinal);
				// Roles is set only for users returned by the basic-detail query; role rows for
				// other ids are dropped.
				if (userDetails.containsKey(key)) {
					userDetails.get(key).put("Roles", roleListFinal);
				}
			});
		}
		if (!Util.isEmpty(userDetails)) {
			// Each remaining user map becomes one ResourceObject, and null maps are skipped.
			userDetails.values().stream().filter(Objects::nonNull).forEach(userRODetail -> {
				roList.add(AbstractConnector.defaultTransformObject(schema, userRODetail));
			});
		}
		log.debug(() -> "Time taken to fetch and return user details of " + roList.size()
		+ " resource object for chunk " + chunkNum +" is : " + sapGRCConnectorService.getTimeDiff(start)
		+ "ms");
		return roList;
	}

	/**
	 * Build created role map required for processing
	 * 
	 * @throws ConnectorException
	 */
	private void buildRoleDetails() throws ConnectorException {
		// remove the roleList in above bucket that are already there in
		// cachedRoleDetails
		excludeCachedRoleFromRoleList(sapGRCConnectorService.getRoleDetails());
		// populate Account Reference Id for a particular role
		populateAccountRoleRefIdMapping();
		// populate role other details
		populateRoleOtherDetails(sapGRCConnectorService.getRoleDetails());
		// populate role other details for Business roles
		populateBUSRoleOtherDetails(sapGRCConnectorService.getRoleDetails());
		// populate child roles for role type composite roles
		populateChildRolesComposite(sapGRCConnectorService.getRoleDetails());
		// populate child roles for role type CUA composite roles
		populateChildRolesCompositeCUA(sapGRCConnectorService.getRoleDetails());
	}

	/**
	 * Remove the roles that are already in roleMap from roleList
	 * 
	 * @param roleDetails
	 */
	private void excludeCachedRoleFromRoleList(Map<String, Role> roleDetails) {
		// Removes queued ids that equal a key of the role cache, so
		// populateAccountRoleRefIdMapping queries only roles not yet cached.
		roleListInExecution.removeIf(e -> roleDetails.containsKey(e));
		businessRoleListInExecution.removeIf(e -> roleDetails.containsKey(e));
	}

	/**
	 * This method populates child Role details for CUA composite type roles
	 * 
	 * @param roleDetails
	 */
	private void populateChildRolesCompositeCUA(Map<String, Role> roleDetails) {
		// Reads the CUA composite relation for every cached role of type COM, compared ignoring
		// case, in chunks of at most 100 conditions, and adds each returned child id to the
		// composite's child role list. Errors are logged and not rethrown, so aggregation
		// continues without these children.
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		String lastCondition = null;
		fields.add("ROLEID1");
		fields.add("ROLEID2");
		// Build factor table multivalued condition
		roleDetails.forEach((k, v) -> {
			if (null != v) {
				String type = v.getType();
				if (Util.isNotNullOrEmpty(type) && type.equalsIgnoreCase("COM")) {
					conditions.add("ROLEID1 EQ '" + v.getRoleId() + "' OR");
				}
			}
		});
		if (!Util.isEmpty(conditions)) {
			try {
				List<List<String>> conditionsBucket = Util.partition(conditions, MAX_USER_CHUNK_SIZE);
				for (List<String> chunk : conditionsBucket) {
					// Each condition ends in " OR", so the last condition of each chunk is cut by
					// three characters: "ROLEID1 EQ 'R9' OR" becomes "ROLEID1 EQ 'R9'".
					lastCondition = chunk.get(chunk.size() - 1);
					chunk.set(chunk.size() - 1, lastCondition.substring(0, lastCondition.length() - 3));
					Instant start = Instant.now();
					List<String> result = this.sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination,
							"GRACRLCUARELAT", chunk, fields, "/");
					if (chunkNum == 1) {
						log.debug(() -> "Time taken to fetch child roles of compposite CUA role is : "
								+ sapGRCConnectorService.getTimeDiff(start) + "ms");
					}
					if (!Util.isEmpty(result)) {
						// Map the result values
						for (String row : result) {
							String[] valueColumnArray = row.split("/");
							// Rows come back as "PARENT/CHILD"; the parent is looked up by the
							// first column, which is one of the ids used in the conditions.
							roleDetails.get(valueColumnArray[0]).getChildRoles().add(valueColumnArray[1]);
						}
					}
				}
			} catch (ConnectorException e) {
				log.warn(() -> "Error while getting child role mappings for composite CUA roles.", e);
			}
		}

	}

	/**
	 * This method populates child Role details for configured landscapes for
	 * Composite type roles
	 * 
	 * @param roleDetails
	 */
	private void populateChildRolesComposite(Map<String, Role> roleDetails) {
		// Same chunked lookup as the CUA variant but against GRACRLCOMPRL, adding each child to
		// the composite Role found in the cache; failures are only logged.
		List<String> fields = new ArrayList<>();
		fields.add("COMP_ROLEID");
		fields.add("CHILD_ROLEID");
		String lastCondition = null;
		List<String> conditions = new ArrayList<>();
		roleDetails.forEach((key, value) -> {
			if (null != value) {
				String type = value.getType();
				if (Util.isNotNullOrEmpty(type) && type.equalsIgnoreCase("COM")) {
					conditions.add("COMP_ROLEID EQ '" + value.getRoleId() + "' OR");
				}
			}
		});
		if (!Util.isEmpty(conditions)) {
			try {
				List<List<String>> conditionsBucket = Util.partition(conditions, MAX_USER_CHUNK_SIZE);
				for (List<String> chunk : conditionsBucket) {
					lastCondition = chunk.get(chunk.size() - 1);
					// Drops the trailing " OR" of the chunk's last condition so the OPTIONS text
					// ends with a complete comparison.
					chunk.set(chunk.size() - 1, lastCondition.substring(0, lastCondition.length() - 3));
					Instant start = Instant.now();
					List<String> result = this.sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination,
							"GRACRLCOMPRL", chunk, fields, "/");
					if (chunkNum == 1) {
						log.debug(() -> "Time taken to fetch child roles of composite role is : "
								+ sapGRCConnectorService.getTimeDiff(start) + "ms");
					}
					if (!Util.isEmpty(result)) {
						// Map the result values
						for (String row : result) {
							String[] valueColumnArray = row.split("/");
							roleDetails.get(valueColumnArray[0]).getChildRoles().add(valueColumnArray[1]);
						}
					}
				}
			} catch (ConnectorException e) {
				log.warn(() -> "Error while getting child role mappings for composite roles.", e);
			}
		}
	}

	/**
	 * @param conditions
	 * @return Map<String, Attributes<String, Object>>
	 */
	private Map<String, Attributes<String, Object>> getUserBasicDetails(List<String> conditions) throws ConnectorException {
		// Columns are read in the order of the fields list, so buildUserDetails expects user id,
		// connector, first name, last name, email and phone at positions 0 to 5.
		Map<String, Attributes<String, Object>> userBasicDetails = new HashMap<>();
		List<String> fields = new ArrayList<>();
		fields.add("USER_ID");
		fields.add("CONNECTOR");
		fields.add("FIRST_NAME");
		fields.add("LAST_NAME");
		fields.add("EMAIL");
		fields.add("PHONE");
		List<String> result;
		try {
			Instant start = Instant.now();
			result = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSER", conditions,
					fields, "DATA", "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch basic user details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}
			if (!Util.isEmpty(result)) {
				userBasicDetails.putAll(buildUserDetails(result));
			}
		} catch (ConnectorException e) {
			// Unlike the role lookups, failures here are rethrown, so getUserDetails fails when
			// basic details cannot be read.
			log.warn(() -> "Error while getting user basic details.", e);
			throw e;
		}
		return userBasicDetails;
	}

	/**
	 * This method queries the user other details which contain User Group, User Type, Valid From, Status and Valid To.
	 * It also constructs the map containing the multi valued attributes 
	 * @param conditions
	 * @param userDetails
	 */
	private void getUserOtherDetails(List<String> conditions, Map<String, Map<String, Object>> userDetails) throws ConnectorException {
		// GRACUSERCONN returns one row per user and connector; the field order fixes the positions
		// 0 to 6 that buildUserOtherDetailsMap parses.
		List<String> fields = new ArrayList<>();
		fields.add("USER_ID");
		fields.add("CONNECTOR");
		fields.add("USER_GROUP");
		fields.add("USER_TYPE");
		fields.add("VALID_FROM");
		fields.add("INACTIVE");
		fields.add("VALID_TO");
		List<String> result;
		try {
			Instant start = Instant.now();
			result = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSERCONN",
					conditions, fields, "DATA", "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch user other details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}
			if (!Util.isEmpty(result)) {
				buildUserOtherDetailsMap(result, userDetails);
			}
		} catch (ConnectorException e) {
			log.warn(() -> "Error while getting user other details.", e);
			throw e;
		}
	}

	/**
	 * This method queries the user details which contain Department and Manager Id.
	 * @param conditions
	 * @return userManagerDeptDetails
	 */
	private Map<String, Map<String, Object>> getManagerDeptDetails(List<String> conditions) throws ConnectorException {
		// Reads GRACUSER a second time with only id, manager and department, producing maps that
		// appendUsersDetails merges into known users.
		Map<String, Map<String, Object>> userManagerDeptDetails = new HashMap<>();
		List<String> fields = new ArrayList<>();
		fields.add("USER_ID");
		fields.add("MANAGER_ID");
		fields.add("DEPARTMENT");
		List<String> result;
		try {
			Instant start = Instant.now();
			result = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSER", conditions,
					fields, "DATA", "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch user manager details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}

			if (!Util.isEmpty(result)) {
				userManagerDeptDetails.putAll(buildDepartmentManagerMap(result));

			}
		} catch (ConnectorException e) {
			log.warn(() -> "Error while getting user Department/Manager details.", e);
			throw e;
		}
		return userManagerDeptDetails;

	}

	/**
	 * This method query for roles assigned to a particular user.
	 * @param conditions
	 * @return userRolesDetails
	 */
	private Map<String, Object> getUserRoles(List<String> conditions) throws ConnectorException {
		// Results are grouped per user through buildUserRoleMap, which also queues role ids for
		// buildRoleDetails; the conditions are the user and validity pairs built by
		// getUserDetails.
		MultiMap userRolesDetails = new MultiValueMap();
		List<String> fields = new ArrayList<>();
		fields.add("USER_ID");
		fields.add("CONNECTOR");
		fields.add("ROLE_ID");
		fields.add("BUS_ROLEID");
		List<String> result;
		try {
			Instant start = Instant.now();
			result = this.sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination,
					"GRACUSERROLE", conditions, fields, "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch user roles details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}
			if (!Util.isEmpty(result)) {
				Map<String, Object> userDetailsMap = buildUserRoleMap(result);
				if (!Util.isEmpty(userDetailsMap)) {
					userRolesDetails.putAll(userDetailsMap);
				}

			}
		} catch (ConnectorException e) {
			log.warn(() -> "Error while getting roles assigned to a user.", e);
			throw e;
		}
		return userRolesDetails;
	}

	/**
	 * This method query for profiles( user types) assigned to a particular user
	 * @param conditions
	 * @return userRolesDetails
	 */
	private Map<String, Object> getUserProfiles(List<String> conditions) throws ConnectorException {
		// Profile rows have three columns, so buildUserRoleMap turns each into "SYSTEM/PROFILE"
		// unless the profile matches the pattern, and queues it in roleListInExecution as well.
		MultiMap userRolesDetails = new MultiValueMap();
		List<String> fields = new ArrayList<>();
		fields.add("USER_ID");
		fields.add("CONNECTOR");
		fields.add("PROFILE");
		List<String> result;
		try {
			Instant start = Instant.now();
			result = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACUSERPROFILE",
					conditions, fields, "DATA", "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch user profile details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}
			if (!Util.isEmpty(result)) {
				Map<String, Object> userDetailsMap = buildUserRoleMap(result);
				if (!Util.isEmpty(userDetailsMap)) {
					userRolesDetails.putAll(userDetailsMap);
				}

			}
		} catch (ConnectorException e) {
			log.warn(() -> "Error while getting profiles assigned to a user.", e);
			throw e;
		}
		return userRolesDetails;
	}
	
	/**
	 * This method iterates over the non basic user details, parses them and puts them
	 * into the given user details map.
	 * @param userDetails
	 * @param usersRODetails
	 */
	private void buildUserOtherDetailsMap(List<String> userDetails, Map<String, Map<String, Object>> usersRODetails) {
		// MultiValueMaps collect one value per connector row for a user, so a user on two systems
		// ends up with two entries per attribute, for example "S1/G1" and "S2/G2" for User Group.
		Map<String, Object> userGroup = new MultiValueMap();
		Map<String, Object> userType = new MultiValueMap();
		Map<String, Object> userValidTo = new MultiValueMap();
		Map<String, Object> userValidFrom = new MultiValueMap();
		Map<String, Object> userStatus = new MultiValueMap();

		if (!Util.isEmpty(userDetails)) {
			// Rows without the delimiter are skipped; String.split drops trailing empty columns,
			// so every position past the connector is guarded by a length check.
			userDetails.stream().filter(userRow -> userRow.contains("/")).forEach(user -> {
				String[] strAttr = user.split("/");
				int length = strAttr.length;
				final String userId = strAttr[0].trim();
				final String system = strAttr[1].trim();
				if (null != schema.getAttributeDefinition("User Group") && length >= 3
						&& Util.isNotNullOrEmpty(strAttr[2].trim())) {
					userGroup.put(userId, system + "/" + strAttr[2].trim());
				}
				// User Type is taken only from the row whose connector equals the System stored by
				// the basic details, so it holds the value of that one system.
				if (null != schema.getAttributeDefinition("User Type") && usersRODetails.get(userId) != null
						&& usersRODetails.get(userId).get("System") != null
						&& usersRODetails.get(userId).get("System").toString().equalsIgnoreCase(system)
						&& length >= 4 && Util.isNotNullOrEmpty(strAttr[3].trim())) {
					userType.put(userId, strAttr[3].trim());
				}
				if (null != schema.getAttributeDefinition("Valid From") && length >= 5
						&& Util.isNotNullOrEmpty(strAttr[4].trim()) && !"00000000".equalsIgnoreCase(strAttr[4].trim())) {
					userValidFrom.put(userId, system + "/" + strAttr[4].trim());
				}
				if (null != schema.getAttributeDefinition("Status") && length >= 6) {
					String status = "Active";
					// Any non-blank INACTIVE value marks the system entry Inactive; when that
					// row's system is the user's master system from masterSystemMap, the user map
					// also gets IIQDisabled set to true.
					if (Util.isNotNullOrEmpty(strAttr[5].trim())) {
						status = "Inactive";
						if (system.equalsIgnoreCase(masterSystemMap.get(userId))) {
							usersRODetails.get(userId).put("IIQDisabled", true);
						}
					}
					userStatus.put(userId, system + "/" + status);
				}
				if (null != schema.getAttributeDefinition("Valid To") && length >= 7
						&& Util.isNotNullOrEmpty(strAttr[6].trim()) && !"00000000".equalsIgnoreCase(strAttr[6].trim())) {
					userValidTo.put(userId, system + "/" + strAttr[6].trim());
				}
			});
			/**
			 * For multi valued attr populate directly the SAP System and the multi valued attr.
			 */
			if (!Util.isEmpty(userGroup)) {
				// Each collected attribute is written only if it has at least one value, so absent
				// attributes are left out of the user maps rather than set empty.
				prepareMultiValuedAttributes(userGroup, usersRODetails, "User Group");
			}
			if (!Util.isEmpty(userType)) {
				prepareMultiValuedAttributes(userType, usersRODetails, "User Type");
			}
			if (!Util.isEmpty(userValidFrom)) {
				prepareMultiValuedAttributes(userValidFrom, usersRODetails, "Valid From");
			}
			if (!Util.isEmpty(userValidTo)) {
				prepareMultiValuedAttributes(userValidTo, usersRODetails, "Valid To");
			}
			if (!Util.isEmpty(userStatus)) {
				prepareMultiValuedAttributes(userStatus, usersRODetails, "Status");
			}
		}
	}
	/**
	 * This method is used to prepare the user based multivalued attributes from the userDetails map.
	 * 
	 * @param userDetails
	 * @param usersRODetails
	 * @param attributeName
	 */
	private void prepareMultiValuedAttributes(Map<String, Object> userDetails, Map<String, Map<String, Object>> usersRODetails, String attributeName) {
		// Only users already in usersRODetails receive the attribute; the stored value is the
		// whole collection the MultiValueMap keeps for that user.
		userDetails.forEach((key, value) -> {
			if (usersRODetails.containsKey(key)) {
				Map<String, Object> userSpecificDetails = usersRODetails.get(key);
				userSpecificDetails.put(attributeName, value);
			}
		});
	}

	/**
	 * This method returns constructed map populated with all the user basic details for user object
	 * @param userDetails
	 * @return Map<String, Attributes<String, Object>>
	 */
	private Map<String, Attributes<String, Object>> buildUserDetails(List<String> userDetails) {
		Map<String, Attributes<String, Object>> usersRODetails = new HashMap<>();

		if (!Util.isEmpty(userDetails)) {
			// masterSystemMap is replaced on each non-empty result; when a user has several rows,
			// the last row decides both its master system and its basic attributes.
			masterSystemMap = new HashMap<>();
			userDetails.stream().filter(userRow -> userRow.contains("/")).forEach(user -> {
				Attributes<String, Object> userDetailsMap = new Attributes<>();
				String[] strAttr = user.split("/");
				int length = strAttr.length;
				// The master system is recorded even when the schema lacks System, because the
				// Status parsing uses it to decide IIQDisabled.
				masterSystemMap.put(strAttr[0].trim(), strAttr[1].trim());
				if (null != schema.getAttributeDefinition("System")) {
					userDetailsMap.put("System", strAttr[1].trim());
				}
				if (null != schema.getAttributeDefinition("First Name") && length >= 3
						&& Util.isNotNullOrEmpty(strAttr[2].trim())) {
					userDetailsMap.put("First Name", strAttr[2].trim());
				}
				if (null != schema.getAttributeDefinition("Last Name") && length >= 4
						&& Util.isNotNullOrEmpty(strAttr[3].trim())) {
					userDetailsMap.put("Last Name", strAttr[3].trim());
				}
				if (null != schema.getAttributeDefinition("Email") && length >= 5
						&& Util.isNotNullOrEmpty(strAttr[4].trim())) {
					userDetailsMap.put("Email", strAttr[4].trim());
				}
				if (null != schema.getAttributeDefinition("Phone") && length >= 6
						&& Util.isNotNullOrEmpty(strAttr[5].trim())) {
					userDetailsMap.put("Phone", strAttr[5].trim());
				}
				// User ID is always set, whatever the schema holds, and the same trimmed id is the
				// map key used by every later merge step.
				userDetailsMap.put("User ID", strAttr[0].trim());
				usersRODetails.put(strAttr[0].trim(), userDetailsMap);
			});
		}
		return usersRODetails;
	}

	/**
	 * This method return constructed map populated with all the Department and Manager details for user object
	 * @param userDetails
	 * @return Map<String, Attributes<String, Object>>
	 */
	private Map<String, Attributes<String, Object>> buildDepartmentManagerMap(List<String> userDetails) {
		Map<String, Attributes<String, Object>> usersRODetails = new HashMap<>();

		if (!Util.isEmpty(userDetails)) {
			// Position 1 is the manager id and position 2 the department; a row with both blank
			// still yields an empty map for that user id.
			userDetails.stream().filter(userRow -> userRow.contains("/")).forEach(user -> {
				Attributes<String, Object> userDetailsMap = new Attributes<>();
				String[] strAttr = user.split("/");
				int length = strAttr.length;
				if (length >= 2 && Util.isNotNullOrEmpty(strAttr[1].trim())) {
					userDetailsMap.put("Manager ID", strAttr[1].trim());
				}
				if (length >= 3 && Util.isNotNullOrEmpty(strAttr[2].trim())) {
					userDetailsMap.put("Department", strAttr[2].trim());
				}
				usersRODetails.put(strAttr[0].trim(), userDetailsMap);
			});
		}
		return usersRODetails;
	}

	/**
	 * This method populates the map containing the roles assigned to a user.
	 * Account reference role id and business role details are mapped to the user here
	 * @param userDetails
	 * @return Map<String, Object>
	 */
	private Map<String, Object> buildUserRoleMap(List<String> userDetails) {
		Map<String, Object> userDetailsMap = new MultiValueMap();

		if (!Util.isEmpty(userDetails)) {
			// Each row becomes one or two entries under the user id: four-column rows give
			// "B-ROLE" plus the business role id, three-column rows give "SYSTEM/ROLE".
			userDetails.stream().filter(userRow -> userRow.contains("/")).forEach(user -> {
				String[] strAttr = user.split("/");
				int length = strAttr.length;
				String userProfile = null;
				String userSystem = null;
				String userId = null;
				if (length >= 3) {
					userId = strAttr[0].trim();
					userSystem = strAttr[1].trim();
					userProfile = strAttr[2].trim();
				}
				if (length >= 4 && Util.isNotNullOrEmpty(userSystem) && Util.isNotNullOrEmpty(userProfile)) {
					// Example: row "U1/S1/R7/B5" adds "B-R7" and "B5" to U1, queues R7 for the
					// account reference lookup and B5 for the business role lookup.
					userDetailsMap.put(userId, "B-" + userProfile);
					roleListInExecution.add(userProfile);
					// A business role id already recorded for this user is not added or queued
					// again, so several roles under one business role yield one entry.
					if (!(userDetailsMap.containsKey(userId)
							&& ((List<String>) userDetailsMap.get(userId)).contains(strAttr[3].trim()))) {
						userDetailsMap.put(userId, strAttr[3].trim());
						businessRoleListInExecution.add(strAttr[3].trim());
					}
				} else if (length == 3 && Util.isNotNullOrEmpty(userSystem)
						&& Util.isNotNullOrEmpty(userProfile)) {
					if (!Pattern.matches(pattern, userProfile)) {
						String roleId = userSystem + "/" + userProfile;
						userDetailsMap.put(userId, roleId);
						roleListInExecution.add(roleId);
					}
				}

			});
		}
		return userDetailsMap;
	}

	/**
	 * @param destination
	 * @param conditions
	 * @param fields
	 * @param tablename
	 * @return String
	 * @throws ConnectorException
	 */
	protected String querySAPTableForRoleUUID(JCoDestination destination, List<String> conditions, List<String> fields,
			String tablename) throws ConnectorException {
		// Returns the first row of a '#'-delimited read, or null when the read returns no rows;
		// callers ask for a single field, so the row is that field's value.
		List<String> results;
		String value = null;
		results = this.querySAPTableToFetchRoleDetails(destination, tablename, conditions, fields, "DATA", "#");

		if (!Util.isEmpty(results)) {
			value = results.get(0);
		}
		return value;
	}

	/**
	 * This method query the SAP using the RFC_READ_TABLE function module and takes in the following
	 * argument as their input. It return the expected result on basis of the parameters as input
	 * @param destination String tableName, List<String> conditions, Collection<String> fields
	 * @throws ConnectorException
	 * @return List<String>
	 */
	public List<String> querySAPTableToFetchRoleDetails(JCoDestination destination, String tableName,
			List<String> conditions, Collection<String> fields, String resultName, String delimiter)
			throws ConnectorException {
		// Builds an RFC_READ_TABLE call: QUERY_TABLE names the table, DELIMITER separates the
		// columns in each WA row, OPTIONS carries the WHERE text and FIELDS lists the columns in
		// order.
		JCoFunction readTable = this.sapGRCConnectorService.getFunction(destination, "RFC_READ_TABLE");
		List<String> results = null;
		try {
			readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);
			// An empty or null delimiter leaves DELIMITER unset, so the function module's own
			// default applies.
			if (Util.isNotNullOrEmpty(delimiter)) {
				// use the given delimiter; otherwise the default one applies
				readTable.getImportParameterList().setValue("DELIMITER", delimiter);
			}
			// Without conditions no OPTIONS rows are written, so the read carries no selection
			// condition.
			if (!Util.isEmpty(conditions)) {
				setOptionsTable(conditions, readTable);
			}
			if (!Util.isEmpty(fields)) {
				JCoTable fieldsTable = readTable.getTableParameterList().getTable("FIELDS");
				for (String field : fields) {

					fieldsTable.appendRow();
					fieldsTable.setValue("FIELDNAME", field);
				}
			}
			this.sapGRCConnectorService.executeFunction(destination, readTable);
			results = this.sapGRCConnectorService.getColumnValues(readTable, resultName, "WA");
		} catch (Exception e) {
			// Failures whose message mentions parsing a dynamic entry are only logged, and the
			// method then returns null; every other failure is wrapped with the table name
			// appended.
			if (e.getMessage().contains("error has occurred while parsing a dynamic entry")) {
				// parsing errors are only logged
				log.warn(() -> "Parsing error while fetching role details from " + tableName, e);
			} else {
				throw new ConnectorException(
						e.getMessage() + " SAP_QUERY_TABLE_NAME:" + tableName, e);
			}
		}
		// Empty results are turned into null, so callers must check for null rather than for an
		// empty list.
		return (!Util.isEmpty(results)) ? results : null;
	}

	/**
	 * This method returns the options table required by the RFC_READ_TABLE
	 * function module for executing dynamic queries
	 * 
	 * @param conditions
	 * @param readTable
	 */
	private void setOptionsTable(List<String> conditions, JCoFunction readTable) {
		// Each condition goes into OPTIONS as one or more rows; conditions after the first are
		// split so the joining OR or AND and the field name sit on one row and the compared value
		// on the next, keeping each TEXT row short.
		JCoTable optionsTable = readTable.getTableParameterList().getTable("OPTIONS");
		for (int i = 0; i < conditions.size(); i++) {
			final String query = conditions.get(i);
			optionsTable.appendRow();
			final String fqQuery;
			if (i > 0) {
				// if the query contains ' IN ', split it before its last token
				// and prefix the first part with OR
				if (query.contains(" IN ")) {
					// Split at the last space: "ROLE_NAME IN ('R2')" becomes the rows " OR
					// ROLE_NAME IN" and " ('R2')".
					int lastIndex = query.lastIndexOf(" ");
					String first = query.substring(0, lastIndex);
					String second = query.substring(lastIndex);
					optionsTable.setValue("TEXT", " OR " + first);
					optionsTable.appendRow();
					fqQuery = second;
				} else {
					// Other conditions must contain " = " and are joined with AND: "ROLE_NAME =
					// 'R'" becomes " AND ROLE_NAME" and " = 'R'".
					String[] arrOfStr = query.split(" = ");
					optionsTable.setValue("TEXT", " AND " + arrOfStr[0]);
					optionsTable.appendRow();
					fqQuery = " = " + arrOfStr[1];
				}
			} else {
				// The first condition is written unchanged on the current row, without any
				// connector.
				fqQuery = query;
			}
			optionsTable.setValue("TEXT", fqQuery);

		}
	}

	/**
	 * This method returns the role name from the roleUUID.
	 * @param identity, jcoDestination
	 * @throws ConnectorException
	 * @return Map<String,Object>
	 */
	public Map<String, Object> getRoleNameFromUUID(String identity, JCoDestination jcoDestination)
			throws ConnectorException {
		Map<String, Object> roleMap = new HashMap<>();
		List<String> fields = new ArrayList<>();
		String uuid = null;
		fields.add("ROLE_NAME");
		List<String> conditions = new ArrayList<>();
		// An identity without a slash is a business role id read from GRACROLE; "SYSTEM/ID" is a
		// technical role read from GRACRLCONN. Example: "S1/R7" yields System S1, UUID R7, and
		// ROLE_NAME from the table or R7 when no row matches.
		String[] str = identity.split("/");
		if (str.length == 1) {
			uuid = str[0];
			conditions.add("ROLEID = '" + StringUtils.replace(uuid, "'", "''") + "'");
			List<String> results = this.sapGRCConnectorService.querySAPTable(jcoDestination, "GRACROLE",
					conditions, fields, "DATA", "#");
			// For the business role case ROLE_NAME is left out when no row matches, while UUID is
			// still set.
			if (!Util.isEmpty(results)) {
				roleMap.put("ROLE_NAME", results.get(0));
			}
		} else if (str.length > 1) {
			String system = str[0];
			uuid = str[1];
			conditions.add("ROLE_ID = '" + StringUtils.replace(uuid, "'", "''") + "'");
			List<String> results = this.sapGRCConnectorService.querySAPTable(jcoDestination, "GRACRLCONN",
					conditions, fields, "DATA", "#");
			if (!Util.isEmpty(results)) {
				roleMap.put("ROLE_NAME", results.get(0));
			} else {
				roleMap.put("ROLE_NAME", uuid);
			}
			roleMap.put("System", system);
		}
		// UUID is always put; for a system-qualified identity only the part after the first slash
		// is used.
		roleMap.put("UUID", uuid);
		return roleMap;
	}

	/**
	 * This method populates the role details for all the roles fetched in this chunk and populate 
	 * those details in the role details map of the connector service
	 * @param roleDetails
	 * @throws ConnectorException
	 */
	public void populateRoleOtherDetails(Map<String, Role> roleDetails) throws ConnectorException {
		List<String> fields = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		fields.add("ROLEID");
		fields.add("ROLE_TYPE");
		fields.add("BPROC");
		fields.add("BSUBPROC");
		String lastCondition = null;
		// Build factor table multivalued condition
		roleDetails.forEach((k, v) -> {
			// Conditions use each cached role's account reference id, so the GRACROLE rows come
			// back keyed by that id and are mapped to role ids through the account reference
			// mapping.
			conditions.add("ROLEID = '" + v.getRoleAccRefId() + "' OR");
		});
		List<List<String>> conditionsBucket = Util.partition(conditions, MAX_USER_CHUNK_SIZE);
		for (List<String> chunk : conditionsBucket) {
			lastCondition = chunk.get(chunk.size() - 1);
			// Cuts the trailing " OR" from the last condition of each chunk of at most 100.
			chunk.set(chunk.size() - 1, lastCondition.substring(0, lastCondition.length() - 3));
			Instant start = Instant.now();
			List<String> results = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACROLE",
					chunk, fields, "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch role other details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}

			if (!Util.isEmpty(results)) {
				for (String str : results) {
					String[] arr = str.split("/");
					if (arr.length > 1) {
						// Column 0 is the account reference id; rows whose id has no mapping, or
						// whose mapped role is not cached, are ignored.
						String roleId = sapGRCConnectorService.getAcRefRoleIdMapping().get(arr[0]);
						Role role = roleDetails.get(roleId);
						if (null != role) {
							// Type is stored as read, while business process and sub process are
							// trimmed; a row with only id and type leaves both process values
							// unset.
							role.setType(arr[1]);
							if (arr.length > 2) {
								role.setBusinessProcess(arr[2].trim());
								if (arr.length > 3) {
									role.setSubProcess(arr[3].trim());
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * This method populates role other details for Business roles for all the
	 * roles fetched in this chunk and populate those details in the role details
	 * map of the connector service
	 * @param roleDetails
	 * @throws ConnectorException
	 */
	public void populateBUSRoleOtherDetails(Map<String, Role> roleDetails) throws ConnectorException {
		List<String> fields = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		fields.add("ROLEID");
		fields.add("ROLE_TYPE");
		fields.add("BPROC");
		fields.add("BSUBPROC");
		String lastCondition = null;
		// Build factor table multivalued condition
		businessRoleListInExecution.forEach(roleId -> {
			conditions.add("ROLEID = '" + roleId + "' OR");
		});
		List<List<String>> conditionsBucket = Util.partition(conditions, MAX_USER_CHUNK_SIZE);
		for (List<String> chunk : conditionsBucket) {
			lastCondition = chunk.get(chunk.size() - 1);
			chunk.set(chunk.size() - 1, lastCondition.substring(0, lastCondition.length() - 3));
			Instant start = Instant.now();
			List<String> results = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination, "GRACROLE",
					chunk, fields, "/");
			if (chunkNum == 1) {
				log.debug(() -> "Time taken to fetch role other details is : "
						+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			}

			if (!Util.isEmpty(results)) {
				for (String str : results) {
					String[] arr = str.split("/");
					if (arr.length > 1) {
						// A new Role replaces any existing cache entry under the same id, carrying
						// the type and process values from this row.
						Role role = new Role(arr[0], null);
						role.setType(arr[1]);
						if (arr.length > 2) {
							role.setBusinessProcess(arr[2].trim());
							if (arr.length > 3) {
								role.setSubProcess(arr[3].trim());
							}
						}
						roleDetails.put(arr[0], role);
					}
				}
			}
		}

	}

	/**
	 * This method fetches the account reference role ids of the roles collected
	 * in this chunk and adds them to the role details and the account reference
	 * role id mapping of the connector service
	 * @throws ConnectorException
	 */
	public void populateAccountRoleRefIdMapping() throws ConnectorException {
		List<String> fields = new ArrayList<>();
		String uuid = null;
		fields.add("ROLE_ID");
		fields.add("AC_REF_ROLE_ID");
		List<String> conditions = null;
		// Queued ids are read in groups of 100; "S1/R7" contributes R7 and a bare id is used as it
		// is, each as "ROLE_ID = 'id' OR".
		List<List<String>> roleBucket = Util.partition(roleListInExecution, MAX_USER_CHUNK_SIZE);
		for (List<String> roleList : roleBucket) {
			conditions = new ArrayList<>();
			for (String role : roleList) {
				String[] str = role.split("/");
				if (str.length > 1) {
					uuid = str[1];
					conditions.add("ROLE_ID = '" + uuid + "' OR");
				} else {
					conditions.add("ROLE_ID = '" + role + "' OR");
				}
			}
			if (!conditions.isEmpty()) {
				String lastCondition = conditions.get(conditions.size() - 1);
				conditions.set(conditions.size() - 1, lastCondition.substring(0, lastCondition.length() - 3));
				Instant start = Instant.now();
				List<String> results = sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination,
						"GRACRLCONN", conditions, fields, "/");
				if (chunkNum == 1) {
					log.debug(() -> "Time taken to fetch account reference role ids is : "
							+ sapGRCConnectorService.getTimeDiff(start) + "ms");
				}

				if (!Util.isEmpty(results)) {
					// Map the result values
					for (String row : results) {
						String[] valueColumnArray = row.split("/");
						// Only rows with both a role id and an account reference id are cached;
						// each creates a Role keyed by role id and a reverse mapping from account
						// reference id to role id.
						if (valueColumnArray.length > 1 && !Util.isEmpty(valueColumnArray[0])
								&& !Util.isEmpty(valueColumnArray[1])) {
							// adding the entries to the two maps of the connector service
							sapGRCConnectorService.addToRoleDetails(valueColumnArray[0],
									new Role(valueColumnArray[0], null, valueColumnArray[1]));
							sapGRCConnectorService.addToAcRefRoleIdMapping(valueColumnArray[1], valueColumnArray[0]);
						}
					}
				}
			}
		}
		// The queue is emptied after every build so the next chunk looks up only the roles it
		// collects itself.
		roleListInExecution.clear();
	}

	/**
	 * This method return the role UUID on the basis of the role type
	 * @param roleMap, jcoDestination
	 * @throws ConnectorException
	 * @return String
	 */
	public String getRoleUUID(Map<String, Object> roleMap, JCoDestination jcoDestination) throws ConnectorException {
		String uuid = null;
		String roleType = (String) roleMap.get("Role Type");
		String roleName = (String) roleMap.get("Role Name");
		String system = (String) roleMap.get("System");
		String landscape = (String) roleMap.get("Landscape");
		String roleID = (String) roleMap.get("Role UUID");
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		try {
			// Business roles use the given Role UUID when present, otherwise GRACROLE is searched
			// by landscape and name; quotes in both values are doubled first.
			if ("BUS".equals(roleType)) {
				if (Util.isNotNullOrEmpty(roleID)) {
					uuid = roleID;
				} else {
					fields.add("ROLEID");
					conditions.add("CONNECTOR_GRP = '" + StringUtils.replace(landscape, "'", "''") + "'");
					conditions.add("ROLE_NAME = '" + StringUtils.replace(roleName, "'", "''") + "'");
					uuid = querySAPTableForRoleUUID(jcoDestination, conditions, fields, "GRACROLE");
				}
			} else {
				// There are no entities for profile,pdp roles.
				if (!"PRF".equals(roleType) && !"PDP".equals(roleType)) {
					fields.add("ROLE_ID");
					conditions.add("CONNECTOR = '" + StringUtils.replace(system, "'", "''") + "'");
					conditions.add("ROLE_NAME = '" + StringUtils.replace(roleName, "'", "''") + "'");
					uuid = querySAPTableForRoleUUID(jcoDestination, conditions, fields, "GRACRLCONN");
				}
			}
		} catch (ConnectorException e) {
			log.warn(() -> "Exception while fetching UUID for role " + roleName, e);
			// Failures are logged and swallowed, returning null, except when the message contains
			// NOT_AUTHORIZED, which is rethrown.
			if (null != e.getMessage() && e.getMessage().contains("NOT_AUTHORIZED")) {
				throw e;
			}
		}
		return uuid;
	}

	/**
	 * This method takes role uuid for a business role and return the associated child roles
	 * @param roleID, jcoDestination
	 * @throws ConnectorException
	 * @return List<String>
	 */
	public List<String> getBUSHierarchy(String roleID, JCoDestination jcoDestination) throws ConnectorException {
		List<String> associatedChildRoles = null;
		try {
			// The relation map groups child ids by type: BB child business roles, BP profiles and
			// BO all other relations.
			Map associatedChildRoleMap = getBusinessRoleRelation(roleID, jcoDestination);
			if (!Util.isEmpty(associatedChildRoleMap)) {
				// Returns null when the business role has no relation rows; otherwise a list,
				// possibly empty, with business role names first, then "SYSTEM/PROFILE" values,
				// then "SYSTEM/ROLE" names.
				associatedChildRoles = new ArrayList<>();
				if (null != associatedChildRoleMap.get("BB")) {
					List<String> childBUSRoles = (List<String>) associatedChildRoleMap.get("BB");
					List<String> businessRoleDetails = getAssociatedBusinessRoleDetails(childBUSRoles);
					if (!Util.isEmpty(businessRoleDetails)) {
						associatedChildRoles.addAll(businessRoleDetails);
					}
				}
				if (null != associatedChildRoleMap.get("BP")) {
					List<String> childProfiles = (List<String>) associatedChildRoleMap.get("BP");
					List<String> profileDetails = getAssociatedProfileDetails(childProfiles);
					if (!Util.isEmpty(profileDetails)) {
						associatedChildRoles.addAll(profileDetails);
					}
				}
				if (null != associatedChildRoleMap.get("BO")) {
					List<String> childRoles = (List<String>) associatedChildRoleMap.get("BO");
					List<String> roleDetails = getChildRoleDetails(childRoles);
					if (!Util.isEmpty(roleDetails)) {
						associatedChildRoles.addAll(roleDetails);
					}
				}
			}
		} catch (ConnectorException e) {
			log.warn(() -> "Exception occured while getting business role hierarchy.");
			throw e;
		}
		return associatedChildRoles;
	}

	/**
	 * This method takes child business role ids and returns the associated business roles
	 * @param businessRoleIds
	 * @throws ConnectorException
	 * @return List<String>
	 */
	private List<String> getAssociatedBusinessRoleDetails(List<String> businessRoleIds) throws ConnectorException {
		List<String> businessRolesDetails = null;
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		if (!Util.isEmpty(businessRoleIds)) {
			businessRoleIds.stream().filter(Objects::nonNull).forEach(roleUUID -> {
				if (roleUUID.contains("'")) {
					roleUUID = roleUUID.replace("'", "''");
				}
				// One IN condition per child id, with quotes doubled; the names are returned
				// trimmed, or null when no row matches.
				conditions.add("ROLEID IN ('" + roleUUID + "')");
			});
			fields.add("ROLE_NAME");
			List<String> resultSet = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACROLE",
					conditions, fields, "DATA", "$");
			if (!Util.isEmpty(resultSet)) {
				businessRolesDetails = new ArrayList<>();
				for (String row : resultSet)
					businessRolesDetails.add(row.trim());
			}
		}
		return businessRolesDetails;
	}

	/**
	 * This method take the child profile role UUID and returns the profile details
	 * @param profileRoleIds
	 * @throws ConnectorException
	 * @return List<String>
	 */
	private List<String> getAssociatedProfileDetails(List<String> profileRoleIds) throws ConnectorException {
		List<String> profileDetails = null;
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		if (!Util.isEmpty(profileRoleIds)) {
			profileRoleIds.stream().filter(Objects::nonNull).forEach(roleUUID -> {
				if (roleUUID.contains("'")) {
					roleUUID = roleUUID.replace("'", "''");
				}
				conditions.add("AC_REF_ROLE_ID IN ('" + roleUUID + "')");
			});
			fields.add("PROFILE");
			fields.add("CONNECTOR");
			List<String> resultSet = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACPROFILE",
					conditions, fields, "DATA", "$");
			if (!Util.isEmpty(resultSet)) {
				profileDetails = new ArrayList<>();
				for (String row : resultSet) {
					// "$" is a regex metacharacter, so it is escaped for split; a row "P1$S1"
					// (profile, connector) becomes "S1/P1".
					String[] valueColumnArray = row.split("\\$");
					if (valueColumnArray.length > 1) {
						profileDetails.add(valueColumnArray[1].trim() + "/" + valueColumnArray[0].trim());
					} else {
						// A row without a connector column is added as the bare profile name.
						profileDetails.add(valueColumnArray[0].trim());
					}
				}
			}
		}
		return profileDetails;
	}

	/**
	 * This method returns the role details of the given child roles
	 * @param roleIds
	 * @throws ConnectorException
	 * @return List<String>
	 */
	private List<String> getChildRoleDetails(List<String> roleIds) throws ConnectorException {
		List<String> roleDetails = null;
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		if (!Util.isEmpty(roleIds)) {
			roleIds.stream().filter(Objects::nonNull).forEach(roleUUID -> {
				if (roleUUID.contains("'")) {
					roleUUID = roleUUID.replace("'", "''");
				}
				// Child roles are matched by account reference id, and rows "NAME$SYSTEM" are
				// turned into "SYSTEM/NAME".
				conditions.add("AC_REF_ROLE_ID IN ('" + roleUUID + "')");
			});
			fields.add("ROLE_NAME");
			fields.add("CONNECTOR");
			List<String> resultSet = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACRLCONN",
					conditions, fields, "DATA", "$");
			if (!Util.isEmpty(resultSet)) {
				roleDetails = new ArrayList<>();
				for (String roleRelation : resultSet) {
					String[] valueColumnArray = roleRelation.split("\\$");
					if (valueColumnArray.length > 1) {
						roleDetails.add(valueColumnArray[1].trim() + "/" + valueColumnArray[0].trim());
					} else {
						roleDetails.add(valueColumnArray[0].trim());
					}
				}
			}
		}
		return roleDetails;
	}

	/**
	 * This method returns map containing type and their roleUUID contained in that business role.
	 * @param roleID, jcoDestination
	 * @throws ConnectorException
	 * @return Map
	 */
	private Map getBusinessRoleRelation(String roleID, JCoDestination jcoDestination) throws ConnectorException {
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		fields.add("ROLEID1");
		fields.add("ROLEID2");
		fields.add("RELAT_TYPE");
		Map associatedRoleMap = null;
		if (roleID.contains("'")) {
			roleID = roleID.replace("'", "''");
		}
		// Only direct relations of the given role are read; nested business roles are not expanded
		// further.
		conditions.add("ROLEID1 = '" + roleID + "'");
		List<String> results = this.sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination,
				"GRACROLERELAT", conditions, fields, "$");
		if (!Util.isEmpty(results)) {
			associatedRoleMap = new MultiValueMap();
			for (String roleRelation : results) {
				String roleTypeRelation = StringUtils.EMPTY;
				String[] valueColumnArray = roleRelation.split("\\$");
				if (valueColumnArray.length > 1) {
					if (valueColumnArray.length > 2)
						roleTypeRelation = valueColumnArray[2];
					// Rows typed BB or BP, matched ignoring case, are stored under the type text
					// as read; rows of any other type, or without a type column, go under "BO".
					if ("BB".equalsIgnoreCase(roleTypeRelation) || "BP".equalsIgnoreCase(roleTypeRelation)) {
						associatedRoleMap.put(valueColumnArray[2], valueColumnArray[1]);
					} else {
						associatedRoleMap.put("BO", valueColumnArray[1]);
					}

				}
			}
		}
		// Null when the relation read returns no rows.
		return associatedRoleMap;
	}

	/**
	 * This method takes role UUID for composite roles and return all the child roles associated.
	 * @param roleID, jcoDestination
	 * @throws ConnectorException
	 * @return List<String>
	 */
	public List<String> getCOMHierarchy(String roleID, JCoDestination jcoDestination) throws ConnectorException {
		List<String> associatedChildRoles = null;
		// Child UUIDs come from GRACRLCOMPRL; their names and connectors then come from GRACRLCONN
		// as "SYSTEM/NAME" values.
		List<String> associatedRolesUUID = getCompositeRoleRelation(roleID, jcoDestination);
		if (!Util.isEmpty(associatedRolesUUID)) {
			List<String> conditions = new ArrayList<>();
			List<String> fields = new ArrayList<>();
			// Null is returned when there are no child ids; an empty list when child ids exist but
			// no name rows match.
			associatedChildRoles = new ArrayList<>();
			associatedRolesUUID.stream().filter(Objects::nonNull).forEach(roleUUID -> {
				if (roleUUID.contains("'")) {
					roleUUID = roleUUID.replace("'", "''");
				}
				conditions.add("ROLE_ID IN ('" + roleUUID + "')");
			});
			fields.add("ROLE_NAME");
			fields.add("CONNECTOR");
			List<String> resultSet = this.sapGRCConnectorService.querySAPTableForLicense(jcoDestination, "GRACRLCONN",
					conditions, fields, "DATA", "$");
			if (!Util.isEmpty(resultSet)) {
				for (String roleRelation : resultSet) {
					String[] valueColumnArray = roleRelation.split("\\$");
					if (valueColumnArray.length > 1) {
						associatedChildRoles.add(valueColumnArray[1].trim() + "/" + valueColumnArray[0].trim());
					} else {
						associatedChildRoles.add(valueColumnArray[0].trim());
					}
				}
			}
		}
		return associatedChildRoles;
	}

	/**
	 * This method takes a roleUUID for a composite role and return all the UUID associated to it. 
	 * @param roleID, jcoDestination
	 * @throws ConnectorException
	 * @return List<String>
	 */
	private List<String> getCompositeRoleRelation(String roleID, JCoDestination jcoDestination) throws ConnectorException {
		List<String> conditions = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		List<String> associatedRolesUUID = null;
		if (roleID.contains("'")) {
			roleID = roleID.replace("'", "''");
		}
		conditions.add("COMP_ROLEID = '" + roleID + "'");
		fields.add("COMP_ROLEID");
		fields.add("CHILD_ROLEID");
		List<String> results = this.sapGRCConnectorService.querySAPTableUsingConditionList(jcoDestination,
				"GRACRLCOMPRL", conditions, fields, "$");
		if (!Util.isEmpty(results)) {
			associatedRolesUUID = new ArrayList<>();
			for (String row : results) {
				// Rows are "COMPOSITE$CHILD"; only the child column is kept, and rows without it
				// are skipped.
				String[] valueColumnArray = row.split("\\$");
				if (valueColumnArray.length > 1)
					associatedRolesUUID.add(valueColumnArray[1]);
			}
		}
		return associatedRolesUUID;
	}

	/**
	 * This method takes role names and returns the additional attributes for that role on basis of the role name. 
	 * @param roleList
	 * @throws ConnectorException
	 * @return Map<String, Attributes<String, Object>>
	 */
	public Map<String, Attributes<String, Object>> getAdditionalRoleDetails(List<Resource> roleList) throws ConnectorException {
		Map<String, Attributes<String, Object>> roleDetails = new HashMap<>();
		List<String> conditions = new ArrayList<>();
		try {
			// Only resources that contain a "Role Name" key contribute; blank names are filtered
			// out and quotes are doubled before the IN condition is built.
			List<String> roleNames = roleList.stream().filter(e -> e.containsKey("Role Name"))
					.map(map -> (String) map.get("Role Name")).collect(Collectors.toList());
			roleNames.stream().filter(Util::isNotNullOrEmpty).forEach(roleName -> {
				if (roleName.contains("'")) {
					roleName = roleName.replace("'", "''");
				}
				conditions.add("ROLE_NAME IN ('" + roleName + "')");
			});
			List<String> fields = new ArrayList<>();
			fields.add("BPROC");
			fields.add("BSUBPROC");
			fields.add("ROLE_STATUS");
			fields.add("ROLEID");
			fields.add("CONNECTOR_GRP");
			fields.add("ROLE_NAME");
			Instant start = Instant.now();
			// This read goes through setOptionsTable, so the second and later names become " OR
			// ROLE_NAME IN" rows followed by their value rows; with no names no OPTIONS rows are
			// sent.
			List<String> results = querySAPTableToFetchRoleDetails(jcoDestination, "GRACROLE", conditions, fields, "DATA",
					"#");
			log.debug(() -> "Time taken to fetch additional role details is: "
					+ sapGRCConnectorService.getTimeDiff(start) + "ms");
			if (!Util.isEmpty(results)) {
				createMapOfAdditionalAttrs(roleDetails, results);
			}
		} catch (ConnectorException e) {
			log.warn(() -> "Exception while getting attribute details for roles", e);
			// Failures other than NOT_AUTHORIZED are logged and an empty map is returned, so role
			// aggregation continues without the extra attributes.
			if (null != e.getMessage() && e.getMessage().contains("NOT_AUTHORIZED")) {
				throw e;
			}
		}
		return roleDetails;
	}

	/**
	 * This method populates the map containing addition attributes for a role like Bproc, BSubproc and Status.
	 * 
	 * @param roleDetails
	 * @param results
	 * @return Map<String, Attributes<String, Object>>
	 */
	private Map<String, Attributes<String, Object>> createMapOfAdditionalAttrs(
			Map<String, Attributes<String, Object>> roleDetails, List<String> results) {
		results.stream().filter(userRow -> userRow.contains("#")).forEach(result -> {
			// Columns follow the field order: process, sub process, status, role id, landscape and
			// role name; Business Process is always set, the others only when their column is
			// present.
			String[] strAttr = result.split("#");
			int length = strAttr.length;
			Attributes<String, Object> resourceObjMap = new Attributes<>();
			resourceObjMap.put("Business Process", strAttr[0].trim());
			if (length > 1)
				resourceObjMap.put("Sub Process", strAttr[1].trim());
			if (length > 2)
				resourceObjMap.put("Role Status", strAttr[2].trim());
			if (length > 3)
				resourceObjMap.put("Role UUID", strAttr[3].trim());
			String landscape = null;
			String rolename = null;
			if (length > 4)
				landscape = strAttr[4].trim();
			if (length > 5)
				rolename = strAttr[5].trim();
			// The key is "LANDSCAPE/NAME", for example "L1/R1"; when trailing columns are missing
			// the missing part appears as "null" in the key.
			String rolekey = landscape + "/" + rolename;
			roleDetails.put(rolekey, resourceObjMap);

		});
		return roleDetails;
	}
}
