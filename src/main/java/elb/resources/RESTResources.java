/*
 * Registers the REST resources as singletons and supplies static helpers they share: a no-cache
 * policy, a 503 reply, lookup of the current user's name from the security subject, and JSON
 * wrappers for error messages.
 */
package elb.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.utils.SecurityContextHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class RESTResources extends Application
{
    public static final String STOP = "stop";

    /**
     * Shared instance, set once in the static block to no-cache and private.
     */
    public static CacheControl NO_CACHE = new CacheControl();
    static
    {
        NO_CACHE.setNoCache(true);
        NO_CACHE.setPrivate(true);
    }

	public RESTResources() {
	}

	@Override
    public Set<Class<?>> getClasses () { return null; }
    
    @Override
    public Set<Object> getSingletons ()
    {
        // Built anew on each call and holding one fresh ApplicationResource; getClasses
        // contributes nothing.
        HashSet<Object> singletons = new HashSet<Object>();
        
        Collections.addAll(singletons, new ApplicationResource());
        
        return singletons;
    }
    
	public static Response create503Response(){
		return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("Services required for Agent function are not yet available.").build();
	}
	
    public static Subject getUser ()
    {
        return SecurityContextHelper.getCurrentSubject();
    }
    
    /**
     * Returns the name of the first MaestroUserPrincipal in the subject. It returns null when the
     * subject is null, holds no such principal, or that first entry is null. With several
     * principals, which one comes first follows the set's iteration order.
     */
    public static String getUserName (Subject s)
    {
        String userName = null;
        if (s != null)
        {
            Iterator<MaestroUserPrincipal> i = s.getPrincipals(MaestroUserPrincipal.class).iterator();
            if (i.hasNext())
            {
                MaestroUserPrincipal p = i.next();
                if (p != null)
                {
                    userName = p.getName();
                }
            }
        }
        return userName;
    }
    
    public static JSONObject toJSON (Exception e)
    {
        JSONObject msg = new JSONObject();
        msg.put("message", e.getMessage());
        // Only one level of cause is read; with no cause the cause key is left out, and message
        // may itself be null.
        Throwable rootCause = e.getCause();
        if (rootCause != null)
        {
            msg.put("cause", e.getCause().getMessage());
        }
        return msg;
    }
    
    public static JSONObject toJSON (String msg)
    {
        JSONObject obj = new JSONObject();
        obj.put("message", msg);
        return obj;
    }

    static final long serialVersionUID = 4762060577984376585L;

}
