/*
 * Resolves x509:/trustedCA, /validate and /build through Pki's environment and checks the returned
 * anchors, validation results and chains; it then calls the factory's static helpers directly.
 * anchor and validate wrap the lookup: anchor requires exactly one trust anchor and returns its
 * certificate, and validate appends ROOT's trust store to a test's settings. Validation failures
 * come back as result objects, not thrown exceptions. A missing certificate or a failed build
 * surfaces as a NamingException whose root cause tells which.
 */
package so.jndi.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/** Trust anchors, validation, chain building and the public helpers. */
class X509ObjFactoryTest {

    /**
     * Casts the result to a set of trust anchors and fails the test unless the set holds exactly
     * one.
     */
    private static X509Certificate anchor(String name, String... props) throws Exception {
        Set<TrustAnchor> anchors = (Set<TrustAnchor>)Pki.lookup(name, Pki.env(null, props));
        assertEquals(1, anchors.size());
        return anchors.iterator().next().getTrustedCert();
    }

    private static Object validate(Object cert, String... props) throws Exception {
        // Copies props into an array one slot longer so ROOT_TRUST takes the last slot, e.g.
        // {"disablecrl=yes"} becomes {"disablecrl=yes", ROOT_TRUST}.
        String[] kv = Arrays.copyOf(props, props.length + 1);
        kv[props.length] = Pki.ROOT_TRUST;
        return Pki.lookup("x509:/validate", Pki.env(cert, kv));
    }

    // trust anchors

    @Test
    void trustedCAFromKeyStoreElseJvmCacerts() throws Exception {
        assertEquals(Pki.ROOT, anchor("x509:/trustedCA", Pki.ROOT_TRUST));
        // With no keystore setting, the anchors come from the JVM's default store, which is only
        // checked to be non-empty.
        Set<TrustAnchor> cacerts = (Set<TrustAnchor>)Pki.lookup("x509:/trustedCA", Pki.env(null));
        assertFalse(cacerts.isEmpty());
    }

    @Test
    void subsystemKeysComeFirst() throws Exception {
        // Keys prefixed with sub. apply to the sub subsystem, and the unprefixed key still governs
        // the plain name, giving ROOT.
        String[] props = {Pki.ROOT_TRUST, "sub.SOX509ObjectFactory.keystore=" + Pki.keystore("JKS", Pki.ICA)};
        assertEquals(Pki.ICA, anchor("x509:/trustedCA/sub", props));
        assertEquals(Pki.ROOT, anchor("x509:/trustedCA", props));
    }

    @Test
    void kernelKeyAndType() throws Exception {
        // The kernel.keystore form is read as well as plain keystore.
        assertEquals(Pki.ICA, anchor("x509:/trustedCA",
                "SOX509ObjectFactory.kernel.keystore=" + Pki.keystore("JKS", Pki.ICA)));
        // keystore.type tells the factory to open the file as JCEKS.
        String jceks = Pki.keystore("JCEKS", Pki.ICA);
        assertEquals(Pki.ICA, anchor("x509:/trustedCA", "SOX509ObjectFactory.keystore=" + jceks,
                "SOX509ObjectFactory.keystore.type=JCEKS"));
    }

    // validate

    @Test
    void validateGoodChain() throws Exception {
        Object result = validate(new X509Certificate[]{Pki.LEAF, Pki.ICA, Pki.ROOT});
        // A good path gives a PKIXCertPathValidatorResult whose anchor is ROOT, taken from
        // ROOT_TRUST.
        assertEquals(Pki.ROOT, ((PKIXCertPathValidatorResult)result).getTrustAnchor().getTrustedCert());
    }

    @Test
    void chainCertificateWithOnlyTheAnchorsNameIsChecked() throws Exception {
        KeyPair kp = Pki.keys();
        // otherRoot shares ROOT's subject but has a different key, so it matches the anchor by
        // name only; the test expects a validation failure.
        X509Certificate otherRoot = Pki.cert("Root", kp.getPublic(), null, kp.getPrivate(), 21, true, null);
        Object result = validate(new X509Certificate[]{Pki.LEAF, Pki.ICA, otherRoot});
        assertInstanceOf(CertPathValidatorException.class, result);
    }

