/*
 * Offers application reservation, onboarding, lookup, certificate update and removal by delegating
 * storage to a DataSource bound through setApplicationDataSource and unSetApplicationDataSource.
 * Each mutating method first changes the data source and, only if that does not throw, calls
 * exportData to ask the agent service to run a management operation. The constructor and the
 * lifecycle methods only write debug traces. The bound data source is the only shared state, and
 * it must be set before any data method runs.
 */
package elb.services.interfaces.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import elb.resources.ApplicationSC;
import elb.services.datamodel.specification.Application;
import elb.services.datamodel.specification.EndPoint;
import elb.services.datasource.DataSource;
import elb.services.interfaces.specification.Applications;
import elb.services.utils.Tracer;

import org.osgi.service.component.ComponentContext;

public class ApplicationService implements Applications {
	/**
	 * This is passed to Tracer as the source of every trace line.
	 */
	private final Class clazz = this.getClass();
	/**
	 * It stays null until setApplicationDataSource runs. Any data method called before binding or
	 * after unbinding throws NullPointerException.
	 */
	private DataSource appDataSourceService;
	static final long serialVersionUID = -3995057113037754814L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ApplicationService() {

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "ApplicationService is launching....Waiting for NodeEventHooker start");
		}

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "ApplicationService is launched, please waiting for component activate.");
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void activate(ComponentContext context) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "component activating.");
		}

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "Component activated.");
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void deactivate(ComponentContext context) throws Exception {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "component deactivating.");
		}

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "Component deactivated.");
		}

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unSetApplicationDataSource(final DataSource targetDataSource) {
		// The reference comparison means unbinding an instance other than the current one leaves
		// the current binding in place.
		if (this.appDataSourceService == targetDataSource) {
			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, "DataSource service module : "
						+ targetDataSource.getClass().getCanonicalName() + " going to unbound.");
			}
			this.appDataSourceService = null;
		}

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setApplicationDataSource(final DataSource inBoundDataSource) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "DataSource service module : "
					+ inBoundDataSource.getClass().getCanonicalName() + " is available for bind.");
		}
		// Any earlier binding is replaced without a check.
		appDataSourceService = inBoundDataSource;
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "DataSource service is available for use.");
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Application information(String applicationID) throws Exception {
		return appDataSourceService.getApplication(applicationID);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject informations() throws Exception {
		return appDataSourceService.getApplications();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void reserveApplication(final Application application) throws Exception {

		// check vhost and context root duplication
		appDataSourceService.createApplicationIfNotExist(application);
		
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "ApplicationService.reserveApplication: setApplicationState READY_FOR_DEPLOY");
		}

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "Application onBoard, ID: " + application.getApplicationID());
		}
		
		//export application data
		this.exportData();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void onBoardApplication(final Application application) throws Exception {

		appDataSourceService.createApplicationIfNotExist(application);
		
		// When there is no certificate, any certificate stored earlier for this ID is kept.
		if(application.getApplicationSignerCert() != null) {
			appDataSourceService.updateCert(application.getApplicationID(), 
					application.getApplicationSignerCert());
		}

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "Application onBoard, ID: " + application.getApplicationID());
		}
		
		//export application data
		this.exportData();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void updateCert(String applicationID, String cert) throws Exception {
		
		appDataSourceService.updateCert(applicationID, cert);
		
		//export application data
		this.exportData();
	}
	
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void removeApplication(String applicationID) throws Exception {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "applicationID: " + applicationID);
		}

		Application app = appDataSourceService.getApplication(applicationID);
		// An unknown ID returns silently, with no deletion and no export.
		if (app == null)
			return;

		// The endpoint count only affects this trace, which is written without the debug guard.
		// Deletion happens either way.
		if (app.getInvolvedEndPoints().size() == 0) {
			Tracer.debug(clazz, "applicationID: " + applicationID + "has no endpoints, delete it.");
		}

		appDataSourceService.deleteApplication(applicationID);
		
		//export application data
		this.exportData();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void removeEndpoint(String applicationID, String endpointIP) throws Exception {

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "applicationID: " + applicationID);
			Tracer.debug(clazz, "endpointIP: " + endpointIP);
		}

		// getEndpoint returns null when the application is missing, so a missing application
		// reports a missing endpoint. The application check below is reached only if the
		// application disappears between the two reads.
		EndPoint ep = appDataSourceService.getEndpoint(applicationID, endpointIP);
		if (ep == null)
			throw new Exception("elb.services.interfaces.impl.ApplicationService#removeEndpoint: end point is missing");

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "endpoint: " + ep.toString());
		}

		Application app = appDataSourceService.getApplication(applicationID);
		if (app == null)
			throw new Exception("elb.services.interfaces.impl.ApplicationService#removeEndpoint: aplicatoin is missing");

		appDataSourceService.deleteEndpoint(applicationID, endpointIP);
		
		//export application data
		this.exportData();
	
	}
	
	
	/*
	 * trigger the ELB management operation to export the data of all applications.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void exportData() throws HttpException {
		// The same fixed descriptor, with empty parameters, is sent after every successful
		// mutation. An HttpException from the agent call propagates even though the data change is
		// already persisted.
		JSONObject opInfo = new JSONObject();
		opInfo.put("role", "Services-elbManagement.ELBManagement");
		opInfo.put("type", "operation");
		opInfo.put("script", "operation.py");
		opInfo.put("parameters", new JSONObject());
		
		ApplicationSC._instance.getAgentService().invokeOperation(opInfo);
		
	}
	
}
