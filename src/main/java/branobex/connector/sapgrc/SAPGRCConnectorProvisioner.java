/*
 * Turns account create, modify, disable and enable requests into SOAP user-access request
 * envelopes for the GRC service, submits them, and later polls the status of the returned request
 * numbers. Each operation runs getAttributeMap, which maps plan attributes to request tags, checks
 * names and Status values, and for non-create operations fills missing fields from the current
 * account. It then runs getXmlBodyForUserAccess, which builds the header, system and role line
 * items, user groups and user info, and finally executeEndpointAndHandleException and
 * setRequestResult. The line-item builders consume keys from the shared attribute map, and
 * whatever keys are left become UserInfo tags. The fields systemMap and roleDetailsMap carry state
 * between these steps: getAttributeMap clears them, building the XML fills them, and
 * setAttributeLevelStatus reads roleDetailsMap to give each requested role its own queued result,
 * whose JSON request ID checkStatus later parses.
 */
package branobex.connector.sapgrc;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.collections.map.MultiValueMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.LoggerUtil;
import branobex.connector.sapgrc.service.ISAPGRCExceptionHandlerService;
import branobex.connector.sapgrc.service.ISAPGRCExceptionHandlerService.ExceptionOperationTypes;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.connector.sapgrc.service.SAPGRCExceptionHandlerService;
import branobex.connector.sapgrc.service.SAPGRCSDKService;
import branobex.object.Application;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

