/*
 * Provides a JNDI context for x509 URLs where lookup is the only working operation. A name such as
 * x509:/validate/app is split into an action and an optional subsystem. The action string is then
 * passed to NamingManager.getObjectInstance with an environment whose object-factory list is built
 * from configuration properties. Those properties come from a Properties object stored under
 * so.prop in the environment, or from system properties when there is none. Subsystem-specific
 * keys come before generic ones, and the environment's own factory list comes last. Binding,
 * listing, subcontext and link operations all throw, and the environment table is cloned before
 * every change.
 */
package so.jndi.x509;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

public class X509URLContext implements Context {

    /**
     * Environment of this context; may be null, which getEnvironment reports as an empty table and
     * which lookup passes on unchanged when no factory property is set.
     */
    private Hashtable myEnv;
    
    public final static String CRL_ACTION = "crl";
    public final static String TRUSTED_CA_ACTION = "trustedCA";
    public final static String VALIDATE_CERTIFICATE_ACTION = "validate";
    public final static String BUILD_CERT_CHAIN = "build";

    /**
     * Only these four action names are accepted as the component after the scheme; lookup answers
     * any other with NameNotFoundException.
     */
    private final static String[] S_SUPPORTED_ACTIONS = { CRL_ACTION, TRUSTED_CA_ACTION,VALIDATE_CERTIFICATE_ACTION , BUILD_CERT_CHAIN};
    private final static Set<String> SUPPORTED_ACTIONS = new HashSet<String>(Arrays.asList(S_SUPPORTED_ACTIONS));
    /**
     * Property key whose value lists object factory class names; it is read plain and prefixed
     * with the subsystem and a dot, and its .kernel variant is read right after it.
     */
    public final static String OBJ_FACTORY_SUFFIX = "SOX509ObjectFactory";
    public final static String OBJ_FACTORY_KERNEL_SUFFIX = OBJ_FACTORY_SUFFIX + ".kernel";
    public final static String ALLOW_SELF_SIGNED = "selfsigned";
    public final static String DISABLE_CRL = "disablecrl"; //Отключить использование проверки списков отозванных сертификатов
    /**
     * Generic keys, read after any subsystem-specific ones.
     */
    private final static String[] SUPPORTED_PROPERTIES = { OBJ_FACTORY_SUFFIX, OBJ_FACTORY_KERNEL_SUFFIX };

	/**
	 * Keeps its own clone of the given table so later changes by the caller do not reach this
	 * context; null stays null.
	 */
	X509URLContext(Hashtable inEnv) {
		myEnv = (inEnv != null)
		    ? (Hashtable)inEnv.clone()
		    : null;
	    }

    static X509URLContext createContext(Hashtable env){
        return new X509URLContext(env);
    }

   /*
    * Return the name without its first component.
    */
    protected Name getMyComponents(Name name) throws NamingException {
        // Names of more than three components are rejected, so once the scheme component is
        // dropped at most an action and one subsystem component remain; x509:/validate/app/extra
        // has four components and fails.
        if (name.size() > 3)
            throw new InvalidNameException(name.toString() + " has more components than namespace can handle");
        return name.getSuffix(1);
    }

   /**
    * Returns keys in the order their values are joined: for subsystem app that is
    * app.SOX509ObjectFactory, app.SOX509ObjectFactory.kernel, then the two generic keys; a null or
    * empty subsystem yields only the generic pair.
    */
   private List<String> getSupportedProperties(String subSystem){
       if(subSystem == null || subSystem.length() == 0){
            return Arrays.asList(SUPPORTED_PROPERTIES);
       }
       String[] props =  new String[SUPPORTED_PROPERTIES.length + 2];
       props[0] =  subSystem + "." + OBJ_FACTORY_SUFFIX;
       props[1] =  subSystem + "." + OBJ_FACTORY_KERNEL_SUFFIX;
       System.arraycopy(SUPPORTED_PROPERTIES,0, props, 2, SUPPORTED_PROPERTIES.length);
       return Arrays.asList(props);
   }
    /**
     * Appends each non-blank trimmed value in key order, separated by colons, the format
     * Context.OBJECT_FACTORIES uses; missing keys and blank values add no empty segments.
     */
    private void copySupportedProperties(StringBuilder sb,Properties prop,List<String> keyWords){

             for(String key: keyWords){
                String val = prop.getProperty(key,"").trim();
                if(val.length() > 0){
                    if(sb.length() > 0){
                      sb.append(':');
                    }
                    sb.append(val);
                }
             }
    }
  /**
   * Builds the environment for one lookup. With no configured factory values it returns myEnv
   * itself, possibly null; otherwise it returns a new table. Example: app.SOX509ObjectFactory=a.F,
   * SOX509ObjectFactory=b.G and an existing factory list c.H give a.F:b.G:c.H, so the configured
   * factories are tried first.
   */
  private Hashtable initObjFactoriesEnvironment(final String target){

     Hashtable rval = myEnv;
     StringBuilder sb = new StringBuilder();
     final Properties prop = (myEnv != null)? (Properties)myEnv.get("so.prop") : null;
    Properties props;
    if(prop == null){
        // System properties are read inside doPrivileged so that, under a security manager, the
        // permission check rests on this code's protection domain rather than on every caller of
        // lookup.
        props = AccessController.doPrivileged(new PrivilegedAction<Properties>()
                {
                   public Properties run() {
                       return System.getProperties();
                   }
                }
                );
    }else{
        props = prop;
    }
     copySupportedProperties(sb, props, getSupportedProperties(target));
     boolean bnEnv = false;
     if(sb.length() > 0){
         if(sb.toString().trim().length() > 0)
          bnEnv = true;
     }
     if(bnEnv)
     {
         // A fresh table is filled so that overriding the factory list never changes myEnv.
         rval = new Hashtable();
         if(myEnv != null)
         {
             rval.putAll(myEnv);
             // This key is the value of Context.OBJECT_FACTORIES; appending its old value keeps
             // those factories usable after the put below overwrites the key.
             String sObjFact = (String)myEnv.get("java.naming.factory.object");
             if(sObjFact != null)
             {
                 if(sb.length() > 0)
                    sb.append(':');
                 sb.append(sObjFact);
             }
         }
        final String val = sb.toString().trim();
         rval.put(Context.OBJECT_FACTORIES, val);
     }


     return rval;
 }
    @Override
    public Object lookup(String name) throws NamingException {
        return lookup(new CompositeName(name));
    }

