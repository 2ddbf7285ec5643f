/*
 * Holds the coordinator, common and agent services given to this component and exposes them
 * through getters. Each service has a set/unset pair. An unset clears the field only when it
 * receives the instance currently stored, so unbinding an already replaced service leaves the
 * newer one in place. activate stores this instance in a static field, and the coordinator pair
 * also records availability in a list of bound service types.
 */
package elb.resources;

import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.common.services.CommonService;

import elb.services.interfaces.specification.Applications;
import elb.services.utils.Tracer;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.component.ComponentContext;

public class ApplicationSC {

	private final Class<?> clazz = this.getClass();

	/**
	 * Written by activate; volatile so any thread reading it sees the instance stored most
	 * recently.
	 */
	public volatile static ApplicationSC _instance = null;

	/**
	 * Gains one Applications.class entry per coordinator bind and loses one per matching unbind,
	 * so callers can test contains to see whether the coordinator is usable.
	 */
	private final List<Class<?>> availableServices = new ArrayList<Class<?>>(2);

	protected Applications applicationCoordinator;

	protected CommonService commonService;

	protected AgentService agentService;

	static final long serialVersionUID = -4957379642788808048L;

	public ApplicationSC() {
	}

	protected void activate(ComponentContext ctx) {
		_instance = this;
	}

	public List<Class<?>> getAvailableServices() {
		return availableServices;
	}

	public Applications getApplicationCoordinator() {
		return applicationCoordinator;
	}

	public void unSetApplicationCoordinatorService(Applications applicationCoordinator) {
		if (Tracer.isDebugEnable())
			Tracer.debug(clazz,
					"coordinator service module : " + applicationCoordinator.getClass().getCanonicalName() + " going to unbound.");
		// Identity check: an unbind for a coordinator other than the current one changes nothing.
		if (applicationCoordinator == this.applicationCoordinator) {
			this.applicationCoordinator = null;
			availableServices.remove(Applications.class);
			if (Tracer.isDebugEnable()) {
				Tracer.debug(clazz, "coordinator service module : " + applicationCoordinator.getClass().getCanonicalName()
						+ " dropped , all functionalities that depens on it will be disable. ");
			}
		}
	}

	public void setApplicationCoordinatorService(Applications applicationCoordinator) {
		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz,
					"coordinator service module : " + applicationCoordinator.getClass().getCanonicalName() + " is available for bind.");
		}
		this.applicationCoordinator = applicationCoordinator;
		availableServices.add(Applications.class);

		if (Tracer.isDebugEnable()) {
			Tracer.debug(clazz, "coordinator service is available for use.");
		}
	}

	protected void setCommonService(CommonService cs) {
		commonService = cs;
	}

	protected void unsetCommonService(CommonService cs) {
		if (commonService == cs) {
			commonService = null;
		}
	}

	public CommonService getCommonService() {
		return commonService;
	}

	protected void setAgentService(AgentService as) {
		agentService = as;
	}

	protected void unsetAgentService(AgentService as) {
		if (agentService == as) {
			agentService = null;
		}
	}

	public AgentService getAgentService() {
		return agentService;
	}

}