public class SAPGRCConnectorProvisioner {
	private Application app;
	/**
	 * Builds and runs the SOAP endpoints; the constructor creates it from the application, and
	 * setGrcSDKService can replace it.
	 */
	private SAPGRCSDKService grcSDKService;
	/**
	 * Reads current account and role objects by identity through getObject, and reports elapsed
	 * times.
	 */
	private SAPGRCConnectorService grcService;
	private ISAPGRCExceptionHandlerService sapGRCExceptionHandler;
	/**
	 * Bproc value for the request header; getRequestHeaderData resets it on every call from the
	 * application's businessProcess attribute, falling back to basis.
	 */
	private String grcBusinessProc = "basis";
	private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnectorProvisioner.class);
	/**
	 * Maps plan attribute names to request tag names; getAttributeMap rejects any name not in it,
	 * so it also serves as the list of accepted attributes.
	 */
	private Map<String, String> attributeReqMapper;
	/**
	 * Formats today's date as yyyyMMdd for default start dates; 99991231 in the same format serves
	 * as the open end date.
	 */
	private SimpleDateFormat displayDateformatter =  new SimpleDateFormat("yyyyMMdd");
	/**
	 * Per system name, the validity dates collected in put order, normally [validFrom, validTo];
	 * e.g. SYS1/d1 in ValidFrom and SYS1/d2 in ValidTo give SYS1 -> [d1, d2].
	 * prepareSystemValidityMap fills it and the line-item builders read it; getAttributeMap clears
	 * it at the start of each request.
	 */
	Map<String,Object> systemMap = new MultiValueMap();
	/**
	 * Maps a role identity to RoleName:System (or just RoleName), or to STATUS_FAILED when the
	 * role lookup failed. It is written while role line items are built and read afterwards by
	 * setAttributeLevelStatus, so the XML must be built before the result is set.
	 */
	Map<String, String> roleDetailsMap = new HashMap<>();

	/**
	 * Replaces the service created by the constructor; every later endpoint call uses the new one.
	 */
	public void setGrcSDKService(SAPGRCSDKService grcSDKService) {
		this.grcSDKService = grcSDKService;
	}

	public SAPGRCConnectorProvisioner(Application app, SAPGRCConnectorService grcService) {
		this.app = app;
		this.grcSDKService = new SAPGRCSDKService(app);
		this.grcService = grcService;
		this.sapGRCExceptionHandler = new SAPGRCExceptionHandlerService();
		
		// The mapper must exist before any request is mapped, since getAttributeMap and
		// setAttributeLevelStatus consult it.
		buildAttributeMapper();
	}

	/**
	 * Creates user access request in SAP GRC for user at specified level of access.
	 * creates payload with the help of attribute map and build the request. 
	 * @return ProvisioningResult
	 */
	public ProvisioningResult createUser(ProvisioningPlan.AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opCreate);
		ProvisioningResult result = new ProvisioningResult();
		// A successful submit leaves the result QUEUED, because the request has only been filed;
		// checkStatus later turns it into COMMITTED or FAILED.
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		// This call sits outside the try, so a ConnectorException from mapping, such as an unknown
		// attribute name, reaches the caller instead of becoming a failed result, unlike in
		// disableUser and enableUser.
		Map<String, Object> attributeMap = getAttributeMap(accountReq);
		log.debug( () -> "Attribute map which contains attribute request details = " + attributeMap );
		String finalXmlBody;
		try {
			// Building the envelope also fills roleDetailsMap, which setRequestResult relies on
			// below.
			finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			
			log.debug(() -> "Create User Access Input XML : " + finalXmlBody);
			
			// The endpoint is created from the full envelope; an ERROR reply or any failure is
			// routed to the exception handler, tagged CREATE with the account identity.
			List<Resource> resources = executeEndpointAndHandleException(ExceptionOperationTypes.CREATE, accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody));
			setRequestResult(resources, result, accountReq);
		} catch (ConnectorException e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error creating user access request. ", e);
		}
		
		return result;
	}

	/**
	 * Modifies user access request in SAP GRC for user at specified level of access.
	 * creates payload with the help of attribute map and build the request.
	 * @param accountReq
	 * @return ProvisioningResult
	 */
	public ProvisioningResult modifyUser(ProvisioningPlan.AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opModify);
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		// As in createUser, mapping errors reach the caller; for Modify, getAttributeMap also
		// reads the current account to fill missing fields and system dates.
		Map<String, Object> attributeMap = getAttributeMap(accountReq);
		log.debug( () -> "Attribute map which contains attribute request details = " + attributeMap );
		String finalXmlBody;
		try {
			finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());

			log.debug(() -> "Modify User Access Input XML : " + finalXmlBody);
			
			// Same submit path as createUser, with failures tagged MODIFY for the exception
			// handler.
			List<Resource> resources = executeEndpointAndHandleException(ExceptionOperationTypes.MODIFY, accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody));
			setRequestResult(resources, result, accountReq);
		} catch (ConnectorException e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error creating user access request. ", e);
		}
		
		return result;
	}

	/**
	 * Disables user by creating request in SAP GRC for lock action.
	 * creates payload with the help of attribute map and build the request.
	 * @param accountReq
	 * @return ProvisioningResult
	 */
	public ProvisioningResult disableUser(ProvisioningPlan.AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opDisable);
		ProvisioningResult result = new ProvisioningResult();
		// Unlike create and modify, the whole sequence, attribute mapping included, is inside the
		// try, and every Exception becomes a FAILED result.
		try {
			result.setStatus(ProvisioningResult.STATUS_QUEUED);
			Map<String, Object> attributeMap = getAttributeMap(accountReq);
			log.debug( () -> "Attribute map which contains attribute request details = " + attributeMap );
			// For Disable the line item is one system item with ProvAction 004 for the account's
			// System, which getAttributeMap fills from the current account when it is not
			// requested.
			String finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			
			log.debug(() -> "Disable User Account Input XML : " + finalXmlBody);
			
			List<Resource> resources = executeEndpointAndHandleException(ExceptionOperationTypes.DISABLE, accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody));
			setRequestResult(resources, result, accountReq);
		} catch (Exception e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error disabling user account. ", e);
		}
		
		return result;
	}

	/**
	 * Enables user by creating request in SAP GRC for unlock action.
	 * creates payload with the help of attribute map and build the request.
	 * @param accountReq
	 * @return ProvisioningResult
	 */
	public ProvisioningResult enableUser(ProvisioningPlan.AccountRequest accountReq) throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opEnable);
		ProvisioningResult result = new ProvisioningResult();
		// Same shape as disableUser; the Enable operation leads to ProvAction 005 on the system
		// line item.
		try {
			result.setStatus(ProvisioningResult.STATUS_QUEUED);
			Map<String, Object> attributeMap = getAttributeMap(accountReq);
			log.debug( () -> "Attribute map which contains attribute request details = " + attributeMap );
			String finalXmlBody = getXmlBodyForUserAccess(attributeMap, accountReq.getOp());
			
			log.debug(() -> "Enable User Account Input XML : " + finalXmlBody);
			
			List<Resource> resources = executeEndpointAndHandleException(ExceptionOperationTypes.ENABLE, accountReq.getNativeIdentity(), grcSDKService.createEndpointForUserAccess(finalXmlBody));
			setRequestResult(resources, result, accountReq);
		} catch (Exception e) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError(e.getLocalizedMessage());
			log.error(() -> "Error enabling user account ", e);
		}
		
		return result;
	}

	/**
	 * Runs the endpoint, times it, and turns a reply whose first resource has msgType ERROR into a
	 * ConnectorException carrying msgStatement. Every exception, from the call or from that check,
	 * goes to the exception handler with the operation and identity. If the handler returns
	 * normally, resources is returned as it stands, which is null when the call itself failed.
	 */
	private List<Resource> executeEndpointAndHandleException(ExceptionOperationTypes operation, String nativeIdentity, EndpointConfig endpointConfig) throws ConnectorException {
		List<Resource> resources = null;
		try {
			Instant start = Instant.now();
			resources = grcSDKService.executeEndPoint(endpointConfig);
	
			log.debug(() -> "Time taken to execute " +operation.toString() + " user request is : "+grcService.getTimeDiff(start)+"ms");
			
			if(!Util.isEmpty(resources)) {
				String messageType = (String) resources.get(0).get("msgType");
				if("ERROR".equalsIgnoreCase(messageType)) {
					String errorMessage = (String) resources.get(0).get("msgStatement");
					throw new ConnectorException(errorMessage);
				}
			}
		} catch(Exception e) {
			sapGRCExceptionHandler.handleException(e, nativeIdentity, operation);
		}
		
		return resources;
	}

	/**
	 * Only the first resource is read: its reqNo becomes the account result's request ID and is
	 * also embedded in each role's request ID. With an empty or null list nothing is set, and the
	 * result stays QUEUED with no request ID.
	 */
	public void setRequestResult(List<Resource> resources, ProvisioningResult result, ProvisioningPlan.AccountRequest accountReq) {
		if(!Util.isEmpty(resources)) {
			String reqId = (String) resources.get(0).get("reqNo");
			setAttributeLevelStatus(accountReq,reqId);
			result.setRequestID(reqId);
			log.info( () -> "Request ID " + reqId + " is created and submitted successfully.");
		}
	}
	
	/**
	 * Sets a queued result with role and request details on each requested role.
	 * @param accountReq
	 *
	 **/
	private void setAttributeLevelStatus( ProvisioningPlan.AccountRequest accountReq, String requestNo) {
		List<ProvisioningPlan.AttributeRequest> attributeRequests = accountReq.getAttributeRequests();
		
		if (!Util.isEmpty(attributeRequests) ) {
			// New per-role requests are collected here and appended after the loop, so the list
			// being iterated is not changed while forEach walks it.
			List<ProvisioningPlan.AttributeRequest> roleAttributeReqList = new ArrayList<>();
			attributeRequests.forEach(attrReq -> {
				// A StringBuilder serves as the flag because the inner lambda cannot reassign a
				// local variable; it is only ever tested for emptiness.
				StringBuilder roleCount = new StringBuilder("");
				if (null != attrReq.getValue() && attributeReqMapper.containsKey(attrReq.getName())) {
					// Only Roles requests are split; every other attribute request keeps whatever
					// result it already has.
					if("Roles".equalsIgnoreCase(attrReq.getName())) {
						List<String> roles = new ArrayList<String>();
						Object value = attrReq.getValue();
						// A single role value and a list are both turned into a list; e.g. value
						// [R1, R2] with both in roleDetailsMap leaves this request narrowed to R1
						// and adds a new Roles request for R2.
						if (value instanceof List) {
							roles.addAll((List<String>) value);
						} else {
							roles.add((String) value);
						}
						
						roles.forEach( role -> {
							Map roleRequestDetails = new HashMap<>();
							ProvisioningResult result = new ProvisioningResult();
							ProvisioningPlan.AttributeRequest newRoleAttrReq = null;
							// roleCount stays empty until a role gets its result. The first such
							// role reuses the original attribute request, narrowed to that role.
							// Each later role gets a new AttributeRequest with the same op and
							// operation.
							if(!roleCount.toString().isEmpty()) {
								newRoleAttrReq = new ProvisioningPlan.AttributeRequest();
								newRoleAttrReq.setOp(attrReq.getOp());
								newRoleAttrReq.setName("Roles");
								newRoleAttrReq.setValue(role);
								newRoleAttrReq.setOperation(attrReq.getOperation());
							}
							
							// A role marked FAILED by getRequestLineItemForRoles gets a failed
							// result. A role missing from roleDetailsMap was not sent, and keeps
							// the result its attribute request already has.
							if(null == roleDetailsMap.get(role) || roleDetailsMap.get(role).equalsIgnoreCase(ProvisioningResult.STATUS_FAILED)) {
								result.setStatus(ProvisioningResult.STATUS_FAILED);
							}else{
								// getRequestLineItemForRoles stored this as RoleName or
								// RoleName:System; e.g. Z_ROLE:SYS1 with requestNo 1234 gives a
								// JSON request ID with roleName Z_ROLE, roleSystem SYS1 and
								// requestId 1234.
								String roleDetails = roleDetailsMap.get(role);
								String roleName = roleDetails;
								String roleSystem = "";
								if(roleDetails.contains(":")) {
									String[] roleValues = roleDetails.split(":");
									roleName = roleValues[0];
									roleSystem = roleValues[1];
								}
								roleRequestDetails.put("roleName", roleName);
								roleRequestDetails.put("roleSystem", roleSystem);
								roleRequestDetails.put("requestId", requestNo);
								
								// checkStatus recognizes this JSON form by its brace and uses
								// roleName plus roleSystem to find the role's approval status.
								String provisioningReqID = JsonUtil.toJson(roleRequestDetails);
								
								result.setStatus(ProvisioningResult.STATUS_QUEUED);
								result.setRequestID(provisioningReqID);
							}
							if(null != roleDetailsMap.get(role)) {
								if(null != newRoleAttrReq) {
									newRoleAttrReq.setResult(result);
									roleAttributeReqList.add(newRoleAttrReq);
								} else {
									attrReq.setValue(role);
									attrReq.setResult(result);
								}
								roleCount.append("moreRoles");
							}
						});
					}
				}
				
			});
			
			if(!Util.isEmpty(roleAttributeReqList)) {
				accountReq.getAttributeRequests().addAll(roleAttributeReqList);
			}
		}
	}

	/**
	 * Builds the SOAP envelope for the user access request from the attribute map.
	 * @return xmlBody
	 *
	 **/
	public String getXmlBodyForUserAccess(Map<String, Object> attributeMap, ObjectOperation operation) throws ConnectorException {
		
		// UserGroup is rendered on its own and then removed, so getUserInfo does not emit it again
		// as a plain tag.
		String userGroupXML = attributeMap.containsKey("UserGroup")?getUserGroupXMLTag(attributeMap.get("UserGroup")):"";
		attributeMap.remove("UserGroup");
		
		// Java evaluates this concatenation left to right, and the order matters: the header reads
		// System before getRequestLineItem consumes it, and getUserInfo runs last, so it sees only
		// the keys the line-item builders left in the map.
		String xmlBody =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\">"
		+"<soapenv:Header/>"
		+"<soapenv:Body>"
		+"<urn:GracIdmUsrAccsReqServices>"
		+ getRequestHeaderData(attributeMap,operation) +
		getRequestLineItem(attributeMap,operation) +
		userGroupXML +
		getUserInfo(attributeMap)
		+"</urn:GracIdmUsrAccsReqServices>"
		+"</soapenv:Body>"
		+" </soapenv:Envelope>";
		
		return xmlBody;
	}
	
	/**
	 * prepare attribute map where it contains key value pair. e.g. {Userid=$userid,
	 * Fname=$firstname, Lname=$lastname, Email=$email}.
	 * 
	 * @return Map
	 *
	 **/
	public Map<String, Object> getAttributeMap(ProvisioningPlan.AccountRequest accountReq) throws ConnectorException {
		Map<String, Object> attributeMap = new HashMap<>();
		// Every Add Roles request in the plan appends to this one list and every Remove to
		// rolesToRemove, so several Roles requests merge into single Roles and RolesToRemove
		// entries.
		List<String> roles = new ArrayList<>();
		List<String> rolesToRemove = new ArrayList<>();
		String nativeIdentity = accountReq.getNativeIdentity();
		if (!Util.isEmpty(nativeIdentity)) {
			// The native identity becomes Userid; a User ID attribute in the plan overwrites it
			// later in the loop.
			attributeMap.put("Userid", nativeIdentity);
		}
		List<ProvisioningPlan.AttributeRequest> attributeRequests = accountReq.getAttributeRequests();
		// Becomes false once any attribute other than Roles or Status is mapped; for Modify it
		// decides whether system validity dates are looked up.
		Boolean isRequestOnlyForRoles = true;
		if (!Util.isEmpty(attributeRequests)) {
			for (ProvisioningPlan.AttributeRequest attrReq : attributeRequests) {
				// Any attribute name outside attributeReqMapper aborts mapping of the whole
				// request, even when its value is null.
				if(!attributeReqMapper.containsKey(attrReq.getName())) {
					throw new InvalidConfigurationException(new Message("sapgrc_invalid_attribute", attrReq.getName()));
				}
				if (null != attrReq.getValue() && attributeReqMapper.containsKey(attrReq.getName())) {
					if("Roles".equalsIgnoreCase(attrReq.getName())) {
						Object value = attrReq.getValue();
						Operation op = attrReq.getOp();
						// A Roles request with no op is skipped; ops other than Add and Remove
						// give that attribute request a FAILED result, and its roles are not sent.
						if(op != null) {
							switch(op) {
								case Add:
									if (value instanceof List) {
										roles.addAll((List<String>) value);
									}else {
										roles.add((String) value);
									}
									
									attributeMap.put(attributeReqMapper.get(attrReq.getName()), roles);
									break;
								case Remove:
									if (value instanceof List) {
										rolesToRemove.addAll((List<String>) value);
									}else {
										rolesToRemove.add((String) value);
									}
									
									attributeMap.put("RolesToRemove", rolesToRemove);
									break;
								default:
									ProvisioningResult result = new ProvisioningResult();
									result.setStatus(ProvisioningResult.STATUS_FAILED);
									result.addError(new Message("sapgrc_invalid_operation", op.toString()));
									attrReq.setResult(result);
									break;
							}
						}
						
					}else if("Status".equalsIgnoreCase(attrReq.getName())){
						Object status = attrReq.getValue();
						if(null != status) {
							// Each value must look like system/Active or system/Inactive, e.g.
							// SYS1/Inactive. Any exception during the check marks only this
							// attribute request FAILED and keeps Status out of the map, while the
							// rest of the request continues.
							try {
								if(status instanceof List) {
									List<String>  listOfStatus = (List<String>) status;
									for(String separateStatus : listOfStatus) {
										validateStatusAttribute(separateStatus);
									}
									
								}else {
									validateStatusAttribute(status.toString());
								}
								attributeMap.put(attrReq.getName(), status);
							} catch(Exception e) {
								ProvisioningResult result = new ProvisioningResult();
								result.setStatus(ProvisioningResult.STATUS_FAILED);
								result.addError(e);
								attrReq.setResult(result);
							}
						}else {
							ProvisioningResult result = new ProvisioningResult();
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							result.addError(new Message("sapgrc_invalid_input_error", status, attrReq.getName()));
							attrReq.setResult(result);
						}
					}
					else{
						// Other attributes go under their mapped tag name with the value
						// untouched, e.g. First Name -> Fname; getUserInfo later cuts string
						// values of the form x/y down to y.
						attributeMap.put(attributeReqMapper.get(attrReq.getName()), attrReq.getValue());
						isRequestOnlyForRoles = false;
					}
				}
			}
		}

		// systemMap and roleDetailsMap are instance fields, so they are cleared first to drop
		// state from an earlier request. For requests other than Create, System, names and email
		// are filled from the current account when not requested.
		if(!systemMap.isEmpty()) {
			systemMap.clear();
		}
		roleDetailsMap.clear();
		if(!ObjectOperation.Create.equals(accountReq.getOp())) {
			
			// Non-create operations read the account once by its native identity; that object
			// supplies the missing fields and, for Modify, the current system dates.
			ResourceObject resourceObj = grcService.getObject(accountReq.getNativeIdentity(), "account");
			
			if(ObjectOperation.Modify.equals(accountReq.getOp())) {
				// Modify also works out system validity dates; Disable, Enable and any other
				// non-create operation get only the mandatory fields.
				populateRequiredRequestFieldsForModify(attributeMap, resourceObj, isRequestOnlyForRoles);
			}else {
				populateMandatoryFields(attributeMap, resourceObj);
			}
		}
		
		return attributeMap;
	}

	/**
	 * Only the second part of the value split on / is checked, ignoring case; e.g. SYS1/active
	 * passes, while SYS1 or SYS1/Locked throws a ConnectorException naming the value and the
	 * Status attribute.
	 */
	private void validateStatusAttribute(String rawStatus) throws ConnectorException {
		if(rawStatus.contains("/")) {
			String status[] = rawStatus.split("/");
			if("Active".equalsIgnoreCase(status[1]) || "Inactive".equalsIgnoreCase(status[1])) {
				return;
			}
		}
		throw new ConnectorException(new Message("sapgrc_invalid_input_error", rawStatus, "Status").getMessage());
	}

	/**
	 * Fills the mandatory fields from the account and, unless only roles were requested, decides
	 * through ValidityDates how the system line item gets its dates.
	 */
	private void populateRequiredRequestFieldsForModify(Map<String, Object> attributeMap,
			ResourceObject resourceObj, Boolean isRequestOnlyForRoles) throws ConnectorException {
		// Checked before populateMandatoryFields, because that call fills System from the account
		// and would make every request look as if System had been requested.
		Boolean isSystemRequested = false;
		if(Util.isNotNullOrEmpty((String) attributeMap.get("System"))) {
			isSystemRequested = true;
		}
		populateMandatoryFields(attributeMap, resourceObj);
		/**
		 * prepare system map with validity dates, used to build the system line item.
		 */
		if(!isRequestOnlyForRoles) {
			// When no dates are requested, the account's current dates for the system are copied
			// into ValidityDates, which createOrModifySystemRequestLineItem turns into a 002 item,
			// or a 001 item when the system has no dates.
			if (null == attributeMap.get("ValidFrom") && null == attributeMap.get("ValidTo")) {
				getSystemDatesOfUser(attributeMap, resourceObj);
			}else {
				// When dates and System are both requested, the requested dates are parsed first,
				// so getSystemDatesOfUser sets ValidityDates only if the requested system has no
				// requested dates of its own. systemMap is then cleared so
				// createOrModifySystemRequestLineItem rebuilds it from the requested dates alone.
				// Dates requested without System set nothing here.
				if(isSystemRequested) {
					prepareSystemValidityMap(attributeMap);
					getSystemDatesOfUser(attributeMap, resourceObj);
					if (!systemMap.isEmpty()) {
						systemMap.clear();
					}
				}
			}
		}
	}

	/**
	 * Only keys that are null or empty are filled, so requested values win; each existing value is
	 * read as a String.
	 */
	private void populateMandatoryFields(Map<String, Object> attributeMap, ResourceObject resourceObj){
		if(Util.isNullOrEmpty((String)attributeMap.get("System"))) {
			attributeMap.put("System", resourceObj.get("System"));
		}
		
		if(Util.isNullOrEmpty((String)attributeMap.get("Fname"))) {
			attributeMap.put("Fname", resourceObj.get("First Name"));
		}
		
		if(Util.isNullOrEmpty((String)attributeMap.get("Lname"))) {
			attributeMap.put("Lname", resourceObj.get("Last Name"));
		}
		
		if(Util.isNullOrEmpty((String)attributeMap.get("Email"))) {
			attributeMap.put("Email", resourceObj.get("Email"));
		}
	}

	/**
	 * Looks up the requested system's current dates in the account's Valid From and Valid To lists
	 * and stores them as ValidityDates; nothing happens when systemMap already holds that system.
	 */
	private void getSystemDatesOfUser(Map<String, Object> attributeMap, ResourceObject resourceObj) {
		String systemRequested = (String) attributeMap.get("System");
		if (!systemMap.containsKey(systemRequested)) {
			Map<String, Object> datesMap = new HashMap<>();
			datesMap.put("ValidTo", (List) resourceObj.get("Valid To"));
			datesMap.put("ValidFrom", (List) resourceObj.get("Valid From"));
			// A non-empty systemMap is replaced by a fresh map instead of being added to, so the
			// account dates are not mixed with entries already present.
			if (!systemMap.isEmpty()) {
				systemMap = new MultiValueMap();
			}
			prepareSystemValidityMap(datesMap);
			if (systemMap.containsKey(systemRequested)) {
				List validityDates = (List) (systemMap.get(systemRequested));
				// Example: account Valid From [SYS1/d1] and Valid To [SYS1/d2] with System SYS1
				// give ValidityDates [d1, d2]; a system the account lacks gets null, which leads
				// to a 001 item with default dates.
				attributeMap.put("ValidityDates", validityDates);
			} else {
				attributeMap.put("ValidityDates", null);
			}
		}

	}

	/**
	 * Keys are plan attribute names. Values are the tag names used in the attribute map and, for
	 * keys still left there at the end, the UserInfo element names.
	 */
	public void buildAttributeMapper() {
		attributeReqMapper = new HashMap<>();
		attributeReqMapper.put("First Name", "Fname");
		attributeReqMapper.put("Last Name", "Lname");
		attributeReqMapper.put("Email", "Email");
		attributeReqMapper.put("Phone", "Telnumber");
		attributeReqMapper.put("System", "System");
		attributeReqMapper.put("User ID", "Userid");
		attributeReqMapper.put("Valid From", "ValidFrom");
		attributeReqMapper.put("Valid To", "ValidTo");
		attributeReqMapper.put("User Type", "UserType");
		attributeReqMapper.put("User Group", "UserGroup");
		attributeReqMapper.put("Department", "Department");
		attributeReqMapper.put("Roles", "Roles");
		attributeReqMapper.put("Manager ID", "Manager");
		attributeReqMapper.put("Status", "Status");
	}

	/**
	 * Prepare Element which contains header detail of xml file
	 * @param attributeMap
	 * @param operation
	 * @return string
	 * @throws ConnectorException
	 */
	private String getRequestHeaderData(Map<String, Object> attributeMap, ObjectOperation operation) throws ConnectorException {
		String requesterId = null, requesterEmail = null, requestID = null;
		
		// With an owner, the owner's name and email are used, and a missing email fails at once.
		// Without an owner, the requesterId and requesterEmail application attributes are used,
		// and the else branch below throws unless both are non-null.
		Identity appOwner =	app.getOwner();
		if(null != appOwner) {
			requesterId = appOwner.getName();
			requesterEmail = appOwner.getEmail();
			if(Util.isEmpty(requesterEmail)) {
				throw new ConnectorException("Application owner email is mandatory.");
			}
		}else {
			requesterId = app.getStringAttributeValue("requesterId");
			requesterEmail = app.getStringAttributeValue("requesterEmail");
		}
		
		if(null != requesterEmail && null != requesterId) {
			// grcBusinessProc is overwritten on every call, so a value from an earlier request
			// never carries over.
			if(!Util.isEmpty(app.getStringAttributeValue("businessProcess"))) {
				grcBusinessProc = app.getStringAttributeValue("businessProcess");
			}else {
				grcBusinessProc = "basis";
			}
			
			String branobexProduct = null;
			if(Util.isIdentityNow()) {
				branobexProduct = "IdentityNOW";
			}else {
				branobexProduct = "identityIQ";
			}
			
			String rqstReason =MessageFormat.format("{0} user request from {1}", operation.toString(),branobexProduct);
			
			// Reqtype follows the operation: Create 001, Modify 002, Disable 004, Enable 005; the
			// same 004 and 005 appear as ProvAction on enable and disable line items.
			if (ObjectOperation.Create.equals(operation)) {
				requestID = "001";
			} else if (ObjectOperation.Modify.equals(operation)) {
				requestID = "002";
			} else if (ObjectOperation.Disable.equals(operation)) {
				requestID = "004";
			} else if (ObjectOperation.Enable.equals(operation)) {
				requestID = "005";
			}
			
			// Priority is fixed; ReqInitSystem is the System in the map, which getAttributeMap may
			// have filled from the current account.
			return  MessageFormat.format("<RequestHeaderData>" + 
							  "  <Reqtype>{0}</Reqtype>"  + 
							  "  <Priority>006</Priority>" + 
							  "  <ReqInitSystem>{1}</ReqInitSystem>" + 
							  "  <Requestorid>{2}</Requestorid>" + 
							  "  <Email>{3}</Email>" + 
							  "  <RequestReason>{4}</RequestReason>" + 
							  "  <Bproc>{5}</Bproc>" + 
							  " </RequestHeaderData>",requestID, xmlText(attributeMap.get("System")), xmlText(requesterId), xmlText(requesterEmail), rqstReason, xmlText(grcBusinessProc));
		}else {
			throw new ConnectorException("User ID and Email of Requester is mandatory.");
		}
		
	}

	/**
	 * Generates sysLineItem and roleLineItem 
	 * @param attributeMap
	 * @param operation
	 * @return
	 * @throws ConnectorException
	 */
	private String getRequestLineItem(Map<String, Object> attributeMap, ObjectOperation operation) throws ConnectorException {
		StringBuilder requestedLineItems = new StringBuilder();
		
		requestedLineItems.append("<RequestedLineItem>");
		// For Create, any requested date or UserType builds one 001 item per system in systemMap;
		// the account's System gets a default 001 item from today to 99991231 only if it is not
		// already among them.
		if(ObjectOperation.Create.equals(operation)) {
			if(null != attributeMap.get("ValidFrom") || null != attributeMap.get("ValidTo") || null != attributeMap.get("UserType")) {
				prepareSystemValidityMap(attributeMap);
				requestedLineItems.append(prepareSystemRequestLineItem("001"));
			}
			
			// When System is covered by systemMap it is not consumed here, so unless the role line
			// items remove it, it stays in the map and reaches UserInfo.
			if(!systemMap.containsKey(attributeMap.get("System"))) {
				getLineItemRequestForSystem(attributeMap, requestedLineItems, "001");
			}
			
		}else if(ObjectOperation.Disable == operation || ObjectOperation.Enable == operation) {
			// Disable and Enable send exactly one system item for the account's System; no dates
			// from the plan are used.
			requestedLineItems.append(prepareEnableDisableRequestLineItem((String)attributeMap.get("System"),operation));
		}else if(ObjectOperation.Modify.equals(operation)){
			createOrModifySystemRequestLineItem(attributeMap, requestedLineItems);
		}
		
		// Role items read their dates from the keys Valid From and Valid To, with a space, which
		// are separate from the system date keys ValidFrom and ValidTo; additions run from today
		// to 99991231.
		if(attributeMap.containsKey("Roles")) {
			attributeMap.put("Valid From", displayDateformatter.format(new Date()));
			attributeMap.put("Valid To", "99991231");
			requestedLineItems.append(prepareRoleRequestLineItem(attributeMap));
		}
		
		// Removals are built after additions and overwrite the shared date keys with empty values,
		// so one request can carry both kinds.
		if(attributeMap.containsKey("RolesToRemove")) {
			attributeMap.put("Valid From", "");
			attributeMap.put("Valid To", "");
			requestedLineItems.append(prepareRequestLineItemForRoleRemoval(attributeMap));
		}
		requestedLineItems.append("</RequestedLineItem>");
		
		// All date keys are dropped so none of them is emitted as a UserInfo tag.
		attributeMap.remove("Valid From");
		attributeMap.remove("Valid To");
		attributeMap.remove("ValidFrom");
		attributeMap.remove("ValidTo");
		
		return requestedLineItems.toString();
	}

	/**
	 * Builds one system item dated today to 99991231, whose ProvAction is 004 for Disable and 005
	 * for any other operation.
	 */
	private String prepareEnableDisableRequestLineItem(String systemName, ObjectOperation operation) {
		StringBuilder systemRequestLineItem = new StringBuilder();
		String requestType;
		if(ObjectOperation.Disable == operation) {
			requestType = "004";
		}else {
			requestType = "005";
		}
		systemRequestLineItem.append(MessageFormat.format("<item>"+
	        "   <ItemName>{0}</ItemName>"+
	        "   <Connector>{0}</Connector>"+
	        "   <ProvItemType>{1}</ProvItemType>"+
	        "   <ValidFrom>{2}</ValidFrom>" +
	        "   <ValidTo>{3}</ValidTo>" +
	        "   <ProvAction>{4}</ProvAction>"+
	        "  </item>", xmlText(systemName), "SYS", displayDateformatter.format(new Date()), "99991231", requestType));
		
		return systemRequestLineItem.toString();
	}

	/**
	 * prepare system line items for request. The method takes default values if ValidityDates, attributes are null.
	 * @param attributeMap
	 * @param requestedLineItems
	 */
	private void createOrModifySystemRequestLineItem( Map<String, Object> attributeMap, StringBuilder requestedLineItems) {
		
		// containsKey is tested, not the value, so a ValidityDates key that getSystemDatesOfUser
		// set to null still produces a 001 item.
		if(attributeMap.containsKey("ValidityDates")) {
			if (!Util.isEmpty((List) attributeMap.get("ValidityDates"))) {
				// Existing system: send a modify (002) line item.
				getLineItemRequestForSystem(attributeMap, requestedLineItems, "002");
			}else {
				// New system: send an add access (001) line item.
				getLineItemRequestForSystem(attributeMap, requestedLineItems, "001");
			}
		}
		// For validity date or user type changes
		if (null != attributeMap.get("ValidFrom") || null != attributeMap.get("ValidTo")
				|| null != attributeMap.get("UserType")) {
			// Requested dates are parsed into systemMap and each system there gets a 002 item;
			// System is then removed, so getUserInfo will not emit it.
			prepareSystemValidityMap(attributeMap);
			requestedLineItems.append(prepareSystemRequestLineItem("002"));
			attributeMap.remove("System");
		}
		// For status
		if (attributeMap.containsKey("Status")) {
			// Each Status entry, already checked as system/Active or system/Inactive, becomes its
			// own item; e.g. [SYS1/Inactive, SYS2/Active] gives a 004 item for SYS1 and a 005 item
			// for SYS2.
			Object status = attributeMap.get("Status");
			if (status instanceof List) {
				((List<String>) status).forEach(individualStatus -> {
					prepareRequestLineItemForStatus(individualStatus, requestedLineItems);
				});
			} else {
				prepareRequestLineItemForStatus(status.toString(), requestedLineItems);
			}
			attributeMap.remove("Status");
		}
	}

	private void prepareRequestLineItemForStatus(String rawStatus, StringBuilder requestedLineItems) {
		// For status attribute
		String status[] = rawStatus.split("/");
		ObjectOperation operation = null;
		if("Active".equalsIgnoreCase(status[1])) {
			operation = ObjectOperation.Enable;
		}else if("Inactive".equalsIgnoreCase(status[1])) {
			operation = ObjectOperation.Disable;
		}
		requestedLineItems.append(prepareEnableDisableRequestLineItem(status[0], operation));
	}

	/**
	 * Prepares line item request for systems where add or modify access request will be sent to SAP GRC.
	 * @param attributeMap
	 * @param requestedLineItems
	 * @param provAction
	 */
	private void getLineItemRequestForSystem(Map<String, Object> attributeMap, StringBuilder requestedLineItems, String provAction) {
		
		String startDate = null;
		String endDate = null;
		
		// 001 always runs from today to 99991231; 002 keeps the system's current dates from
		// ValidityDates.
		if(provAction.equals("001")) {
			startDate = displayDateformatter.format(new Date());
			endDate = "99991231";
		}else if(provAction.equals("002")) {
			List validityDates = (List) attributeMap.get("ValidityDates");
			// ValidityDates holds [ValidFrom, ValidTo] in that order. A system with only a
			// ValidFrom has the open end 99991231.
			startDate = (String) validityDates.get(0);
			endDate = validityDates.size() > 1 ? (String) validityDates.get(1) : "99991231";
		}

		// ValidityDates and System are both consumed here, so neither reaches UserInfo; the
		// removed System value becomes the item name and connector.
		attributeMap.remove("ValidityDates");
		requestedLineItems.append(MessageFormat.format("<item>"+
	        "   <ItemName>{0}</ItemName>"+
	        "   <Connector>{0}</Connector>"+
	        "   <ProvItemType>{1}</ProvItemType>"+
	        "   <ValidFrom>{2}</ValidFrom>" +
	        "   <ValidTo>{3}</ValidTo>" +
	        "   <ProvAction>{4}</ProvAction>"+
	        "  </item>", xmlText(attributeMap.remove("System")), "SYS", xmlText(startDate), xmlText(endDate), provAction));
	}

	/**
	 * Prepare system line item for request.
	 * @param provAction
	 * @return string
	 */
	private String prepareSystemRequestLineItem(String provAction) {
		StringBuilder systemRequestLineItem = new StringBuilder();
		// One item per system in systemMap, all with the same ProvAction; only the first two
		// collected values are used, as start and end.
		systemMap.forEach((key,value)-> {
			List validityDates = (List) value;
			// A system with only a start date is padded in place with 99991231, which changes
			// systemMap itself, e.g. SYS1 -> [d1] becomes [d1, 99991231].
			if(validityDates.size() == 1) {
				validityDates.add("99991231");
			}
			systemRequestLineItem.append(MessageFormat.format("<item>"+
		        "   <ItemName>{0}</ItemName>"+
		        "   <Connector>{0}</Connector>"+
		        "   <ProvItemType>{1}</ProvItemType>"+
		        "   <ValidFrom>{2}</ValidFrom>" +
		        "   <ValidTo>{3}</ValidTo>" +
		        "   <ProvAction>{4}</ProvAction>"+
		        "  </item>", xmlText(key), "SYS", xmlText(validityDates.get(0)), xmlText(validityDates.get(1)), provAction));
		});
		
		return systemRequestLineItem.toString();
	}

	/**
	 * stores date per system in map to validate the users validity date and system.
	 * @param attributeMap
	 */
	private void prepareSystemValidityMap(Map<String, Object> attributeMap) {

		// Each value may be one string or a list of strings of the form system/date; null entries
		// and entries without a slash are ignored.
		Object validFromDates = attributeMap.get("ValidFrom");
		Object validToDates = attributeMap.get("ValidTo");
		Object userType = attributeMap.get("UserType");
		if(null != validFromDates) {
			if(validFromDates instanceof List) {
				((List<?>) validFromDates).stream().filter(Objects::nonNull).filter( dateRow -> dateRow.toString().contains("/")).forEach(validFrom -> 
				{
					// Dates are added, never replaced: systemMap is a MultiValueMap, so each put
					// appends to that system's list.
					String[] validFromAttr = validFrom.toString().split("/");
					systemMap.put(validFromAttr[0], validFromAttr[1]);
				});
			} else if(validFromDates instanceof String && validFromDates != null && ((String)validFromDates).contains("/")) {
				String[] validFromAttr = validFromDates.toString().split("/");
				systemMap.put(validFromAttr[0], validFromAttr[1]);
			}
		}
		
		// Computed once per call and used as the start date for any system that has an end date
		// but no start date.
		String defaultValidfromDate = displayDateformatter.format(new Date());
		if(null != validToDates ) {
			if(validToDates instanceof List) {
				((List<?>) validToDates).stream().filter(Objects::nonNull).filter( dateRow -> dateRow.toString().contains("/")).forEach(validTo -> {
			
					String[] validToAttr = validTo.toString().split("/");
					// An end date with no start date makes the list [today, end], keeping index 0
					// as the start; e.g. ValidTo SYS2/d2 alone gives SYS2 -> [today, d2].
					if (systemMap.get(validToAttr[0]) == null) {
						systemMap.put(validToAttr[0], defaultValidfromDate);
						systemMap.put(validToAttr[0], validToAttr[1]);
					} else {
						systemMap.put(validToAttr[0], validToAttr[1]);
					}
				});
			} else if(validToDates instanceof String && validToDates != null && ((String)validToDates).contains("/")) {
				String[] validToAttr = validToDates.toString().split("/");
				if (systemMap.get(validToAttr[0]) == null) {
					systemMap.put(validToAttr[0], defaultValidfromDate);
					systemMap.put(validToAttr[0], validToAttr[1]);
				} else {
					systemMap.put(validToAttr[0], validToAttr[1]);
				}
			}
		}
	}

	/**
	 * Roles is removed even when the list is empty, so the role list never reaches UserInfo;
	 * System is removed only when there are roles to send.
	 */
	private String prepareRoleRequestLineItem(Map<String, Object> attributeMap) {
		List<String> roles = (List<String>) attributeMap.remove("Roles");
		StringBuilder roleRequestLineItem = new StringBuilder();
		
		if(!Util.isEmpty(roles)) {
			attributeMap.remove("System");
			getRequestLineItemForRoles(attributeMap, roles, roleRequestLineItem, "006");
		}
		
		return roleRequestLineItem.toString();
	}

	/**
	 * Same as role additions but for RolesToRemove, with ProvAction 009 instead of 006.
	 */
	private String prepareRequestLineItemForRoleRemoval(Map<String, Object> attributeMap) {
		List<String> rolesToRemove = (List<String>) attributeMap.remove("RolesToRemove");
		StringBuilder roleRequestLineItem = new StringBuilder();
		
		if(!Util.isEmpty(rolesToRemove)) {
			attributeMap.remove("System");
			getRequestLineItemForRoles(attributeMap, rolesToRemove, roleRequestLineItem, "009");
		}
		
		return roleRequestLineItem.toString();
	}

	@SuppressWarnings("unchecked")
	private void getRequestLineItemForRoles(Map<String, Object> attributeMap, List<String> roles, StringBuilder roleRequestLineItem, String provAction ) {
		// Null and empty role identities are skipped and get no roleDetailsMap entry; each other
		// role is looked up as a group object to learn its name, system and type.
		roles.stream().filter(Util::isNotNullOrEmpty).forEach(role -> {
			try {
				ResourceObject roleDetails = grcService.getObject(role, "group");
	
				String roleSystem = null != roleDetails.get("System") ? (String) roleDetails.get("System") : "";
				
				// This format must match the split on : in setAttributeLevelStatus; e.g. role name
				// Z_ROLE on system SYS1 is stored as Z_ROLE:SYS1, and a role with no system as
				// just Z_ROLE.
				String requestIdRoleValue = Util.isNullOrEmpty(roleSystem) ? (String) roleDetails.get("Role Name") :  (String) roleDetails.get("Role Name") + ":" + roleSystem;
				roleDetailsMap.put(role, requestIdRoleValue);
				
				// A Role Type of PRF, in any case, is sent as item type PRF; every other type, or
				// none, is sent as ROL.
				String provItemType = "ROL";
				String type = (String) roleDetails.get("Role Type");
				if(Util.isNotNullOrEmpty(type) && type.equalsIgnoreCase("PRF")) {
					provItemType = "PRF";
				}
				
				roleRequestLineItem.append(MessageFormat.format("<item>" + "   <ItemName>{0}</ItemName>"
						+ "   <Connector>{1}</Connector>" + "   <ProvItemType>{2}</ProvItemType>"
						+ "   <ValidFrom>{3}</ValidFrom>" + "   <ValidTo>{4}</ValidTo>"
						+ "   <ProvAction>{5}</ProvAction>" + "   <RoleType>{6}</RoleType>" + "  </item>",
						xmlText(roleDetails.get("Role Name")), xmlText(roleSystem), provItemType,
						xmlText(attributeMap.get("Valid From")),
						xmlText(attributeMap.get("Valid To")), provAction, xmlText(type)));
			} catch (ConnectorException e) {
				// A failed lookup sends no item for that role and marks it FAILED, so
				// setAttributeLevelStatus gives it a failed result while the other roles still go
				// out.
				log.error(() -> "Error getting role details for role "+role, e);
				roleDetailsMap.put(role, ProvisioningResult.STATUS_FAILED);
			}
		});
	}

	/**
	 * prepare userInfo string to finalize the request payload. 
	 * @param attributeMap
	 * @return string
	 *
	 **/
	private String getUserInfo(Map<String, Object> attributeMap) {

		StringBuilder userInfoXml = new StringBuilder();
		userInfoXml.append("<UserInfo>  ");
		userInfoXml.append("<item>");
		// Every key still in the map becomes an element named after the key; by now the line-item
		// builders have removed the keys they consumed.
		attributeMap.forEach((key, value)->{
			// A string with a slash keeps only its second part, e.g. SYS1/Finance becomes Finance
			// and a/b/c becomes b; a value whose only slash is at the end, like SYS1/, is kept
			// whole.
			if(value instanceof String && Util.isNotNullOrEmpty((String)value) && value.toString().contains("/")) {
				String[] attributeValue = value.toString().split("/");
				if(attributeValue.length > 1) {
					value = attributeValue[1];
				}
			}
			// Nulls become empty elements; non-string values pass through xmlText unchanged and
			// are rendered by MessageFormat.
			if(null == value) {
				value = "";
			}
			userInfoXml.append(MessageFormat.format("<{0}>{1}</{0}>",key,xmlText(value)));
		});
		userInfoXml.append("</item>");
		userInfoXml.append(" </UserInfo>");
		return userInfoXml.toString();
	}

	/**
	 * prepare UserGroup string to finalize the request payload. 
	 * @param userGroupValue
	 * @return
	 *
	 **/
	private String getUserGroupXMLTag(Object userGroupValue) throws ConnectorException {
		StringBuilder userGroupXml = new StringBuilder();
		// Accepts one value or a list; empty input yields an empty string and no UserGroup
		// element.
		List<String> userGroups = Util.asList(userGroupValue);
		if(!Util.isEmpty(userGroups)) {
			userGroupXml.append("<UserGroup> ");
			for(String userGroup :userGroups) {
				// Each entry must be system/group, e.g. SYS1/FIN gives an item with UserGroup FIN
				// and UserGroupDesc LOGON-SYS1; an entry with no slash or nothing after it throws
				// and aborts the whole envelope.
				if(userGroup.contains("/")) {
					String userGroupsArr[] = userGroup.split("/");
					if(userGroupsArr.length > 1) {
						String system = userGroupsArr[0];
						String userGroupName = userGroupsArr[1];
						userGroupXml.append(MessageFormat.format("<item><UserGroup>{0}</UserGroup>", xmlText(userGroupName)));
						userGroupXml.append(MessageFormat.format("<UserGroupDesc>LOGON-{0}</UserGroupDesc></item>", xmlText(system)));
					}else {
						throw new ConnectorException("User Group value doesn't contain userGroup name or system name");
					}
				}else {
					throw new ConnectorException("User Group should be in correct format. Example: systemName/userGroupName");
				}
			}
			userGroupXml.append(" </UserGroup>");
		}
		return userGroupXml.toString();
	}

	/**
	 * Create request payload and forward request to connectTo for checking the status of previously generated request and reflect the same on identitiyIQ via Provisioning Result.
	 * @param id
	 * @return ProvisioningResult
	 *
	 **/
	public ProvisioningResult checkStatus(String id) throws Exception {
		Map requestDetails = new HashMap<>();
		// An id containing a brace is a per-role JSON request ID from setAttributeLevelStatus and
		// is unpacked into its requestId; a plain id is a request number used as is.
		if(id.contains("{")) {
			requestDetails = JsonUtil.toMap(id);
			id = (String) requestDetails.get("requestId");
		}
		String finalXmlBody =  MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\">" + 
				"<soapenv:Header/><soapenv:Body><urn:GracIdmReqDetailsServices><RequestNumber>{0}</RequestNumber></urn:GracIdmReqDetailsServices></soapenv:Body> </soapenv:Envelope>",xmlText(id));
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_QUEUED);
		// The result carries the bare request number even when a JSON id was passed in.
		result.setRequestID(id);
		EndpointConfig tcEndPoint = grcSDKService.createEndpointForRequestDetails(finalXmlBody);
		// Unlike the submit path, failures here are not routed through the exception handler and
		// reach the caller.
		List<Resource> resources = grcSDKService.executeEndPoint(tcEndPoint);
		
		// An empty reply leaves the result QUEUED, as does any reqStatus other than failed, OK and
		// PARTIAL_OK.
		if(!Util.isEmpty(resources)) {
			String messageType = (String) resources.get(0).get("msgType");
			if("ERROR".equalsIgnoreCase(messageType)) {
				String errorMessage = (String) resources.get(0).get("msgStatement");
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(errorMessage);
				log.error(() -> "Error while creating user access request in grc : "+ errorMessage);
			}else {
				String userId = (String) resources.get(0).get("User ID");
				String requestStatus = (String) resources.get(0).get("reqStatus");
				String requestId = id;
				log.debug( () -> "Current status for GRC request ID "+requestId+" is "+requestStatus);
					
				if("failed".equalsIgnoreCase(requestStatus)) {
					result.setStatus(ProvisioningResult.STATUS_FAILED);
					result.addError("A request is either rejected or failed while provisioning into SAP GRC.");
				}else if("OK".equalsIgnoreCase(requestStatus)) {
					// On success the account is read again, so the result carries its current
					// state.
					ResourceObject accountObject = grcService.getObject(userId, "account");
					result.setObject(accountObject);
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				}else if("PARTIAL_OK".equalsIgnoreCase(requestStatus)){
					
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					
					// For a partial success the raw response is parsed to find this role's
					// approval status; an ApprovalStatus of RE on its item turns the result FAILED
					// with a warning, and anything else leaves it COMMITTED.
					Map<String, String> requestedItemDetails = getRequestedItemDetails(tcEndPoint.getRawResponse().getResponse());
					// The key is roleName followed directly by roleSystem, matching
					// getRequestedItemDetails, e.g. Z_ROLE and SYS1 give Z_ROLESYS1; a plain id
					// leaves requestDetails empty, so normally only per-role ids can match.
					String roleNameKey = (String) requestDetails.get("roleName") + (String) requestDetails.get("roleSystem");
					if(requestedItemDetails.containsKey(roleNameKey) &&  requestedItemDetails.get(roleNameKey).equalsIgnoreCase("RE")) {
						result.setStatus(ProvisioningResult.STATUS_FAILED);
						result.addWarning("Role "+ requestDetails.get("roleName")+" is rejected by SAP GRC Admin.");
					}
					ResourceObject accountObject = grcService.getObject(userId, "account");
					result.setObject(accountObject);
				}
			}
		}
		return result;
	}

	/**
	 * Escapes the five XML special characters in strings, e.g. A&B<C becomes A&amp;B&lt;C; null
	 * and non-string values are returned unchanged.
	 */
	private static Object xmlText(Object value) {
		if (!(value instanceof String)) {
			return value;
		}
		String text = (String) value;
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private Map<String, String> getRequestedItemDetails(String element)
			throws IOException, XPathExpressionException, SAXException, ParserConfigurationException {
		Map<String, String> requestedItemDetails = new HashMap<String, String>();
		Document doc = XmlUtil.getDocument(element, false);
		// Selects every child of RequestedItems; non-element children such as text are skipped
		// below.
		XPathExpression expression = XmlUtil.getXpathExpression(
				"//RequestDetails/RequestedItems/*", null);
		
		NodeList nodeList = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
		
		// Iterate through each <RequestedItems> element and get Item, its connector and Item status.
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
			Node item = nodeList.item(nodeIndex);
			
	        if (item.getNodeType() == Node.ELEMENT_NODE) {
	            Element elementItem = (Element) item;
	            // Each item is read for its first Connector, ItemDesc and ApprovalStatus child; a
	            // later item with the same name and system overwrites an earlier one.
	            String roleSystem = elementItem.getElementsByTagName("Connector").item(0).getTextContent();
	            String roleName = elementItem.getElementsByTagName("ItemDesc").item(0).getTextContent();
	            requestedItemDetails.put(roleName+roleSystem, elementItem.getElementsByTagName("ApprovalStatus").item(0).getTextContent());
	        }
		}
		return requestedItemDetails;
	}

}
