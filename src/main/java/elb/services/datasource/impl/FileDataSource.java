/*
 * Persists applications and certificates as two JSON files on local disk, each a single object
 * keyed by application ID. Every public operation re-reads the whole file, changes the parsed map
 * in memory and writes the whole file back. A static initializer makes sure both files exist
 * before the first read. The mutating methods and the private file helpers are synchronized on the
 * instance, so separate instances do not share a lock. The three bulk endpoint operations are not
 * supported and throw.
 */
package elb.services.datasource.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;

import elb.services.datamodel.specification.Application;
import elb.services.datamodel.specification.EndPoint;
import elb.services.datasource.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileDataSource implements DataSource {
	
	/**
	 * Each value in this file is the JSON form of an Application, stored under its application ID.
	 */
	private static final String APP_INFO_FILE_PATH = "/opt/elb_apps";
	/**
	 * Each value in this file is a certificate string stored under its application ID by
	 * updateCert.
	 */
	private static final String CERT_INFO_FILE_PATH = "/opt/elb_certs";
	
	private static final Logger logger = Logger.getLogger(FileDataSource.class.getCanonicalName());
	static final long serialVersionUID = -2490835253541853003L;

	static {
		// check the existence of the file
		final File[] files = { new File(APP_INFO_FILE_PATH),
							   new File(CERT_INFO_FILE_PATH) };
		
		// This runs once when the class loads. A missing file is created holding an empty JSON
		// object, so the first parse finds valid JSON. If creation fails, the error is only
		// logged, and later reads fail instead.
		for (final File file : files) {
			if (!file.exists()) {
				try (FileOutputStream out = new FileOutputStream(file)) {
					final JSONObject empty = new JSONObject();
					empty.serialize(out);
					file.createNewFile();
				} catch (final IOException e) {
					FFDCFilter.processException(e,
									FileDataSource.class.getCanonicalName(), "46", null, new Object[0]);
					logger.logp(Level.INFO, "FileDataSource", "init",
							"Faile to create file: " + file.getName());
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	private synchronized JSONObject getPersistedApplications()
			throws FileNotFoundException, IOException {
		
		// There is no cache, so each call sees what is on disk now.
		try (FileInputStream in = new FileInputStream(APP_INFO_FILE_PATH)) {
			return JSONObject.parse(in);
		}
	}

	private synchronized void persistApplications(final JSONObject applications)
			throws FileNotFoundException, IOException {
		
		// FileOutputStream truncates the file first, so the serialized map replaces all earlier
		// content.
		try (FileOutputStream out = new FileOutputStream(APP_INFO_FILE_PATH)) {
			applications.serialize(out);
		}
	}
	
	private synchronized JSONObject getPersistedCerts()
			throws FileNotFoundException, IOException {
		
		try (FileInputStream in = new FileInputStream(CERT_INFO_FILE_PATH)) {
			return JSONObject.parse(in);
		}
	}

	private synchronized void persistCerts(final JSONObject certs)
			throws FileNotFoundException, IOException {
		
		try (FileOutputStream out = new FileOutputStream(CERT_INFO_FILE_PATH)) {
			certs.serialize(out);
		}
	}
	
	
	@Override
	public JSONObject getApplications() throws Exception {
		return getPersistedApplications();
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public Application getApplication(String appid) throws Exception {
	
		JSONObject apps = getPersistedApplications();
		// An unknown ID yields null here, and that null is handed straight to
		// Application.fromJson. The callers in this document test the returned Application for
		// null.
		JSONObject appJson = (JSONObject) apps.get(appid);
		
		return Application.fromJson(appJson);
	}

	@Override
	public EndPoint getEndpoint(String appid, String serverip) throws Exception {
	
		Application app = getApplication(appid);
		if (app == null)
			return null;
		
		List<EndPoint> endpoints = app.getInvolvedEndPoints();
		
		for(EndPoint endpoint : endpoints) {
			// The comparison ignores case, and the first matching endpoint is returned.
			if(endpoint.getIpAddress().equalsIgnoreCase(serverip)) {
				
				return endpoint;
			}
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void createApplicationIfNotExist(Application app) throws Exception {
		// This is a read-modify-write under the instance lock. It persists only if no exception is
		// thrown.
		JSONObject applications = getPersistedApplications();
		
		JSONObject existingAppJson = (JSONObject) applications.get(app.getApplicationID());
		// When the ID is already stored, the new endpoints and contexts are merged into the stored
		// copy. How duplicates are treated is left to Application's add methods. This branch does
		// not check for clashes with other applications.
		if(existingAppJson != null) {
			Application existingApp = Application.fromJson(existingAppJson);
			for(EndPoint endpoint : app.getInvolvedEndPoints()) {
				existingApp.addNewEndPoint(endpoint);
			}
			for(String ctx : app.getApplicationContexts()) {
				existingApp.addNewApplicationContext(ctx);
			}
			
			applications.put(app.getApplicationID(), existingApp.toJson());
		} else {
			
		
			// The raw cast treats every stored value as a JSONObject so each entry can be rebuilt
			// as an Application.
			Set<Map.Entry<String, JSONObject>> entries = (Set<Map.Entry<String, JSONObject>>) ((Map) applications).entrySet();
			for(Map.Entry<String, JSONObject> appEntry : entries) {
				Application curApp = Application.fromJson(appEntry.getValue());
				
				// A clash needs the same domain, ignoring case, plus a shared context. For
				// example, if stored "a1" has domain "Shop.example" with ["/cart"], then a new
				// "a2" on "shop.example" with ["/cart","/pay"] throws on "/cart" and nothing is
				// written.
				if(curApp.getApplicationDomain().equalsIgnoreCase(app.getApplicationDomain())) {
					List<String> contexts = app.getApplicationContexts();
					List<String> existingCtxs = curApp.getApplicationContexts();
					
					for(Object context : contexts) {
						if(existingCtxs.contains(context))
							throw new Exception("vhost: " + curApp.getApplicationDomain() + 
									" context root: " + context + " has already been reserved.");
					}
				}
			}
			
			applications.put(app.getApplicationID(), app.toJson());
		}
		persistApplications(applications);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void deleteApplication(String applicationID) throws Exception {
		// The application and its certificate are removed with two separate writes. If the
		// certificate write fails, the application is already gone. An unknown ID rewrites both
		// files with the same content.
		JSONObject applications = getPersistedApplications();
		applications.remove(applicationID);
		persistApplications(applications);
		
		JSONObject certs = getPersistedCerts();
		certs.remove(applicationID);
		persistCerts(certs);
	}

	@Override
	public synchronized void deleteEndpoint(String applicationID, String endpointIP) throws Exception {
		JSONObject applications = getPersistedApplications();
		
		// This re-reads the file that was just parsed. The lock is reentrant and already held, so
		// both reads agree within this instance.
		Application application = getApplication(applicationID);
		// An unknown application is ignored without writing.
		if (application == null)
			return;
		application.removeEndPoint(endpointIP);
		applications.put(applicationID, application.toJson());
		
		persistApplications(applications);
	}
	
	@Override
	public synchronized void updateCert(String applicationID, String cert) throws Exception {
		JSONObject certs = getPersistedCerts();
		// Any earlier certificate for the ID is replaced.
		certs.put(applicationID, cert);
		persistCerts(certs);
	}

	@Override
	public void deleteAllEndpoints(String applicationID) throws Exception {
		// This throws at call time. getAllEndpoints and AddEndpoint below do the same.
		throw new UnsupportedOperationException();
	}

	@Override
	public EndPoint[] getAllEndpoints(String appid) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void AddEndpoint(String applicationID, EndPoint endpoint) throws Exception {
		throw new UnsupportedOperationException();
	}

}