    @Override
    public Object lookup( Name name) throws NamingException {
        // An empty name denotes this context itself, as the Context contract requires.
        if(name.isEmpty())
            return this;
         Name nm = getMyComponents(name);
         if(nm.isEmpty())
             throw new NameNotFoundException("The context do not support this name="+name);
         // The first remaining component is the action: x509:/crl/app gives action crl and
         // subsystem app, while x509:/crl gives an empty subsystem.
         String action = nm.get(0);
         Name subsystem = nm.getSuffix(1);// Имя подсистемы (что бы к ней передать результат выполнения лукап) может быть пустым
        if(action == null || !SUPPORTED_ACTIONS.contains(action)){
            throw new NameNotFoundException("The context do not support this name="+name);
        }
        // NamingManager.getObjectInstance returns its first argument when no factory produces an
        // object, so the identity check after the call detects that no factory handled the action.
        Object rval = action;
        Hashtable env = initObjFactoriesEnvironment(subsystem.toString());
        // Any failure from a factory, checked or unchecked, is rethrown as a NamingException
        // carrying the original as its root cause.
        try{
            rval = NamingManager.getObjectInstance(action, subsystem, this, env);
        }catch(Exception e){
            NamingException ne = new NamingException("getObjectInstance failed");
            ne.setRootCause(e);
            throw ne;
        }
        if(rval == action)
        {
           throw new  ConfigurationException("Missing ObjectFactory for \""+action+"\". Lookup for name=\""+name+"\"");
        }

        return rval;
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        throw new  NamingException("This context not support binding of objects");
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw new  NamingException("This context not support binding of objects");
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw new  NamingException("This context not support binding of objects");
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw new  NamingException("This context not support binding of objects");
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw new  NamingException("This context not support binding of objects");
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw new  NamingException("This context not support binding of objects");
    }

    @Override
    public void rename(String oldname, String newname) throws NamingException {
        // Parses both strings as composite names and delegates, so this also ends in a
        // NamingException.
        rename(new CompositeName(oldname), new CompositeName(newname));
    }

    @Override
    public void rename(Name oldname, Name newname) throws NamingException {
        throw new NamingException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new NamingException();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        // Joins with a slash and drops an empty side, so no leading or trailing slash appears;
        // name a with prefix x509: gives x509:/a.
        if("".equals(prefix))
            return name;
        if("".equals(name))
            return prefix;
        return prefix+"/"+name;

    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        // Appends name to a copy of prefix, so the caller's prefix is left unchanged by addAll.
        Name result = (Name)prefix.clone();
        result.addAll(name);
        return result;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Copy-on-write: the table is cloned before the put, so a table that lookup already passed
        // to factories keeps its contents; the first addition creates the table.
        myEnv = (myEnv == null)
            ? new Hashtable<Object,Object>(11, 0.75f)
            : (Hashtable)myEnv.clone();
        
        return myEnv.put(propName, propVal);
        
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        if (myEnv == null)
            return null;

        // Cloned before removal for the same copy-on-write reason as in addToEnvironment.
        myEnv = (Hashtable)myEnv.clone();
        
        return myEnv.remove(propName);
    }

    @Override
    public Hashtable getEnvironment() throws NamingException {
        if (myEnv == null) {
            // Must return non-null
            return new Hashtable<Object,Object>(5, 0.75f);
        } else {
            return (Hashtable)myEnv.clone();
        }
    }

    @Override
    public void close() throws NamingException {

    }

    @Override
    public String getNameInNamespace() throws NamingException {
        // This context is the root of its own namespace, so its full name is empty.
        return "";
    }

}
