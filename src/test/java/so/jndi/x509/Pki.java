/*
 * Builds a test PKI and a loopback HTTP server once per JVM, in the static initializer, for the
 * tests in this package. The server answers each path from FILES with the stored bytes or a 404.
 * It records per-path request counts in HITS and the client port in PORTS, and tests add entries
 * to FILES while running. Certificates are built with Bouncy Castle and re-parsed by the JDK
 * factory, and CRLs are returned as DER. env and lookup assemble the JNDI environment and resolve
 * x509: names through InitialContext.
 */
package so.jndi.x509;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * Test PKI shared by all tests: root -> intermediate (ICA) -> leaves, CRLs served over HTTP on
 * loopback, key stores and the caller's environment.
 */
final class Pki {

    /**
     * Milliseconds in a day, used for certificate validity, CRL next-update and the date shift in
     * tests.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Response bodies keyed by request path; query strings are not part of the key.
     */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Request count per path, 404 responses included.
     */
    static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    /** The client port of the last request for each path. */
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    static final HttpServer HTTP;
    static final KeyPair ROOT_KEY, ICA_KEY;
    static final X509Certificate ROOT, ICA, LEAF, REVOKED;
    /** The trust store setting of a JKS file that holds ROOT. */
    static final String ROOT_TRUST;

    static {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 selects the default.
            HTTP = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            HTTP.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                // merge starts a new path at 1 and adds 1 on each later request.
                HITS.merge(path, 1, Integer::sum);
                PORTS.put(path, ex.getRemoteAddress().getPort());
                byte[] body = FILES.get(path);
                // A length of -1 tells HttpServer that no body follows, which the 404 needs.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    ex.getResponseBody().write(body);
                }
                // Closing ends this exchange so the server can take the next request.
                ex.close();
            });
            HTTP.start();
            ROOT_KEY = keys();
            ICA_KEY = keys();
            // ROOT is self-signed with serial 1 and carries no distribution point; ICA's points at
            // /root.crl and the leaves' at /ica.crl.
            ROOT = cert("Root", ROOT_KEY.getPublic(), null, ROOT_KEY.getPrivate(), 1, true, null);
            ICA = cert("ICA", ICA_KEY.getPublic(), ROOT, ROOT_KEY.getPrivate(), 2, true, url("/root.crl"));
            LEAF = leaf(3, url("/ica.crl"));
            // REVOKED has serial 4, which the ICA CRL below lists as revoked; LEAF's serial 3 is
            // not listed.
            REVOKED = leaf(4, url("/ica.crl"));
            // The CRLs are stored after the certificates because crl needs the issuer certificate;
            // nothing is fetched during initialization, so the order is harmless.
            FILES.put("/root.crl", crl(ROOT, ROOT_KEY.getPrivate()));
            FILES.put("/ica.crl", crl(ICA, ICA_KEY.getPrivate(), 4));
            // Key and value form one key=value pair for env; the value is the path of a temporary
            // JKS file holding ROOT.
            ROOT_TRUST = "SOX509ObjectFactory.keystore=" + keystore("JKS", ROOT);
        } catch (Exception e) {
            // Any failure here makes Pki unusable, and every test that touches it fails with this
            // error.
            throw new ExceptionInInitializerError(e);
        }
    }

    static String url(String path) {
        // Builds an HTTP address from the loopback literal, the server's bound port and the given
        // path.
        return "http://127.0.0.1:" + HTTP.getAddress().getPort() + path;
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys, matching the SHA256withECDSA signer used for every certificate and CRL
        // here.
        kpg.initialize(256);
        return kpg.generateKeyPair();
    }

    static X509Certificate leaf(long serial, String crlUri) throws Exception {
        // The serial also names the subject, e.g. serial 3 gives CN=Leaf3; the tests give each
        // certificate a different serial, so a CRL can target one leaf.
        return cert("Leaf" + serial, keys().getPublic(), ICA, ICA_KEY.getPrivate(), serial, false, crlUri);
    }

    /** A certificate valid from yesterday to tomorrow; self-signed when issuer is null. */
    static X509Certificate cert(String cn, PublicKey key, X509Certificate issuer, PrivateKey signer,
            long serial, boolean ca, String crlUri) throws Exception {
        // The issuer name is the issuer's subject, or the subject itself when issuer is null.
        X500Principal subject = new X500Principal("CN=" + cn);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                issuer == null ? subject : issuer.getSubjectX500Principal(), BigInteger.valueOf(serial),
                new Date(now - DAY), new Date(now + DAY), subject, key);
        // Basic constraints are critical, and ca decides whether the certificate may issue others.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (crlUri != null) {
            // One distribution point holding a single URI general name, in a non-critical
            // extension.
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUri));
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                    new DistributionPoint[]{new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        // Signed with the issuer's key, or with the certificate's own key for a self-signed root.
        byte[] der = b.build(signer(signer)).getEncoded();
        // The JDK's own implementation: CRLDistributionPointExtension reads only that.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /** DER of a CRL issued by issuer that revokes the given serials. */
    static byte[] crl(X509Certificate issuer, PrivateKey signer, long... revoked) throws Exception {
        // thisUpdate is now and nextUpdate a day later, so the CRL counts as current when the
        // tests check it.
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuer).getSubject(), now);
        b.setNextUpdate(new Date(now.getTime() + DAY));
        for (long serial : revoked) {
            // Each revocation date is a second in the past; reason 0 is unspecified.
            b.addCRLEntry(BigInteger.valueOf(serial), new Date(now.getTime() - 1000), 0);
        }
        return b.build(signer(signer)).getEncoded();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /** A key store file of the given type holding the certificates as trusted entries. */
    static String keystore(String type, X509Certificate... certs) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        // Loading with null input creates an empty store.
        ks.load(null, null);
        for (X509Certificate c : certs) {
            // Each certificate becomes a trusted-certificate entry aliased by its subject DN.
            ks.setCertificateEntry(c.getSubjectX500Principal().getName(), c);
        }
        File f = File.createTempFile("trust", "." + type);
        // The file is removed at JVM exit, so stores built by tests do not pile up.
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            // The store is written with a fixed password; callers receive only the path.
            ks.store(out, "changeit".toCharArray());
        }
        return f.getPath();
    }

    /**
     * The caller's environment: the x509 URL package, the project's factory and the given
     * key=value pairs in a Properties under so.prop, and the certificate under so.param.cert.
     */
    static Hashtable<String, Object> env(Object cert, String... props) {
        Hashtable<String, Object> env = new Hashtable<>();
        // With so.jndi as the URL package prefix, InitialContext resolves x509: names through
        // so.jndi.x509.x509URLContextFactory.
        env.put(Context.URL_PKG_PREFIXES, "so.jndi");
        Properties p = new Properties();
        // Names the factory class; some tests remove or move this key to provoke configuration
        // errors.
        p.setProperty("SOX509ObjectFactory", "so.jndi.x509.X509ObjFactory");
        for (String kv : props) {
            // Splits at the first '=', so values may contain '='; a pair without '=' makes
            // substring throw.
            int i = kv.indexOf('=');
            p.setProperty(kv.substring(0, i), kv.substring(i + 1));
        }
        env.put("so.prop", p);
        // A null certificate leaves the key absent, which the trust-anchor and missing-certificate
        // tests rely on.
        if (cert != null) {
            env.put("so.param.cert", cert);
        }
        return env;
    }

    static Object lookup(String name, Hashtable<String, Object> env) throws Exception {
        // Each call builds a new InitialContext from env.
        return new InitialContext(env).lookup(name);
    }
}
