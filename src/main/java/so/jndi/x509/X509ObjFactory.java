/*
 * Serves X.509 trust data through JNDI: an action object and a subsystem name select one of four
 * jobs, namely validating a certificate, loading trust anchors from a keystore, fetching CRLs from
 * a certificate's distribution points, or building a certificate chain. Validation and chain
 * building get their trust anchors (and validation its CRLs) back through the supplied context
 * under "/trustedCA/" or "/crl/" plus the subsystem, so that context must resolve those names.
 * Settings come from env's "so.prop" Properties layered under system properties, with a
 * subsystem-prefixed key tried before the plain key. Apart from static constants no state is kept
 * between calls.
 */
package so.jndi.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;
import javax.security.auth.x500.X500Principal;

import sun.security.x509.DistributionPoint;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.URIName;

public class X509ObjFactory implements ObjectFactory {

    /**
     * Appended to both factory suffix constants to form the property names whose values are
     * keystore file paths.
     */
    private final static String SUFFIX = ".keystore";

    /**
     * Read once at class load; in the code shown it only decides whether getURI prints stack
     * traces for malformed URIs.
     */
    final static boolean DEBUG=Boolean.getBoolean("so.x509.jndi.debug");

    /**
     * getKeyStore tries keys in list order, so getSupportedCAProp places the subsystem-prefixed
     * forms of these two names ahead of them.
     */
    final static String[] SUPPORTED_PROPERTIES={
        X509URLContext.OBJ_FACTORY_SUFFIX+SUFFIX,
        X509URLContext.OBJ_FACTORY_KERNEL_SUFFIX+SUFFIX,
    };

    /**
     * Default used only when neither the subsystem-prefixed nor the plain ALLOW_SELF_SIGNED
     * property holds a non-blank value.
     */
    private final static boolean SO_CERT_VERIFY_SELF_SIGNED=false;

    @Override
    public Object getObjectInstance(Object action, Name name, Context ctx, Hashtable env) throws Exception {
        if(action==null){
            return null;
        }

        // A one-component name "web" gives subsystem "web", so properties are looked up as
        // "web.<key>" and lookups go to "/trustedCA/web"; a null or empty name gives "", and
        // lookups go to "/trustedCA/".
        String subSystem=(name!=null&&name.size()>0)?name.toString():"";

        if(X509URLContext.VALIDATE_CERTIFICATE_ACTION.equals(action)){
            // env must be non-null here; the certificate may be an X509Certificate, an array of
            // them or a CertPath, and anything else fails later with ConfigurationException. A
            // null date makes PKIX validate at the current time.
            Object certObj=env.get("so.param.cert");
            Date date=(Date)env.get("so.param.date");
            Boolean bDisableCRLValidation=getDisableCRLValidation(env, subSystem);
            Set<TrustAnchor> trustedAnchors=(Set<TrustAnchor>)ctx.lookup("/trustedCA/"+subSystem);
            List<X509CRL> crl;
            // With CRL validation disabled the "/crl/" lookup is skipped entirely, so no
            // distribution points are fetched.
            if(bDisableCRLValidation){
                crl=Collections.emptyList();
            }else{
                crl=(List<X509CRL>)ctx.lookup("/crl/"+subSystem);
            }
            Boolean verifySelfSignedCert=getAllowSelfSigned(env, subSystem);
            // An explicit property value, true or false, overrides the built-in default.
            boolean bVerifySelfSignedCert=(verifySelfSignedCert!=null)?verifySelfSignedCert:SO_CERT_VERIFY_SELF_SIGNED;
            return validate(certObj, date, trustedAnchors, crl, bVerifySelfSignedCert, bDisableCRLValidation);
        }else if(X509URLContext.TRUSTED_CA_ACTION.equals(action)){
            // If no configured keystore loads and the JVM truststore is also absent, ks is null
            // and the method falls through to return null.
            KeyStore ks=getKeyStore(env, getSupportedCAProp(subSystem));
            if(ks!=null){
                return loadTrustAnchor(ks);
            }
        }else if(X509URLContext.CRL_ACTION.equals(action)){
            // Result is the CRLs of every supplied certificate, possibly an empty list.
            Object certObj=env.get("so.param.cert");
            return loadCRL(certObj);
        }else if(X509URLContext.BUILD_CERT_CHAIN.equals(action)){
            Object certObj=env.get("so.param.cert");
            // Only the first certificate of an array or CertPath is used as the chain's starting
            // point.
            Set<TrustAnchor> ta=(Set<TrustAnchor>)ctx.lookup("/trustedCA/"+subSystem);
            X509Certificate cert=convertCert(certObj);
            return generateCertificates(cert, ta);
        }
        return null;
    }

