/*
 * Models an application as an ID, a domain, a list of unique context strings, a list of unique
 * endpoints and a signer certificate. toJson and fromJson convert it to and from a JSON object
 * keyed ID, DOMAIN, CONTEXTS and ENDPOINTS, delegating each endpoint to EndPoint. The signer
 * certificate is not part of that JSON form.
 */
package elb.services.datamodel.specification;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Application {

	private String ID;

	private String applicationDomain;

	private List<String> contexts = new ArrayList<String>();

	private String applicationSignerCert = null;

	private List<EndPoint> involvedEndPoints = new ArrayList<EndPoint>();

	public Application() {
	}

	public void setApplicationID(String ID) {
		this.ID = ID;
	}

	public String getApplicationID() {
		return ID;
	}

	public String getApplicationDomain() {
		return applicationDomain;
	}

	public void setApplicationDomain(String applicationDomain) {
		this.applicationDomain = applicationDomain;
	}

	/**
	 * Returns the live list, so items added through it skip the duplicate check in
	 * addNewApplicationContext.
	 */
	public List<String> getApplicationContexts() {
		return contexts;
	}

	/**
	 * Returns false for a context already present: adding "a" and then "a" again gives true, then
	 * false.
	 */
	public boolean addNewApplicationContext(String applicationContext) {
		if (!contexts.contains(applicationContext)) {
			return contexts.add(applicationContext);
		}
		return false;
	}

	public List<EndPoint> getInvolvedEndPoints() {
		return involvedEndPoints;
	}

	public boolean addNewEndPoint(EndPoint endPoint) {
		// EndPoint equals compares IP, host name and ports, so this rejects an equal endpoint.
		if (involvedEndPoints.contains(endPoint)) {
			return false;
		}
		return involvedEndPoints.add(endPoint);
	}

	/**
	 * Removes every endpoint whose IP equals the argument, going through the iterator so removal
	 * during the loop is allowed; a null IP removes nothing and null entries are skipped.
	 */
	public void removeEndPoint(String ipAddress) {
		Iterator<EndPoint> it = involvedEndPoints.iterator();
		while (it.hasNext()) {
			EndPoint endpoint = it.next();
			if (endpoint != null && ipAddress != null && ipAddress.equals(endpoint.getIpAddress())) {
				it.remove();
			}
		}
	}

	public String getApplicationSignerCert() {
		return applicationSignerCert;
	}

	public void setApplicationSignerCert(String cert) {
		this.applicationSignerCert = cert;
	}

	public JSONObject toJson() {
		JSONObject application = new JSONObject();

		application.put("ID", ID);
		application.put("DOMAIN", applicationDomain);

		JSONArray ctxs = new JSONArray();
		// The array is stored before it is filled; it is the same object, so the later adds appear
		// in the result.
		application.put("CONTEXTS", ctxs);
		for (String context : contexts) {
			ctxs.add(context);
		}

		JSONArray endpoints = new JSONArray();
		application.put("ENDPOINTS", endpoints);

		for (EndPoint endpoint : involvedEndPoints) {
			endpoints.add(endpoint.toJson());
		}

		return application;
	}

	public static Application fromJson(JSONObject appJson) {
		if (appJson == null) {
			return null;
		}
		
		Application application = new Application();

		application.setApplicationID((String) appJson.get("ID"));
		application.setApplicationDomain((String) appJson.get("DOMAIN"));

		// Both arrays must be present: a missing CONTEXTS or ENDPOINTS key makes its loop throw a
		// NullPointerException.
		JSONArray contexts = (JSONArray) appJson.get("CONTEXTS");
		for (Object context : contexts) {
			application.addNewApplicationContext((String) context);
		}

		JSONArray endpoints = (JSONArray) appJson.get("ENDPOINTS");
		for (Object ep : endpoints) {
			// A stored endpoint equal to one already listed is skipped by the duplicate check.
			application.addNewEndPoint(EndPoint.fromJson((JSONObject) ep));
		}

		return application;
	}

	static final long serialVersionUID = -3607118042455330437L;

}