    @Test
    void revokedLeafGivesExceptionAndCrlEntry() throws Exception {
        // A revoked certificate gives a two-element array holding the validator exception and the
        // CRL entry that names the serial.
        Object[] result = (Object[])validate(new X509Certificate[]{Pki.REVOKED, Pki.ICA});
        assertInstanceOf(CertPathValidatorException.class, result[0]);
        assertEquals(Pki.REVOKED.getSerialNumber(), ((X509CRLEntry)result[1]).getSerialNumber());
    }

    @Test
    void disableCrlSkipsRevocation() throws Exception {
        // disablecrl=yes turns revocation checking off, so REVOKED validates.
        Object result = validate(new X509Certificate[]{Pki.REVOKED, Pki.ICA}, "disablecrl=yes");
        assertInstanceOf(PKIXCertPathValidatorResult.class, result);
    }

    @Test
    void selfSignedOnlyWhenAllowed() throws Exception {
        KeyPair kp = Pki.keys();
        X509Certificate self = Pki.cert("Self", kp.getPublic(), null, kp.getPrivate(), 20, true, null);
        // Both the default and selfsigned=off reject a self-signed certificate that is not in the
        // trust store, while selfsigned=1 accepts it.
        assertInstanceOf(CertPathValidatorException.class, validate(self));
        assertInstanceOf(CertPathValidatorException.class, validate(self, "selfsigned=off"));
        assertInstanceOf(PKIXCertPathValidatorResult.class, validate(self, "selfsigned=1"));
    }

    @Test
    void dateAfterExpiryFails() throws Exception {
        Hashtable<String, Object> env = Pki.env(new X509Certificate[]{Pki.LEAF, Pki.ICA}, Pki.ROOT_TRUST);
        // so.param.date moves the validation time two days ahead, past the certificates' one-day
        // validity.
        env.put("so.param.date", new Date(System.currentTimeMillis() + 2 * Pki.DAY));
        assertInstanceOf(CertPathValidatorException.class, Pki.lookup("x509:/validate", env));
    }

    @Test
    void missingCertificateIsAConfigurationError() throws Exception {
        // Without so.param.cert the lookup throws, and its root cause is a ConfigurationException.
        NamingException e = assertThrows(NamingException.class, () -> validate(null, "disablecrl=true"));
        assertInstanceOf(ConfigurationException.class, e.getRootCause());
    }

    // build

    @Test
    void buildChainUpToRoot() throws Exception {
        // The store holds both ROOT and ICA, so the builder finds the intermediate; the chain is
        // ordered from leaf to root.
        X509Certificate[] chain = (X509Certificate[])Pki.lookup("x509:/build",
                Pki.env(Pki.LEAF, "SOX509ObjectFactory.keystore=" + Pki.keystore("JKS", Pki.ROOT, Pki.ICA)));
        assertArrayEquals(new X509Certificate[]{Pki.LEAF, Pki.ICA, Pki.ROOT}, chain);
    }

    @Test
    void buildWithoutIssuerFails() throws Exception {
        // With only ROOT available, nothing links LEAF to the anchor, and the builder's exception
        // becomes the root cause.
        NamingException e = assertThrows(NamingException.class, () -> Pki.lookup("x509:/build",
                Pki.env(Pki.LEAF, Pki.ROOT_TRUST)));
        assertInstanceOf(CertPathBuilderException.class, e.getRootCause());
    }

    // public helpers

    @Test
    void parseWordsAndNumbers() throws Exception {
        // parseBoolean trims its input, accepts words and digits, and returns null for blank or
        // null input.
        assertEquals(Boolean.TRUE, X509ObjFactory.parseBoolean(" Yes "));
        assertEquals(Boolean.FALSE, X509ObjFactory.parseBoolean("0"));
        assertNull(X509ObjFactory.parseBoolean(" "));
        assertNull(X509ObjFactory.parseBoolean(null));
        // parse accepts "ON" and "y" regardless of case and counts -2 as true; "false" and an
        // unknown word such as "maybe" both give false.
        assertTrue(X509ObjFactory.parse("ON") && X509ObjFactory.parse("y") && X509ObjFactory.parse("-2"));
        assertFalse(X509ObjFactory.parse("false") || X509ObjFactory.parse("maybe"));
        // toCertPath keeps the array order in the resulting path.
        CertPath path = X509ObjFactory.toCertPath(new X509Certificate[]{Pki.LEAF, Pki.ICA});
        assertEquals(Arrays.asList(Pki.LEAF, Pki.ICA), path.getCertificates());
    }
}