    /**
     * Returns null when the property is unset, so the caller can apply SO_CERT_VERIFY_SELF_SIGNED.
     */
    private Boolean getAllowSelfSigned(Hashtable env, String subSystem){
        return getBoolean(env, subSystem, X509URLContext.ALLOW_SELF_SIGNED);
    }

    /**
     * An unset property means false, so CRL validation is on by default.
     */
    private Boolean getDisableCRLValidation(Hashtable env, String subSystem){
        Boolean result=getBoolean(env, subSystem, X509URLContext.DISABLE_CRL);
        return result!=null?result:false;
    }

    /**
     * With subSystem "web" and key K it checks "web.K" first and then "K"; the first non-blank
     * value wins. Any non-blank value gives a non-null result, so "maybe" yields false rather than
     * falling through. With an empty subsystem the first key tried is ".K".
     */
    private Boolean getBoolean(Hashtable env, String subSystem, String key){
        Properties prop=mergeProps(env);
        String boolStr=prop.getProperty(subSystem+"."+key, "").trim();
        if(boolStr.length()>0){
            return parseBoolean(boolStr);
        }
        boolStr=prop.getProperty(key, "").trim();
        if(boolStr.length()>0){
            return parseBoolean(boolStr);
        }
        return null;
    }

    /**
     * Builds Properties whose own entries are the system properties and whose defaults are env's
     * "so.prop", so for a shared key the system property wins. Without env properties the live
     * System properties object itself is returned.
     */
    private Properties mergeProps(Hashtable env){
        Properties prop=null;
        if(env!=null){
            prop=(Properties)env.get("so.prop");
        }

        // Runs with this class's own permissions, so a less-privileged caller further up the stack
        // does not block reading system properties under a security manager.
        Properties sprop=AccessController.doPrivileged(new PrivilegedAction<Properties>(){

            @Override
            public Properties run(){
                return System.getProperties();
            }
        });
        
        if(prop!=null){
            // Wrapping env's Properties as defaults leaves them unmodified while the copied system
            // properties sit on top.
            prop=new Properties(prop);
            prop.putAll(sprop);
        }else{
            prop=sprop;
        }
        return prop;
    }

    /**
     * Consults only "so.param.debug" in env's "so.prop", not system properties; because the value
     * is not trimmed, " 1" parses as false.
     */
    protected boolean isDebug(Hashtable env){
        Properties prop=null;
        if(env!=null){
            prop=(Properties)env.get("so.prop");
        }else{
            return false;
        }

        if(prop!=null){
            return parse(prop.getProperty("so.param.debug", "false"));
        }
        return false;
    }

    /**
     * Writes straight to standard output rather than through the Logger used elsewhere.
     */
    static void debug(String message){
        System.out.println(message);
    }

    /**
     * For subsystem "web" the result is ["web."+P0, "web."+P1, P0, P1]; the two fixed indexes and
     * the +2 size assume SUPPORTED_PROPERTIES holds exactly two entries.
     */
    private List<String> getSupportedCAProp(String subSystem){
        if(subSystem==null||subSystem.length()==0){
            return Arrays.asList(SUPPORTED_PROPERTIES);
        }
        String[] props=new String[SUPPORTED_PROPERTIES.length+2];
        props[0]=subSystem+"."+SUPPORTED_PROPERTIES[0];
        props[1]=subSystem+"."+SUPPORTED_PROPERTIES[1];
        System.arraycopy(SUPPORTED_PROPERTIES, 0, props, 2, SUPPORTED_PROPERTIES.length);
        return Arrays.asList(props);
    }

