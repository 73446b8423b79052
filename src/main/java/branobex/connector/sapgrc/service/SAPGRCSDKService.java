package branobex.connector.sapgrc.service;

import connector.common.XmlUtil;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.object.Application;

/**
 * Calls the SAP GRC web services (SOAP over HTTP with Basic authentication) and turns their
 * responses into resources.
 */
public class SAPGRCSDKService {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCSDKService.class);

    private static final String SERVICE_PATH = "/sap/bc/srt/rfc/sap/";

    private static final String ENVELOPE_START = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body>";

    private static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private Application app;
    private EndpointConfig userAccessEndpoint;
    private EndpointConfig requestDetailsEndpoint;
    private EndpointConfig roleSearchEndpoint;
    private EndpointConfig roleDetailsEndpoint;

    /**
     * Configures one endpoint per GRC service at the application attribute grcUrl.
     */
    public SAPGRCSDKService(Application app) {
        this.app = app;
        userAccessEndpoint = endpoint("grac_idm_usr_accs_req_services", "/*/*/*");
        userAccessEndpoint.addAttributePath("msgType", "MsgReturn/MsgType");
        userAccessEndpoint.addAttributePath("msgStatement", "MsgReturn/MsgStatement");
        userAccessEndpoint.addAttributePath("reqNo", "RequestNo");
        requestDetailsEndpoint = endpoint("grac_idm_req_details_services", "/*/*/*");
        requestDetailsEndpoint.addAttributePath("msgType", "MsgReturn/MsgType");
        requestDetailsEndpoint.addAttributePath("msgStatement", "MsgReturn/MsgStatement");
        requestDetailsEndpoint.addAttributePath("User ID", "RequestDetails/UserId");
        requestDetailsEndpoint.addAttributePath("reqStatus", "RequestDetails/Status");
        roleSearchEndpoint = endpoint("grac_idm_role_search_services", "//RoleData/item");
        roleSearchEndpoint.addAttributePath("Role Name", "RoleName");
        roleSearchEndpoint.addAttributePath("Role Type", "RoleType");
        roleSearchEndpoint.addAttributePath("Landscape", "Landscape");
        roleSearchEndpoint.addAttributePath("System", "System");
        roleSearchEndpoint.addAttributePath("Description", "Description");
        roleDetailsEndpoint = endpoint("grac_idm_role_details_services", "//RoleDetails");
        roleDetailsEndpoint.addAttributePath("Business Process", "Bproc");
        roleDetailsEndpoint.addAttributePath("Sub Process", "SubProc");
        roleDetailsEndpoint.addAttributePath("Role Status", "Status");
    }

    /**
     * Declares no CloneNotSupportedException, unlike the others: the provisioner's create and
     * modify, which call it, handle only ConnectorException (and the clone can't fail).
     *
     * @param body SOAP envelope of a user access request
     */
    public EndpointConfig createEndpointForUserAccess(String body) {
        try {
            return forCall(userAccessEndpoint, body);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param body SOAP envelope of a request details query
     */
    public EndpointConfig createEndpointForRequestDetails(String body) throws CloneNotSupportedException {
        return forCall(requestDetailsEndpoint, body);
    }

    /**
     * @return a user access request without requester, which GRC answers with an ERROR message
     *         when the service can be reached
     */
    public EndpointConfig createEndpointForTestConnection() throws CloneNotSupportedException {
        return forCall(userAccessEndpoint, ENVELOPE_START
                + "<urn:GracIdmUsrAccsReqServices><RequestHeaderData><Requestorid></Requestorid></RequestHeaderData></urn:GracIdmUsrAccsReqServices>"
                + ENVELOPE_END);
    }

    /**
     * @param body SOAP envelope of a role search
     */
    public EndpointConfig createEndpointForRoleAggregation(String body) throws CloneNotSupportedException {
        return forCall(roleSearchEndpoint, body);
    }

    /**
     * @return a role search for one role, of any type, on the system
     */
    public EndpointConfig createEndpointForSingleRoleDetails(String roleName, String system) throws CloneNotSupportedException {
        return forCall(roleSearchEndpoint, ENVELOPE_START + "<urn:GracIdmRoleSearchServices><RoleType></RoleType><RoleName>"
                + xmlText(roleName) + "</RoleName><System>" + xmlText(system) + "</System></urn:GracIdmRoleSearchServices>"
                + ENVELOPE_END);
    }

    /**
     * @return a query of the details (business process, sub process, status) of a role in a
     *         landscape
     */
    public EndpointConfig createEndpointForRoleDetails(String roleName, String landscape) throws CloneNotSupportedException {
        return forCall(roleDetailsEndpoint, ENVELOPE_START + "<urn:GracIdmRoleDetailsServices><RoleName>" + xmlText(roleName)
                + "</RoleName><Landscape>" + xmlText(landscape) + "</Landscape></urn:GracIdmRoleDetailsServices>"
                + ENVELOPE_END);
    }

    /**
     * Posts the endpoint's body and maps the response's records; the response is kept in the
     * endpoint.
     *
     * @return one resource per record (a GRC ERROR message is a record with msgType ERROR)
     * @throws UncheckedIOException  when the service can't be reached
     * @throws IllegalStateException when the service answers with an HTTP error or a response that
     *                               can't be parsed
     */
    public List<Resource> executeEndPoint(EndpointConfig endpoint) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint.getUrl()))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(endpoint.getBody(), StandardCharsets.UTF_8));
        if (endpoint.getUser() != null) {
            String credentials = endpoint.getUser() + ":" + (endpoint.getPassword() == null ? "" : endpoint.getPassword());
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response;
        try {
            response = HTTP_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to call GRC web service " + endpoint.getUrl() + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted calling GRC web service " + endpoint.getUrl(), e);
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException(
                    "GRC web service " + endpoint.getUrl() + " answered HTTP " + response.statusCode());
        }
        endpoint.setRawResponse(new EndpointConfig.RawResponse(response.body()));
        log.debug(() -> "Response of GRC web service " + endpoint.getUrl() + " : " + response.body());
        try {
            return toResources(endpoint, response.body());
        } catch (IOException | SAXException | ParserConfigurationException | XPathExpressionException e) {
            throw new IllegalStateException(
                    "Failed to parse the response of GRC web service " + endpoint.getUrl() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param roleMap a role with Role Name and Landscape
     * @return the role's Business Process, Sub Process and Role Status from the role details
     *         service; empty when GRC lacks the role
     */
    public List<Map<String, Object>> getAdditionalRoleAttrs(Map<String, Object> roleMap) throws CloneNotSupportedException {
        EndpointConfig endpoint = createEndpointForRoleDetails((String) roleMap.get("Role Name"),
                (String) roleMap.get("Landscape"));
        return new ArrayList<>(executeEndPoint(endpoint));
    }

    private EndpointConfig endpoint(String service, String recordsXPath) {
        String grcUrl = app.getStringAttributeValue("grcUrl");
        EndpointConfig endpoint = new EndpointConfig();
        endpoint.setUrl(grcUrl + SERVICE_PATH + service);
        endpoint.setRecordsXPath(recordsXPath);
        return endpoint;
    }

    /**
     * @return a copy of the service's endpoint with the body and the application's current user
     *         and password
     */
    private EndpointConfig forCall(EndpointConfig configured, String body) throws CloneNotSupportedException {
        EndpointConfig endpoint = configured.clone();
        endpoint.setBody(body);
        endpoint.setUser(app.getStringAttributeValue("user"));
        endpoint.setPassword(app.getStringAttributeValue("password"));
        return endpoint;
    }

    private static List<Resource> toResources(EndpointConfig endpoint, String xml)
            throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {
        Document document = XmlUtil.getDocument(xml, false);
        NodeList records = (NodeList) XmlUtil.getXpathExpression(endpoint.getRecordsXPath(), null).evaluate(document,
                XPathConstants.NODESET);
        List<Resource> resources = new ArrayList<>();
        for (int i = 0; i < records.getLength(); i++) {
            Resource resource = new Resource();
            for (Map.Entry<String, String> attribute : endpoint.getAttributePaths().entrySet()) {
                Node value = (Node) XmlUtil.getXpathExpression(attribute.getValue(), null).evaluate(records.item(i),
                        XPathConstants.NODE);
                if (value != null) {
                    resource.put(attribute.getKey(), value.getTextContent());
                }
            }
            resources.add(resource);
        }
        return resources;
    }

    private static String xmlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
