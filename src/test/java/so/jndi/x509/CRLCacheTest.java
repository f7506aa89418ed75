/*
 * Checks the x509:/crl lookup against CRLs served by the shared Pki HTTP server and by an
 * in-memory LDAP directory. Each test builds a certificate whose distribution point names a served
 * path and resolves x509:/crl through crls(), which passes the certificate or chain as
 * so.param.cert. It then checks the returned list, the server's per-path hit counts and client
 * ports, or the LDAP connect count. Tests that read HITS or PORTS use paths no other test serves,
 * so those shared static maps hold only their own requests.
 */
package so.jndi.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** x509:/crl fetches the CRLs named in the certificate's distribution points. */
class CRLCacheTest {

    /**
     * Resolves x509:/crl with only the factory setting and the certificate in the environment and
     * no trust store, so these tests exercise fetching rather than validation.
     */
    private static List<X509CRL> crls(Object cert) throws Exception {
        return (List<X509CRL>)Pki.lookup("x509:/crl", Pki.env(cert));
    }

    @Test
    void crlOverHttp() throws Exception {
        List<X509CRL> crls = crls(Pki.LEAF);
        assertEquals(1, crls.size());
        // LEAF points at /ica.crl, which Pki fills with a CRL signed by ICA, so the one CRL
        // fetched has ICA's subject as issuer.
        assertEquals(Pki.ICA.getSubjectX500Principal(), crls.get(0).getIssuerX500Principal());
    }

    @Test
    void chainCollectsTheCrlsOfEachCertificate() throws Exception {
        List<X509CRL> crls = crls(new X509Certificate[]{Pki.LEAF, Pki.ICA});
        // Results follow chain order: LEAF's /ica.crl comes first, then ICA's /root.crl, whose
        // issuer is ROOT.
        assertEquals(2, crls.size());
        assertEquals(Pki.ROOT.getSubjectX500Principal(), crls.get(1).getIssuerX500Principal());
    }

    @Test
    void secondLookupIsServedFromTheCache() throws Exception {
        // A path of its own keeps the hit count free of other tests' requests.
        Pki.FILES.put("/cache.crl", Pki.crl(Pki.ICA, Pki.ICA_KEY.getPrivate()));
        X509Certificate cert = Pki.leaf(10, Pki.url("/cache.crl"));
        X509CRL first = crls(cert).get(0);
        X509CRL second = crls(cert).get(0);
        // The same instance and a single server hit show that the second lookup was answered
        // without another HTTP request.
        assertSame(first, second);
        assertEquals(1, Pki.HITS.get("/cache.crl"));
    }

    @Test
    void fetchReleasesItsConnection() throws Exception {
        // A CRL file that ends in a newline: the CRL is read, the newline is left in the stream.
        byte[] der = Pki.crl(Pki.ICA, Pki.ICA_KEY.getPrivate());
        // One byte more than the DER, filled with a newline, leaves unread data after the CRL in
        // the response body.
        byte[] body = Arrays.copyOf(der, der.length + 1);
        body[der.length] = '\n';
        Pki.FILES.put("/newline.crl", body);
        // The query strings make the two addresses differ, while the server keys its maps by path
        // only and records both requests under /newline.crl.
        assertEquals(1, crls(Pki.leaf(13, Pki.url("/newline.crl?1"))).size());
        int port = Pki.PORTS.get("/newline.crl");
        assertEquals(1, crls(Pki.leaf(14, Pki.url("/newline.crl?2"))).size());
        // An unchanged client port shows the second request went over the same connection as the
        // first, even though the first fetch left the newline unread.
        assertEquals(port, Pki.PORTS.get("/newline.crl"));
    }

    @Test
    void unreachableDistributionPointGivesNoCrl() throws Exception {
        int port;
        // Binds a free loopback port and closes it at once, so the address points at a port with
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        X509Certificate cert = Pki.leaf(11, "http://127.0.0.1:" + port + "/gone.crl");
        // A distribution point that cannot be reached yields an empty list rather than an
        // exception.
        assertTrue(crls(cert).isEmpty());
    }

    @Test
    void crlOverLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
        // Without a schema, the server accepts the entries below as given.
        config.setSchema(null);
        AtomicInteger connects = new AtomicInteger();
        // Counts client connections by matching CONNECT records in the server's access log.
        config.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().contains(" CONNECT ")) {
                    connects.incrementAndGet();
                }
            }
            public void flush() {}
            public void close() {}
        });
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add(new Entry("dc=test", new Attribute("objectClass", "domain")));
        // This CRL revokes serial 12, which is the serial of the leaf built below.
        ldap.add(new Entry("cn=ICA,dc=test", new Attribute("objectClass", "person"),
                new Attribute("certificateRevocationList;binary", Pki.crl(Pki.ICA, Pki.ICA_KEY.getPrivate(), 12))));
        // A second entry whose CRL revokes nothing, on the same server under a different DN.
        ldap.add(new Entry("cn=ICA2,dc=test", new Attribute("objectClass", "person"),
                new Attribute("certificateRevocationList;binary", Pki.crl(Pki.ICA, Pki.ICA_KEY.getPrivate()))));
        ldap.startListening();
        try {
            // dn stops at cn=ICA, so appending ",dc=test" or "2,dc=test" gives the addresses of
            // the two entries.
            String dn = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=ICA";
            X509Certificate cert = Pki.leaf(12, dn + ",dc=test");
            List<X509CRL> crls = crls(cert);
            assertEquals(1, crls.size());
            assertTrue(crls.get(0).isRevoked(cert));
            // The first lookup's connection went back to the pool and serves the second.
            assertEquals(1, crls(Pki.leaf(15, dn + "2,dc=test")).size());
            // One CONNECT across two lookups on the same host and port shows that the connection
            // was reused.
            assertEquals(1, connects.get());
        } finally {
            ldap.shutDown(true);
        }
    }
}
