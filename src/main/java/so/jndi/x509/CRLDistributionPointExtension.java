/*
 * Reads the CRL distribution points extension of a certificate once, in the constructor, and hands
 * back the list stored under its POINTS key; that list stays null unless the certificate is an
 * X509CertImpl carrying the extension.
 */
package so.jndi.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.X509CertImpl;

/**
 * get CRL distribution points
 */
public class CRLDistributionPointExtension {
    
    private List uriList = null;
    public CRLDistributionPointExtension(X509Certificate cert) {
        if (cert instanceof X509CertImpl) {
            X509CertImpl certImpl = (X509CertImpl)cert;
            CRLDistributionPointsExtension crlDPoint = 
                certImpl.getCRLDistributionPointsExtension();
            if (crlDPoint != null) {
                try {
                    // An IOException leaves uriList null, the same result as a certificate without
                    // the extension.
                    uriList = crlDPoint.get(
                        CRLDistributionPointsExtension.POINTS);
                } 
                catch (IOException ex) {
                    // ignore
                }
            }
        }
    }
    public List getURIsList() {
        return uriList;
    }
}
