// Stand-in for the vendor platform's container: creates, binds and activates the components as
// Declarative Services would, serves RESTResources through Wink in embedded Jetty, and gives each
// request the subject of its "user" header in place of the platform's sign-in.
package elb.resources;

import com.ibm.maestro.agent.AgentService;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.SecurityContextHelper;

import elb.services.datasource.impl.FileDataSource;
import elb.services.interfaces.impl.ApplicationService;

import java.io.IOException;
import java.util.EnumSet;

import javax.security.auth.Subject;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.wink.server.internal.servlet.RestServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class PlatformHost {

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("elb.port", 9080)).join();
	}

	public static Server start(int port) throws Exception {
		ApplicationService applicationService = new ApplicationService();
		applicationService.setApplicationDataSource(new FileDataSource());
		// Each component gets null as its activation argument, where Declarative Services would
		// pass a non-null context or properties.
		applicationService.activate(null);

		ApplicationSC sc = new ApplicationSC();
		sc.setApplicationCoordinatorService(applicationService);
		sc.setCommonService(new CommonService());
		sc.setAgentService(new AgentService());
		sc.activate(null);

		ServletContextHandler context = new ServletContextHandler();
		ServletHolder wink = context.addServlet(RestServlet.class, "/*");
		wink.setInitParameter("javax.ws.rs.Application", RESTResources.class.getName());
		context.addFilter(new FilterHolder(new SignInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * Sets the request's subject: one principal named by the "user" header, none without it.
	 */
	static class SignInFilter implements Filter {

		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			Subject subject = new Subject();
			String user = ((HttpServletRequest) request).getHeader(ApplicationResource.HEADER_USER);
			if (user != null) {
				subject.getPrincipals().add(new MaestroUserPrincipal(user));
			}
			SecurityContextHelper.setCurrentSubject(subject);
			chain.doFilter(request, response);
		}

		public void destroy() {
		}
	}
}
