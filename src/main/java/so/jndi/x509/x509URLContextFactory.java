/*
 * Acts as the JNDI object factory for x509 URLs. Each call creates a new X509URLContext from the
 * given environment. With no URL that context is returned. A URL string, or the first resolvable
 * entry of a URL array, is resolved through the context's lookup, and the context is then closed.
 */
package so.jndi.x509;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class x509URLContextFactory implements ObjectFactory{

    @Override
    public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx, Hashtable env) throws Exception {
                // We only know how to deal with
        // URLs and arrays of URLs.
        if (urlInfo == null) {
            return createURLContext(env);
        } else if (urlInfo instanceof String) {
            Context urlCtx = createURLContext(env);
            try {
                return urlCtx.lookup((String)urlInfo);
            } finally {
                urlCtx.close();
            }
        } else if (urlInfo instanceof String[]) {
            String[] urls = (String[])urlInfo;
            if (urls.length == 0) {
                throw new ConfigurationException(
		"X509ContextFactory: empty URL array");
            }
            Context urlCtx = createURLContext(env);
            try {
                NamingException ne = null;
                // Tries URLs in order and returns the first success; only a NamingException moves
                // on to the next URL, and if all fail the last one is thrown.
                for (int i = 0; i < urls.length; i++) {
                    try {
                        return urlCtx.lookup(urls[i]);
                    } catch (NamingException e) {
                        // give next one a chance
                        ne = e;
                    }
                }
                throw ne;	// rethrow the last failure
            } finally {
                urlCtx.close();
            }
        } else {
            throw new IllegalArgumentException(
		"argument must be a 'x509:' URL string or an array of them");
        }
    }
    /**
     * Overridable hook that supplies the context used by getObjectInstance.
     */
    protected Context createURLContext(Hashtable env) {
        return X509URLContext.createContext(env);
    }
}
