/*
 * Calls x509URLContextFactory directly and through InitialContext to check how names resolve and
 * how X509URLContext behaves as a Context. getObjectInstance is exercised with null, a single
 * name, an array of names and an unsupported type. Other tests cover names the context rejects,
 * subsystem keys, refused write operations, the environment copy and composeName. env() gives each
 * test a fresh Pki environment holding LEAF and ROOT_TRUST, so a test may change it freely.
 */
package so.jndi.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/** x509URLContextFactory resolves names, X509URLContext keeps its contract. */
class X509URLContextTest {

    /**
     * JUnit creates a new instance per test method, so each test gets its own factory.
     */
    private final x509URLContextFactory factory = new x509URLContextFactory();

    private Hashtable<String, Object> env() {
        return Pki.env(Pki.LEAF, Pki.ROOT_TRUST);
    }

    @Test
    void factoryResolvesNullStringAndArray() throws Exception {
        // A null object yields the context itself, and looking up the empty name returns that same
        // context.
        Context ctx = assertInstanceOf(X509URLContext.class, factory.getObjectInstance(null, null, null, env()));
        assertSame(ctx, ctx.lookup(""));
        assertEquals(1, ((Set<?>)factory.getObjectInstance("x509:/trustedCA", null, null, env())).size());
        // An array yields the first name that resolves: x509:/trustedCA's set comes back even
        // though x509:/none precedes it.
        Object first = factory.getObjectInstance(new String[]{"x509:/none", "x509:/trustedCA", "x509:/bad"},
                null, null, env());
        assertEquals(1, ((Set<?>)first).size());
        // An array whose only name fails rethrows that failure, an empty array is a configuration
        // error, and an Integer is rejected outright.
        assertThrows(NameNotFoundException.class,
                () -> factory.getObjectInstance(new String[]{"x509:/none"}, null, null, env()));
        assertThrows(ConfigurationException.class,
                () -> factory.getObjectInstance(new String[0], null, null, env()));
        assertThrows(IllegalArgumentException.class, () -> factory.getObjectInstance(1, null, null, env()));
    }

    @Test
    void namesTheContextRefuses() throws Exception {
        // An unknown action gives NameNotFoundException, and a third segment after action and
        // subsystem makes the name invalid.
        assertThrows(NameNotFoundException.class, () -> Pki.lookup("x509:/revoke", env()));
        assertThrows(InvalidNameException.class, () -> Pki.lookup("x509:/crl/sub/more", env()));
        Hashtable<String, Object> noFactory = env();
        // Empty Properties remove the factory class name, so the lookup cannot find a factory.
        noFactory.put("so.prop", new Properties());
        assertThrows(ConfigurationException.class, () -> Pki.lookup("x509:/crl", noFactory));
    }

    @Test
    void subsystemFactoryKeyIsRead() throws Exception {
        Hashtable<String, Object> env = env();
        Properties p = (Properties)env.get("so.prop");
        // Moves the factory setting to the sub subsystem's kernel key, so only x509:/trustedCA/sub
        // finds a factory.
        p.setProperty("sub.SOX509ObjectFactory.kernel", p.getProperty("SOX509ObjectFactory"));
        p.remove("SOX509ObjectFactory");
        assertEquals(1, ((Set<?>)Pki.lookup("x509:/trustedCA/sub", env)).size());
        assertThrows(ConfigurationException.class, () -> Pki.lookup("x509:/trustedCA", env));
    }

    @Test
    void bindingAndListingRefused() throws Exception {
        Context ctx = (Context)factory.getObjectInstance(null, null, null, env());
        // The context only resolves names; binding, renaming and listing all throw.
        assertThrows(NamingException.class, () -> ctx.bind("x509:/crl", "x"));
        assertThrows(NamingException.class, () -> ctx.rename("x509:/crl", "x509:/x"));
        assertThrows(NamingException.class, () -> ctx.list("x509:/"));
    }

    @Test
    void environmentIsCopiedOnWrite() throws Exception {
        Hashtable<String, Object> env = env();
        Context ctx = (Context)factory.getObjectInstance(null, null, null, env);
        // The context keeps its own copy, so removing the key from the caller's table leaves the
        // certificate in place, as removeFromEnvironment below shows.
        env.remove("so.param.cert");
        Hashtable<?, ?> before = ctx.getEnvironment();
        // before was taken ahead of the change, so its lack of "k" shows that changes do not reach
        // tables already handed out.
        ctx.addToEnvironment("k", "v");
        assertEquals("v", ctx.getEnvironment().get("k"));
        assertFalse(before.containsKey("k"));
        assertSame(Pki.LEAF, ctx.removeFromEnvironment("so.param.cert"));
        assertFalse(ctx.getEnvironment().containsKey("so.param.cert"));
    }

    @Test
    void composeName() throws Exception {
        Context ctx = (Context)factory.getObjectInstance(null, null, null, null);
        // The name is joined after a non-empty prefix with '/', and an empty side leaves the other
        // unchanged.
        assertEquals("x509:/crl", ctx.composeName("crl", "x509:"));
        assertEquals("crl", ctx.composeName("crl", ""));
        assertEquals("x509:", ctx.composeName("", "x509:"));
        CompositeName prefix = new CompositeName("x509:");
        // The prefix object is still "x509:" after composing, so composeName does not modify its
        // arguments.
        assertEquals(new CompositeName("x509:/crl"), ctx.composeName(new CompositeName("crl"), prefix));
        assertEquals(new CompositeName("x509:"), prefix);
    }
}
