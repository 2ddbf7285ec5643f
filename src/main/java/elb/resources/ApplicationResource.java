/*
 * JAX-RS handlers under /applications that list, query, reserve, on-board, re-certify and
 * off-board applications, passing each operation to the application coordinator obtained from
 * ApplicationSC._instance. Posted JSON is turned into an Application by one of two resolve
 * helpers, which gather every missing-field message into one string; a non-empty string becomes a
 * 400 answer. Before the coordinator is asked to act on a single application, its deployment id is
 * compared with the name of the first principal of the current security subject, and a mismatch
 * gives a bodiless 412. Coordinator failures are reported to FFDC, logged through Tracer and
 * answered with a plain-text status built by generateResponse.
 */
package elb.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import elb.services.datamodel.specification.Application;
import elb.services.datamodel.specification.EndPoint;
import elb.services.datamodel.specification.Protocol;
import elb.services.utils.StringUtil;
import elb.services.utils.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.osgi.service.component.ComponentContext;

/**
 * Each handler works only from its own arguments, the coordinator and the current security
 * subject, so requests share no mutable state through the instance fields.
 */
@Path("/applications")
public class ApplicationResource {
	@InjectedTrace
	public ApplicationResource() {
	}

	/**
	 * OSGi component activation callback; it only writes a debug line and does not read the
	 * supplied context.
	 */
	@InjectedTrace
	public void activate(ComponentContext ctx) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "ApplicationResource activating.");
		}
	}

	/**
	 * Runtime class of this resource, used as the logging category for every Tracer call in the
	 * class.
	 */
	private final Class<?> clazz = getClass();

	private final Set<String> standardFilterSet = new HashSet<String>();

	// headers
	public static final String HEADER_USER = "user";

	/**
	 * Request header whose value is bound to the password parameter of the list and on-board
	 * handlers.
	 */
	public static final String HEADER_AUTHENTICATION = "authentication";

	/**
	 * Plain-text body for every 500 answer and also for the 409 answer when a reservation fails.
	 */
	private static final String INTERNAL_SERVER_ERROR = "Internal server error.";

	/**
	 * File name that uploadAppCert appends to the deployment base URL as the target of its PUT.
	 */
	private static final String CERT_FILE = "cert.json";

	/**
	 * JSON key under which the signer certificate is read from posted bodies and written into the
	 * uploaded object.
	 */
	private static final String CERT_KEY = "appSignerCert";

	static final long serialVersionUID = -6379764281575202748L;

	/**
	 * Get the information of all applications.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response getApplications(@Context UriInfo requestInfo, @HeaderParam(HEADER_USER) String userName, @HeaderParam(HEADER_AUTHENTICATION) String password) {
		// Guarded so the StringBuilder work and the request path lookup only happen when debug
		// tracing is on.
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "new request arrived for query all applications.");
			Tracer.debug(clazz, new StringBuilder("reqest path is :").append(requestInfo.getRequestUri().getPath()).toString());
			Tracer.debug(clazz, new StringBuilder("reqest user is :").append(userName).toString());
		}

		try {
			// The coordinator supplies the whole list as a JSONObject, which becomes the 200 body
			// unchanged.
			JSONObject applicationsList = ApplicationSC._instance.getApplicationCoordinator().informations();
			return Response.ok(applicationsList).build();
		} catch (Exception e) {
			// Any exception from the coordinator is handed to FFDC with the request info and user
			// name as context, then logged, and the caller gets a plain-text 500.
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "115", this, new Object[] { requestInfo, userName });
			Tracer.error(clazz, new StringBuilder("exception occured during query user's applications information : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Get the information of a specified application.
	 * 
	 * @param appID
	 *            Application ID
	 * @return Application data in JSON format.
	 */

	@GET
	@Path("{appID}")
	@Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response getApplication(@Context UriInfo requestInfo, @PathParam("appID") String appID) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "new request arrived for query specified application.");
			Tracer.debug(clazz, new StringBuilder("reqest path is :").append(requestInfo.getRequestUri().getPath()).toString());
		}
		Application detail = null;

		// A lookup that throws gives 500, while a lookup that returns null gives 404 further down,
		// so the two cases stay distinct.
		try {
			detail = ApplicationSC._instance.getApplicationCoordinator().information(appID);
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "142", this, new Object[] { requestInfo, appID });
			Tracer.error(clazz, new StringBuilder("exception occured during query application information : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "queried data got , prepare response.");
		}
		// Example: appID "app1" with no match gives 404 and the body "Application : app1 not
		// found.".
		if (detail == null) {
			return this.generateResponse(Response.Status.NOT_FOUND, "text/plain", new StringBuilder("Application : ").append(appID).append(" not found.").toString()).build();
		}

		// The found application's own id must equal the caller's principal name; otherwise 412
		// with no body, so a caller cannot read another caller's application.
		if (!this.checkDepIDLegalForApp(detail)) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}
		try {
			// The body wraps the model's JSON under a single key, e.g. {"content": {...}}.
			JSONObject result = new JSONObject();
			result.put("content", detail.toJson());

			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, new StringBuilder("response generated : ").append(result).toString());
			}
			return Response.ok(result).build();
		} catch (Exception e) {
			// Only failures from toJson or put reach this handler, because the lookup errors were
			// already answered above.
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "164", this, new Object[] { requestInfo, appID });
			Tracer.error(clazz, "exception occured during generate response JSON.");
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * reserve application request.
	 * 
	 * @param userName
	 *            request user name.
	 * @param password
	 *            request password.
	 * @param applicationDetail
	 *            posted application information.
	 * @return a response object with proper error code or JSON string.
	 */
	@POST
	@Path("/reserveApp")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response reserveApplicationOnBoard(@HeaderParam(HEADER_USER) String userName, @HeaderParam(HEADER_AUTHENTICATION) String password, JSONObject applicationDetail) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "reserveApplicationOnBoard: new request arrived for application on board.");
		}

		// Reservation reads only deploymentID, virtualHost and ctx_root; no servers or ports are
		// collected at this stage.
		Application onBoardingApplication = new Application();
		String errorMsg = this.resolveApplicationWithoutIPOnboard(onBoardingApplication, applicationDetail);

		// Any collected message means at least one required key was absent; the full list of
		// missing keys goes back as a 400 text body.
		if (!StringUtil.emptyString(errorMsg)) {
			return this.generateResponse(Response.Status.BAD_REQUEST, "text/plain", errorMsg).build();
		}

		// The deployment id must match the caller's principal.
		String deploymentId = onBoardingApplication.getApplicationID();
		// The null test must come first because checkDeploymentIdLegal calls equals on the id it
		// is given.
		if (deploymentId == null || !this.checkDeploymentIdLegal(deploymentId)) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}

		JSONObject result = new JSONObject();
		try {
			// A failed reservation is answered with 409 CONFLICT rather than 500, though the body
			// is the same generic text.
			ApplicationSC._instance.getApplicationCoordinator().reserveApplication(onBoardingApplication);
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "206", this, new Object[] { userName, applicationDetail });
			Tracer.error(clazz, new StringBuilder("reserveApplicationOnBoard: exception occured during reserve application : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.CONFLICT, "text/plain", INTERNAL_SERVER_ERROR).build();
		}
		// appName holds the id read before the reservation call, while appID reads it from the
		// application again afterwards.
		result.put("appName", deploymentId);
		result.put("appID", onBoardingApplication.getApplicationID());
		try {
			if (Tracer.isDebugEnable()) {
				// The result is serialized once here for the trace and again for the response when
				// debug is on.
				Tracer.debug(clazz, new StringBuilder("reserveApplicationOnBoard: response generated : ").append(result.serialize(true)).toString());
			}
			return Response.ok(result.serialize(true)).build();
		} catch (IOException ie) {
			// The fallback builds the same two-field object by concatenation, e.g. id "abc" gives
			// {"appName" : "abc","appID" : "abc"}.
			FFDCFilter.processException(ie, "elb.resources.ApplicationResource", "220", this, new Object[] { userName, applicationDetail });
			StringUtil.printException(ie);
			Tracer.error(clazz, ie.getMessage());
			// If encounter IOException when generating JSON, compose appName and appID JSON message manually.
			return Response.ok(new StringBuilder("{\"appName\" : \"").append(onBoardingApplication.getApplicationID()).append("\",\"appID\" : \"").append(onBoardingApplication.getApplicationID())
					.append("\"}").toString()).build();
		}

	}

	/**
	 * on boarding a new application.
	 * 
	 * @param userName
	 *            request user name.
	 * @param password
	 *            request password.
	 * @param is
	 *            request posted data, should be a JSON object.
	 * @return a response object with proper error code or JSON string.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response applicationOnBoard(@HeaderParam(HEADER_USER) String userName, @HeaderParam(HEADER_AUTHENTICATION) String password, InputStream is) {
		// Unlike the reservation handler, this one takes the raw body stream and parses it itself,
		// so unreadable JSON is answered with 400 instead of being rejected by the framework.
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "applicationOnBoard: new request arrived for application on board.");
		}

		// Lets parser the posted input stream , which we think is a JSON object to a java JSONobject, if previous operation failed, will return response.

		JSONObject applicationDetail = null;
		try {
			applicationDetail = JSONObject.parse(is);
		} catch (IOException e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "251", this, new Object[] { userName, is });
			Tracer.error(clazz, "exception occured due to application detail information can not be recognize.");
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.BAD_REQUEST, "text/plain", "The posted information can not be recognize.").build();
		}

		// Lets prepare the data structure to hold information.
		Application onBoardingApplication = new Application();
		// The resolve step runs outside any try block, so an exception it throws, such as a
		// NumberFormatException from a port value, leaves this method unhandled.
		String errorMsg = this.resolveApplicationOnboard(onBoardingApplication, applicationDetail);

		if (!StringUtil.emptyString(errorMsg)) {
			return this.generateResponse(Response.Status.BAD_REQUEST, "text/plain", errorMsg).build();
		}

		// The deployment id must match the caller's principal.
		String deploymentId = onBoardingApplication.getApplicationID();
		// Same ownership rule as for reservation: the appName from the body must equal the
		// caller's principal name.
		if (deploymentId == null || !this.checkDeploymentIdLegal(deploymentId)) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}

		// If required application information collected.
		// register one data structure of Application object to represent this application to progress.
		JSONObject result = new JSONObject();
		try {
			// An on-board failure gives 500, whereas a reservation failure gives 409.
			ApplicationSC._instance.getApplicationCoordinator().onBoardApplication(onBoardingApplication);
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "269", this, new Object[] { userName, is });
			Tracer.error(clazz, new StringBuilder("exception occured during reqest on-board application : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}
		result.put("appName", deploymentId);
		result.put("appID", onBoardingApplication.getApplicationID());
		// On success the caller receives the id twice, under appName and appID, serialized as a
		// string.
		try {
			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, new StringBuilder("response generated : ").append(result.serialize(true)).toString());
			}
			return Response.ok(result.serialize(true)).build();
		} catch (IOException ie) {
			// Same manual fallback as in reservation when serialization throws IOException.
			FFDCFilter.processException(ie, "elb.resources.ApplicationResource", "281", this, new Object[] { userName, is });
			StringUtil.printException(ie);
			Tracer.error(clazz, ie.getMessage());
			// If encounter IOException when generating JSON, compose appName and appID JSON message manually.
			return Response.ok(new StringBuilder("{\"appName\" : \"").append(onBoardingApplication.getApplicationID()).append("\",\"appID\" : \"").append(onBoardingApplication.getApplicationID())
					.append("\"}").toString()).build();
		}
	}

	/**
	 * Replaces the signer certificate of an existing application and answers 200 with an empty
	 * body on success.
	 */
	@POST
	@Path("/certs")
	@Consumes(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response updateAppCert(JSONObject json) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "new request arrived for application cert update.");
		}

		// Both appSignerCert and appName must be present; a missing key gives 412 here, not 400 as
		// in the on-board handlers.
		if (!json.containsKey(CERT_KEY) || !json.containsKey("appName")) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}

		// The casts run before the try, so a non-string value throws ClassCastException out of
		// this method instead of producing a 500.
		String applicationID = (String) json.get("appName");
		String cert = (String) json.get(CERT_KEY);

		// The application id must match the caller's principal.
		if (!this.checkDeploymentIdLegal(applicationID)) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}

		try {
			ApplicationSC._instance.getApplicationCoordinator().updateCert(applicationID, cert);
			return Response.ok().build();

		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "313", this, new Object[] { json });
			Tracer.error(clazz, new StringBuilder("exception occured during reqest on-board application : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * method helps to resolve the correctness of the inputed application information. It will return a empty string if there is no error situation, otherwise it will return a error description.
	 * 
	 * @param application
	 *            the application object which will be created
	 * @param applicationDetail
	 *            application information which was supplied by user
	 * @return error message, which is a empty string if there is no error situation occurred.
	 */
	@InjectedTrace
	private String resolveApplicationOnboard(Application application, JSONObject applicationDetail) {
		// Errors accumulate so that every missing field is reported in one answer, each message
		// ending in a newline.
		String errorMsg = "";
		if (applicationDetail.containsKey("appName")) {
			application.setApplicationID((String) applicationDetail.get("appName"));
		} else {
			errorMsg += "application name is required.\n";
		}

		if (applicationDetail.containsKey("appDomain")) {
			application.setApplicationDomain((String) applicationDetail.get("appDomain"));
		} else {
			errorMsg += "application domain is required.\n";
		}

		if (applicationDetail.containsKey("appContexts")) {
			// Contexts arrive as one colon-separated string, e.g. "/a:/b" adds the contexts "/a"
			// and "/b"; trailing empty pieces are dropped by split.
			String[] onboardContexts = ((String) applicationDetail.get("appContexts")).split("\\:");
			for (String eachContext : onboardContexts) {
				application.addNewApplicationContext(eachContext);
			}
		} else {
			errorMsg += "application contexts is required.\n";
		}

		if (applicationDetail.containsKey("appServers")) {
			// appServers must be a JSON array of objects; each element becomes one EndPoint, and
			// any other shape throws ClassCastException.
			JSONArray serverArray = (JSONArray) applicationDetail.get("appServers");
			int numberOfServers = serverArray.size();
			JSONObject obj = null;
			EndPoint eachEndPoint = null;
			for (int i = 0; i < numberOfServers; i++) {
				obj = (JSONObject) serverArray.get(i);
				// First put the IP address of a endpoint.
				eachEndPoint = new EndPoint();
				// A missing serverIP records an error but the loop continues, so later servers are
				// still checked and reported.
				if (obj.containsKey("serverIP")) {
					eachEndPoint.setIpAddress((String) obj.get("serverIP"));
				} else {
					errorMsg += "application server IP is required.\n";
				}
				if (obj.containsKey("serverName")) {
					eachEndPoint.setHostName((String) obj.get("serverName"));
				}
				// Each server should at least provide one available port.
				if (!obj.containsKey("httpPort") && !obj.containsKey("httpsPort")) {
					errorMsg += "nither http service port nor https service port specified.\n";
				} else {
					if (obj.containsKey("httpPort")) {
						// Port values must be JSON strings holding decimal digits, e.g. "8080"
						// gives 8080L; a non-numeric value throws NumberFormatException.
						String portStr = (String) obj.get("httpPort");
						eachEndPoint.setPort(Protocol.HTTP, Long.parseLong(portStr));
					}

					if (obj.containsKey("httpsPort")) {
						String portStr = (String) obj.get("httpsPort");
						eachEndPoint.setPort(Protocol.HTTPS, Long.parseLong(portStr));
					}

					if (obj.containsKey("sipPort")) {
						String portStr = (String) obj.get("sipPort");
						eachEndPoint.setPort(Protocol.SIP, Long.parseLong(portStr));
					}

				}
				// The endpoint is added even when it carried errors; the caller discards the whole
				// Application whenever the returned message is non-empty.
				application.addNewEndPoint(eachEndPoint);
			}
		} else {
			errorMsg += "application servers is required.\n";
		}

		// The signer certificate is optional and its absence adds no error.
		if (applicationDetail.containsKey(CERT_KEY)) {
			application.setApplicationSignerCert((String) applicationDetail.get(CERT_KEY));
		}

		if (!StringUtil.emptyString(errorMsg)) {
			// Example: with only appDomain missing, the result is "Failed to onboard new
			// application due to : \napplication domain is required.\n".
			errorMsg = new StringBuilder("Failed to onboard new application due to : \n").append(errorMsg).toString();
		}
		return errorMsg;
	}

	/**
	 * helper to collect informations when a application is reserved.
	 * 
	 * @param application
	 *            the application object which will be filled
	 * @param applicationDetail
	 *            application information which was supplied by user
	 * @return error message, which is a empty string if there is no error situation occurred.
	 */
	@InjectedTrace
	private String resolveApplicationWithoutIPOnboard(Application application, JSONObject applicationDetail) {
		// Same accumulate-then-prefix pattern as the on-board helper, but with the keys
		// deploymentID, virtualHost and ctx_root, and reusing the on-board wording for the
		// individual messages.
		String errorMsg = "";
		if (applicationDetail.containsKey("deploymentID")) {
			application.setApplicationID((String) applicationDetail.get("deploymentID"));
		} else {
			errorMsg += "application name is required.\n";
		}

		if (applicationDetail.containsKey("virtualHost")) {
			application.setApplicationDomain((String) applicationDetail.get("virtualHost"));
		} else {
			errorMsg += "application domain is required.\n";
		}

		if (applicationDetail.containsKey("ctx_root")) {
			// ctx_root uses the same colon separation as appContexts, e.g. "/x:/y" yields "/x" and
			// "/y".
			String[] onboardContexts = ((String) applicationDetail.get("ctx_root")).split("\\:");
			for (String eachContext : onboardContexts) {
				application.addNewApplicationContext(eachContext);
				if (Tracer.isDebugEnable()) {
					Tracer.debug(clazz, new StringBuilder("ApplicationResource.resolveApplicationWithoutIPOnboard: adding new contextRoot =  ").append(eachContext).toString());
				}
			}
		} else {
			errorMsg += "application contexts is required.\n";
		}

		if (!StringUtil.emptyString(errorMsg)) {
			// Any message gets the reservation header, so an empty result still means success to
			// the caller.
			errorMsg = new StringBuilder("Failed to reserve new application due to : \n").append(errorMsg).toString();
		}
		return errorMsg;
	}

	@DELETE
	@Path("{appid}/servers/{serverip: (\\d+\\.\\d+\\.\\d+\\.\\d+)}")
	@Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response EndpointOffBoard(@PathParam("appid") String appid, @PathParam("serverip") String serverIP) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "Request for remove specified application server.");
			Tracer.debug(clazz, new StringBuilder("appid :").append(appid).toString());
			Tracer.debug(clazz, new StringBuilder("server ip :").append(serverIP).toString());
		}

		// The application id must match the caller's principal.
		if (appid == null || !this.checkDeploymentIdLegal(appid)) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}

		try {
			// The coordinator removes the endpoint identified by the application id and server IP;
			// any exception becomes a plain-text 500.
			ApplicationSC._instance.getApplicationCoordinator().removeEndpoint(appid, serverIP);
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "461", this, new Object[] { appid, serverIP });
			Tracer.error(clazz, new StringBuilder("exception occured during deleting an application server : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}

		try {
			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, new StringBuilder("response generated : ").append(Status.OK).toString());
			}
			// Success gives a bare 200 with no entity.
			return Response.status(Status.OK).build();
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "472", this, new Object[] { appid, serverIP });
			StringUtil.printException(e);
			Tracer.error(clazz, e.getMessage());
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Removes the whole application at /applications/remove/{appid} after the same ownership check
	 * as server removal.
	 */
	@DELETE
	@Path("remove/{appid}")
	@Produces(MediaType.APPLICATION_JSON)
	@InjectedTrace
	public Response ApplicationOffBoard(@PathParam("appid") String appid) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "Request for remove virtual application.");
			Tracer.debug(clazz, new StringBuilder("appid :").append(appid).toString());
		}

		// The application id must match the caller's principal.
		if (appid == null || !this.checkDeploymentIdLegal(appid)) {
			return Response.status(Status.PRECONDITION_FAILED).build();
		}

		try {
			// Any failure from the coordinator is answered with the generic plain-text 500.
			ApplicationSC._instance.getApplicationCoordinator().removeApplication(appid);
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "509", this, new Object[] { appid });
			Tracer.error(clazz, new StringBuilder("exception occured during deleting an virtual application : ").append(e.getMessage()).toString());
			StringUtil.printException(e);
			return this.generateResponse(Response.Status.INTERNAL_SERVER_ERROR, "text/plain", INTERNAL_SERVER_ERROR).build();
		}

		try {
			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, new StringBuilder("response generated : ").append(Status.OK).toString());
			}
			// Success gives a bare 200 with no entity.
			return Response.status(Status.OK).build();
		} catch (Exception e) {
			FFDCFilter.processException(e, "elb.resources.ApplicationResource", "520", this, new Object[] { appid });
			StringUtil.printException(e);
			Tracer.error(clazz, e.getMessage());
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Used after lookup: an application without an id is never treated as owned by the caller.
	 */
	@InjectedTrace
	private boolean checkDepIDLegalForApp(Application appDetail) {
		String deploymentId = appDetail.getApplicationID();
		if (deploymentId != null && this.checkDeploymentIdLegal(deploymentId)) {
			return true;
		}
		return false;

	}

	/**
	 * Returns true only when the id exactly equals, case-sensitively, the name of the first
	 * principal that the subject's set yields.
	 */
	@InjectedTrace
	private boolean checkDeploymentIdLegal(String deploymentId) {
		String deploymentIdInToken = null;
		// The first principal of the current subject carries the deployment id.
		Subject subject = SecurityContextHelper.getCurrentSubject();
		Set<Principal> principals = subject.getPrincipals();
		// The loop breaks after one element, so only the first principal in iteration order is
		// compared; with no principals the token name stays null and the check fails.
		for (Iterator<Principal> it = principals.iterator(); it.hasNext();) {
			Principal principal = it.next();
			deploymentIdInToken = principal.getName();
			break;
		}
		if (!deploymentId.equals(deploymentIdInToken)) {
			return false;
		}

		return true;
	}

	@InjectedTrace
	private void uploadAppCert(Object appSignerCert, String deploymentId) throws HttpException {
		JSONObject certObj = new JSONObject();
		certObj.put(CERT_KEY, appSignerCert);
		String deploymentDocUrl = ApplicationSC._instance.getAgentService().getDeploymentDocument().toString();
		// The base is the deployment document URL cut just after its last slash, e.g.
		// ".../deployments/d1/doc.json" gives ".../deployments/d1/".
		String deploymentBaseUrl = deploymentDocUrl.substring(0, deploymentDocUrl.lastIndexOf("/") + 1);
		RestClientx client = ApplicationSC._instance.getCommonService().getRestClient();
		try {
			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, new StringBuilder("About to upload Application signer cert to ").append(deploymentBaseUrl).append(CERT_FILE).toString());
			}

			Resource resource = client.resource(new StringBuilder(deploymentBaseUrl).append("/").append(CERT_FILE).toString());
			ClientResponse response = resource.contentType(MediaType.APPLICATION_JSON).put(certObj);
			int status = response.getStatusCode();
			// Only 200 or 201 counts as success; any other status is raised as an HttpException
			// carrying that status.
			if ((status != Status.OK.getStatusCode()) && (status != Status.CREATED.getStatusCode())) {
				throw new HttpException(status, "upload appSignerCert error");
			}
			// A 201 means the file was newly created, so a second POST to the same URL with
			// "?meta" sets its Collection metadata to "..".
			if (status == Status.CREATED.getStatusCode()) // need to update Collection meta data
			{
				JSONObject metadata = new JSONObject();
				metadata.put("Collection", "..");
				// Update Collection meta data in this association.
				response = client.resource(new StringBuilder(deploymentBaseUrl).append("/").append(CERT_FILE).append("?meta").toString()).contentType(MediaType.APPLICATION_JSON).post(metadata);
				status = response.getStatusCode();
				if ((status != Status.OK.getStatusCode()) && (status != Status.CREATED.getStatusCode())) {
					throw new HttpException(status, "update Collection metadata for uploaded AppSignerCert error");
				}
			}
		} finally {
			// The client is closed in finally so it is released even when an HttpException or a
			// runtime error leaves the method.
			if (client != null) {
				client.close();
			}
		}
	}

	@InjectedTrace
	protected ResponseBuilder generateResponse(Status responseStatus, String mediaType, String entity) {
		ResponseBuilder rb = Response.status(responseStatus);
		rb.type(mediaType);
		rb.entity(entity);
		return rb;
	}

}
