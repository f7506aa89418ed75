import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Looks up an x509: name for the certificate or chain in a PEM file and prints the result.
 * Usage: Lookup CERT.pem x509:/ACTION[/SUBSYSTEM]; configuration comes from -D system properties.
 */
public class Lookup {

    public static void main(String[] args) throws Exception {
        X509Certificate[] chain;
        try (FileInputStream in = new FileInputStream(args[0])) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.URL_PKG_PREFIXES, "so.jndi");
        env.put("so.param.cert", chain.length == 1 ? chain[0] : chain);
        Object result = new InitialContext(env).lookup(args[1]);
        System.out.println(result instanceof Object[] ? Arrays.deepToString((Object[])result) : result);
    }
}