    /**
     * Each key's value is a file path, and its keystore type comes from key+".type" or the
     * platform default. A path that is missing or fails to load is skipped, and the next key is
     * tried; when none loads, the JVM truststore is used.
     */
    private KeyStore getKeyStore(Hashtable env, List<String> supportedCAProp){
        Properties prop=mergeProps(env);
        for(String key : supportedCAProp){
            String fileName=prop.getProperty(key, "").trim();
            if(fileName.length()>0){
                String ksType=prop.getProperty(key+".type", KeyStore.getDefaultType());
                KeyStore ks=loadKeystore(fileName, ksType);
                if(ks!=null){
                    return ks;
                }
            }
        }
        return loadJVMKeystore();
    }

    /**
     * Returns null for a missing path, a directory, or any load failure, which is logged at
     * SEVERE. The keystore is loaded with a null password, so no password is supplied, and the
     * stream is closed in finally on every path.
     */
    private KeyStore loadKeystore(String fileName, String ksType){
        File file=new File(fileName);
        if(!file.exists()){
            return null;
        }
        if(!file.isFile()){
            return null;
        }
        FileInputStream fis=null;
        try{
            fis=new FileInputStream(file);
            KeyStore ks=KeyStore.getInstance(ksType);
            ks.load(fis, null);
            return ks;
        }catch(KeyStoreException ex){
            Logger.getLogger(X509ObjFactory.class.getName()).log(Level.SEVERE, null, ex);
        }catch(IOException ex){
            Logger.getLogger(X509ObjFactory.class.getName()).log(Level.SEVERE, null, ex);
        }catch(NoSuchAlgorithmException ex){
            Logger.getLogger(X509ObjFactory.class.getName()).log(Level.SEVERE, null, ex);
        }catch(CertificateException ex){
            Logger.getLogger(X509ObjFactory.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            if(fis!=null){
                try{
                    fis.close();
                }catch(IOException ex){
                    Logger.getLogger(X509ObjFactory.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;
    }

    /**
     * Prefers javaHome/lib/security/jssecacerts over cacerts in the same directory; returns null
     * if neither file exists.
     */
    private String getTrustStore(String javaHome){
        String trustStore=null;
        String sep=File.separator;
        StringBuilder sb=new StringBuilder(30);
        sb.append(javaHome).append(sep).append("lib").append(sep).append("security").append(sep).append("jssecacerts");
        File file=new File(sb.toString());
        if(file.exists()){
            trustStore=file.getPath();
        }else{
            sb.setLength(0);
            sb.append(javaHome).append(sep).append("lib").append(sep).append("security").append(sep).append("cacerts");
            file=new File(sb.toString());
            if(file.exists()){
                trustStore=file.getPath();
            }
        }
        return trustStore;
    }

    /**
     * Tries java.home first and then java.home/jre, covering layouts where the security directory
     * sits under a jre subdirectory.
     */
    private KeyStore loadJVMKeystore(){
        String javaHome=System.getProperty("java.home");
        String trustStore=getTrustStore(javaHome);
        if(trustStore==null){
            File f=new File(javaHome, "jre");
            trustStore=getTrustStore(f.getAbsolutePath());
        }

        if(trustStore!=null){
            return loadKeystore(trustStore, KeyStore.getDefaultType());
        }
        return null;
    }

    /**
     * Only trusted-certificate entries become anchors, with no name constraints; key entries are
     * ignored, and each certificate is cast to X509Certificate.
     */
    private Set<TrustAnchor> loadTrustAnchor(KeyStore ks) throws KeyStoreException{
        Set<TrustAnchor> rval=new HashSet();
        Enumeration<String> aliases=ks.aliases();
        while(aliases.hasMoreElements()){
            String alias=aliases.nextElement();
            if(ks.isCertificateEntry(alias)){
                rval.add(new TrustAnchor((X509Certificate)ks.getCertificate(alias), null));
            }
        }
        return rval;
    }

    /**
     * A null or unrecognized object throws ConfigurationException. For arrays and paths, the first
     * non-empty list from loadCRLImpl becomes the result, and later lists are appended to it; the
     * same CRL fetched for two certificates appears twice.
     */
    private List<X509CRL> loadCRL(Object certObj) throws ConfigurationException{
        if(certObj instanceof X509Certificate){
            return loadCRLImpl((X509Certificate)certObj);
        }
        List<X509Certificate> certs;
        if(certObj instanceof X509Certificate[]){
            X509Certificate[] certsArray=(X509Certificate[])certObj;
            certs=Arrays.asList(certsArray);
        }else if(certObj instanceof CertPath){
            certs=(List<X509Certificate>)((CertPath)certObj).getCertificates();
        }else{
            throw new ConfigurationException("Certificate to validate is missing! Please, put in environment (env) certificate to validate with key \"so.param.cert\".");
        }
        List<X509CRL> rval=null;
        for(X509Certificate cert : certs){
            List<X509CRL> v=loadCRLImpl(cert);
            if(v!=null&&!v.isEmpty()){
                if(rval==null){
                    rval=v;
                }else{
                    rval.addAll(v);
                }
            }
        }
        if(rval==null){
            rval=Collections.emptyList();
        }
        return rval;
    }

    /**
     * Each distribution point without a usable URI is skipped, and a null from CRLCache is
     * dropped. When getURIsList returns null the result is an immutable empty list.
     */
    private List<X509CRL> loadCRLImpl(X509Certificate cert){
        CRLDistributionPointExtension crlDPE=new CRLDistributionPointExtension(cert);
        List urls=crlDPE.getURIsList();
        if(urls!=null){
            List<X509CRL> crls=new ArrayList<X509CRL>();
            for(Iterator iterator=urls.iterator(); iterator.hasNext();){
                DistributionPoint point=(DistributionPoint)iterator.next();
                URI uri=getURI(point);
                if(uri!=null){
                    X509CRL crl=CRLCache.getInstance().get(uri, cert);
                    if(crl!=null){
                        crls.add(crl);
                    }
                }
            }
            return crls;
        }
        return Collections.emptyList();
    }

    /**
     * Takes the first certificate only; an empty array or empty CertPath throws an index exception
     * instead of ConfigurationException.
     */
    private X509Certificate convertCert(Object certObj) throws ConfigurationException{
        X509Certificate cert=null;
        if(certObj instanceof X509Certificate){
            cert=(X509Certificate)certObj;
        }else if(certObj instanceof X509Certificate[]){
            cert=((X509Certificate[])certObj)[0];
        }else if(certObj instanceof CertPath){
            cert=(X509Certificate)((CertPath)certObj).getCertificates().get(0);
        }else{
            throw new ConfigurationException("Certificate to validate is missing! Please, put in environment (env) certificate to validate with key \"so.param.cert\".");
        }
        return cert;
    }

    /**
     * Returns the first full-name entry that is a URIName and parses as a URI; malformed ones are
     * skipped. A point with no full name gives null.
     */
    private URI getURI(DistributionPoint point){
        GeneralNames names=point.getFullName();
        if(names!=null&&names.size()>0){
            for(int i=0; i<names.size(); i++){
                GeneralName gName=names.get(i);
                GeneralNameInterface name=gName.getName();
                if(name instanceof URIName){
                    try{
                        URIName uriName=(URIName)name;
                        return new URI(uriName.getName());
                    }catch(URISyntaxException ex){
                        if(DEBUG){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies the input into a mutable list. With more than one certificate, any certificate equal
     * to a trust anchor's certificate is removed, since PKIX validation takes the path without its
     * anchor: [leaf, intermediate, root] with root as an anchor becomes [leaf, intermediate]. A
     * lone certificate is kept even if it is itself an anchor.
     */
    private CertPath getCertPathForValidate(Object certObj, Set<TrustAnchor> trustedAnchors) throws ConfigurationException, Exception{
        List<X509Certificate> certs=new ArrayList<X509Certificate>();

        if(certObj instanceof X509Certificate[]){
            certs.addAll(Arrays.asList((X509Certificate[])certObj));
        }else if(certObj instanceof CertPath){
            CertPath certPath=(CertPath)certObj;
            List<X509Certificate> certificates=(List<X509Certificate>)certPath.getCertificates();
            certs.addAll(certificates);
        }else if(certObj instanceof X509Certificate){
            certs.add((X509Certificate)certObj);
        }else{
            throw new ConfigurationException("Certificate to validate is missing! Please, put in environment (env) certificate to validate with key \"so.param.cert\".");
        }
        if(certs.size()>1){
            List<X509Certificate> v=new ArrayList();
            for(TrustAnchor ta : trustedAnchors){
                v.add(ta.getTrustedCert());
            }
            // The anchor certificates go into a Collection store so
            // X509CertSelector.setCertificate can test each path certificate for an exact match.
            CertStore store=CertStore.getInstance("Collection", new CollectionCertStoreParameters(v));
            X509CertSelector selector=new X509CertSelector();
            Iterator<X509Certificate> it=certs.iterator();
            while(it.hasNext()){
                X509Certificate cert=it.next();
                selector.setCertificate(cert);
                Collection<? extends Certificate> c=store.getCertificates(selector);
                if(!c.isEmpty()){
                    it.remove();
                }
            }
        }

        return toCertPath(certs.toArray(new X509Certificate[certs.size()]));
    }

    /**
     * On success returns the PKIX validator result. A validation failure is returned, not thrown:
     * either the exception alone, or a two-element array of the exception and a revoked entry
     * found in the CRLs. Other exceptions propagate.
     */
    private Object validate(Object certObj, Date date, Set<TrustAnchor> trustedAnchors, List<X509CRL> crls, boolean bVerifySelfSignedCert, boolean bDisableCRLValidation) throws Exception{
        CertPath certPath=getCertPathForValidate(certObj, trustedAnchors);
        List<X509Certificate> certs=(List<X509Certificate>)certPath.getCertificates();
        // A single self-issued certificate whose signature verifies with its own key is added as
        // an extra anchor on a copy, so the set obtained from the context is not modified. If
        // verification fails, it is only logged, and validation proceeds with the original
        // anchors.
        if(bVerifySelfSignedCert&&certs.size()==1){
            X509Certificate cert=certs.get(0);
            if(cert.getIssuerDN().equals(cert.getSubjectDN())){
                //cert is selfsigned
                try{
                    cert.verify(cert.getPublicKey());

                    trustedAnchors=new HashSet(trustedAnchors);
                    trustedAnchors.add(new TrustAnchor(cert, null));
                }catch(GeneralSecurityException ex){
                    Logger.getLogger(X509ObjFactory.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        // PKIXParameters throws InvalidAlgorithmParameterException on an empty anchor set, e.g. a
        // keystore without certificate entries.
        PKIXParameters params=new PKIXParameters(trustedAnchors);
        boolean bCRLValidate=false;
        // Revocation checking is enabled only when CRLs are present; with an empty list it stays
        // off.
        if(!bDisableCRLValidation&&!crls.isEmpty()){
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
            bCRLValidate=true;
        }
        params.setRevocationEnabled(bCRLValidate);
        params.setDate(date);
        CertPathValidator certPathValidator=CertPathValidator.getInstance("PKIX");
        try{
            return certPathValidator.validate(certPath, params);
        }catch(CertPathValidatorException ex){
            // CRLs are scanned in list order, and the first entry matching any path certificate is
            // reported.
            if(bCRLValidate&&!crls.isEmpty()){
                for(Iterator<X509CRL> it=crls.iterator(); it.hasNext();){
                    X509CRL x509crl=it.next();
                    X509CRLEntry crlEntry=getX509CRLEntry(certs, x509crl);
                    if(crlEntry!=null){
                        return new Object[]{ex, crlEntry};
                    }
                }
            }
            return ex;
        }
    }

    /**
     * Returns the entry for the first certificate, in path order, whose serial number appears in
     * this CRL, or null if none does.
     */
    private X509CRLEntry getX509CRLEntry(List<X509Certificate> certs, X509CRL x509crl){
        for(Iterator<X509Certificate> it=certs.iterator(); it.hasNext();){
            X509Certificate cert=it.next();
            X509CRLEntry crlEntry=x509crl.getRevokedCertificate(cert.getSerialNumber());
            if(crlEntry!=null){
                return crlEntry;
            }
        }
        return null;
    }

    /**
     * Keeps the array order; PKIX expects the target certificate first.
     */
    public static CertPath toCertPath(X509Certificate[] certChain) throws Exception{
        CertificateFactory cFactory=CertificateFactory.getInstance("X.509");
        return cFactory.generateCertPath(Arrays.asList(certChain));
    }

    /**
     * Sets the subject on the target-constraints selector held in param; generateCertificates
     * passes the certificate's own subject, the same one already set.
     */
    private static PKIXCertPathBuilderResult generateCertPath(CertPathBuilder builder, PKIXBuilderParameters param, X500Principal issuer) throws CertPathBuilderException, InvalidAlgorithmParameterException{
        ((X509CertSelector)param.getTargetCertConstraints()).setSubject(issuer);
        return (PKIXCertPathBuilderResult)builder.build(param);
    }

    /**
     * Builds a path from cert to an anchor using only cert itself as an extra store, so any
     * intermediate must already be an anchor; length is capped at 10 and revocation is off. The
     * anchor is then appended, and its issuers are followed among the anchors until a self-issued
     * certificate or no match. Example: cert issued by anchor IntA, which is issued by anchor
     * Root, gives [cert, IntA, Root].
     */
    private static X509Certificate[] generateCertificates(X509Certificate cert, Set<TrustAnchor> ca) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathBuilderException, CertStoreException{
        List<X509Certificate> rval=new ArrayList<X509Certificate>();
        CertPathBuilder builder=CertPathBuilder.getInstance("PKIX");
        X509CertSelector selector=new X509CertSelector();
        selector.setSubject(cert.getSubjectX500Principal());
        PKIXBuilderParameters param=new PKIXBuilderParameters(ca, selector);
        param.setMaxPathLength(10);
        param.setRevocationEnabled(false);
        CertStore store=CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(new Certificate[]{cert})));
        param.addCertStore(store);

        PKIXCertPathBuilderResult rslt=generateCertPath(builder, param, cert.getSubjectX500Principal());

        List certificates=rslt.getCertPath().getCertificates();
        rval.addAll(certificates);

        TrustAnchor trustAnchor=rslt.getTrustAnchor();

        List<X509Certificate> v=new ArrayList<X509Certificate>();
        for(TrustAnchor ta : ca){
            v.add(ta.getTrustedCert());
        }
        if(trustAnchor!=null){
            store=CertStore.getInstance("Collection", new CollectionCertStoreParameters(v));
            X509Certificate trustedCert=trustAnchor.getTrustedCert();
            // Each step looks up the current certificate's issuer by subject name among the anchor
            // certificates.
            while(trustedCert!=null){
                rval.add(trustedCert);
                if(trustedCert.getIssuerDN().equals(trustedCert.getSubjectDN())){
                    break;
                }
                selector.setSubject(trustedCert.getIssuerX500Principal());
                Collection<X509Certificate> c=(Collection<X509Certificate>)store.getCertificates(selector);
                if(c==null||c.isEmpty()){
                    break;
                }
                Iterator<X509Certificate> it=c.iterator();
                // Exactly one match is expected; a second certificate with the same subject makes
                // the issuer ambiguous, so IllegalStateException is thrown.
                if(it.hasNext()){
                    trustedCert=it.next();
                }
                if(it.hasNext()){
                    throw new IllegalStateException();
                }
            }
        }

        return rval.toArray(new X509Certificate[rval.size()]);
    }

    /**
     * Null or blank input gives null, meaning "unset"; otherwise the trimmed text is passed to
     * parse.
     */
    public static Boolean parseBoolean(String strValue){
        if(strValue==null){
            return null;
        }
        String value=strValue.trim();
        if(value.length()==0){
            return null;
        }
        return parse(value)?Boolean.TRUE:Boolean.FALSE;
    }

    /**
     * Case-insensitive "true", "yes", "y" and "on" give true; an integer gives true unless it is
     * 0, so "-1" is true. Any other text, such as "no" or "2.5", gives false.
     */
    public static boolean parse(String value){
        if("true".equalsIgnoreCase(value)||"yes".equalsIgnoreCase(value)||"y".equalsIgnoreCase(value)||"on".equalsIgnoreCase(value)){
            return true;
        }
        try{
            int i=Integer.parseInt(value);
            if(i==0){
                return false;
            }
            return true;
        }catch(NumberFormatException ex){
            return false;
        }
    }
}
