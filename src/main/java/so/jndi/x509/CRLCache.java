package so.jndi.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

final class CRLCache {

    // Singleton cache. The cache is a LinkedHashMap with 0.75 loadfactor,
    // an initial capacity derived from maxSize, and an access ordered entry
    // set. Its size grows up to maxSize, with LRU replacement policy.
    //
    // Each map value is a SoftReference (Entry) to a CRLEntry, which holds
    // the CRL and a lastChecked field that records the last time we checked
    // whether the CRL needed to be updated.
    //
    // We maintain a ReferenceQueue with the Entry SoftReferences registered
    // on it. We poll the ReferenceQueue before every operation on
    // the cache and purge deleted cache entries.
    // 单例
    private static final CRLCache instance = new CRLCache();

// 总体单个CRL缓存最长30秒
    private static final int CHECK_INTERVAL = 30 * 1000; // 30 seconds 

// 缓存key总体是CRL的URI
    private final Map cacheMap;
    private final int maxSize = 100;
    private final ReferenceQueue queue = new ReferenceQueue();
    private final CertificateFactory factory;

    private CRLCache() {
        cacheMap = new LinkedHashMap 
            (maxSize * 4 / 3 + 1, 0.75f, true);
        
        try {
            factory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new RuntimeException();
        }
    }

    static CRLCache getInstance() {
        return instance;
    }

    /**
     * Remove any cache entries whose SoftReferences have been 
     * cleared by the garbage collector.
     */
    private void expungeExpiredEntries() {
        //
        // Since we are synchronized on this while polling the ReferenceQueue,
        // we can guarantee that when the Reference gets queued, the cache
        // entry is still valid and in the cache.
        //
        for (Entry entry = (Entry)queue.poll(); entry != null; entry = (Entry)queue.poll()) {
            URI key = entry.getKey();
            // key should only be null if the entry has already been
            // invalidated
            if (key != null) {
                Entry current = (Entry)cacheMap.remove(key);
                if ((current != null) && (current != entry)) {
                    cacheMap.put(key, current);
                }
            }
        }
    }

    /**
     * Check cache to see if the CRL exists there. If not, fetch the
     * CRL and process. Returns null if the CRL is temporarily or
     * permanently unavailable.
     */
    X509CRL get(URI uri, X509Certificate cert) {

        CRLEntry value = null;
        
        synchronized(this) {

// 清除无效项
            expungeExpiredEntries();
 // 获取缓存单例实体
            Entry entry = (Entry)cacheMap.get(uri);
// 确认有效性后，获取中间层
            if (entry != null && entry.isValid()) {
                value = entry.getValue();
            }
            if (value == null) {
                value = new CRLEntry();
                put(uri, value);
            }
        }
        return value.getCRL(factory, uri, cert);
    }

    /**
     * Put an entry in the cache and remove older entries if the
     * maxSize of the cache is exceeded.
     */
    private void put(URI key, CRLEntry value) {
        expungeExpiredEntries();
        Entry entry = new Entry(key, value, queue);
        Entry oldEntry = (Entry)cacheMap.put(key, entry);
        if (oldEntry != null) {
            oldEntry.invalidate();
            return;
        }
        if (cacheMap.size() > maxSize) {
            expungeExpiredEntries(); // maybe a slow way to enforce maxSize.
            if (cacheMap.size() > maxSize) {
            // evict the least recently used entry
                Iterator t = cacheMap.values().iterator();
                Entry lruEntry = (Entry)t.next();
                t.remove();
                lruEntry.invalidate();
            }
        }
    }

    // An entry in the cache.
    private static class Entry extends SoftReference {

        private URI key;

        public Entry(URI key, CRLEntry value, ReferenceQueue queue) {
            super(value, queue);
            this.key = key;
        }

        public URI getKey() {
            return key;
        }

        public CRLEntry getValue() {
            return (CRLEntry)get();
        }

        public boolean isValid() {
            boolean valid = (get() != null);
            if (!valid) {
// 每次访问校准
                invalidate();
            }
            return valid;
        }

        public void invalidate() {
            clear();
            key = null;
        }
    }

    // An entry in the CRL part of the cache. Checks that the CRL
    // is up to date using the lastModified (if available) field.
    private static class CRLEntry {
        private long lastModified;
        private long lastChecked;
        private boolean firstTime = true;
        private X509CRL crl;

        CRLEntry() {
        }
        
// 是同一版本
        private boolean isSameVersion(URLConnection connection, long oldLastModified) throws IOException {
        // check if loaded data is a new version of an earlier CRL
            boolean rval = oldLastModified == lastModified;
            if (!rval && connection instanceof HttpURLConnection) {
                HttpURLConnection httpCon = (HttpURLConnection)connection;
                rval = httpCon.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
            }
            return rval;
        }

        synchronized X509CRL getCRL(CertificateFactory factory, URI uri, X509Certificate cert) {
               if (X509ObjFactory.DEBUG) {
                    X509ObjFactory.debug("try to get CRL for " + uri);
                }
            long time = System.currentTimeMillis(); 
            if (!firstTime && (time - lastChecked < CHECK_INTERVAL)) {
                if (X509ObjFactory.DEBUG) {
                    X509ObjFactory.debug("Returning CRL from cache");
                }
                return crl;
            }
            firstTime = false;
            lastChecked = time;
            try {
                String crlURLScheme=uri.getScheme().toLowerCase();
// 处理http/https/ftp的话，直接处理URL
                if("http".equals(crlURLScheme)||"https".equals(crlURLScheme)||"ftp".equals(crlURLScheme)){
                     return loadCRL(factory, uri.toURL());
                }
// 处理ldap的话，通过JNDI读取
                if("ldap".equals(crlURLScheme))
                        return loadCRLFromLDAP(factory,uri,cert);
        } catch (IOException ex) {
                if (X509ObjFactory.DEBUG) {
                     X509ObjFactory.debug("Exception fetching CRLDP:");
                        Logger.getLogger(CRLCache.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (CRLException ex) {
                if (X509ObjFactory.DEBUG) {
                     X509ObjFactory.debug("Exception fetching CRLDP:");
                        Logger.getLogger(CRLCache.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (NamingException ex) {
                    Logger.getLogger(CRLCache.class.getName()).log(Level.SEVERE, null, ex);
            }
// reset lastModified
            lastModified = 0L;
            crl = null;
            return null;
        }

        synchronized X509CRL loadCRL(CertificateFactory factory, URL url)
            throws IOException, CRLException {
       // try to set if modification time if known
            URLConnection connection = url.openConnection();
            if (lastModified != 0) {
               connection.setIfModifiedSince(lastModified);
            }
            InputStream in = connection.getInputStream();
            try {
            long oldLastModified = lastModified;
            lastModified = connection.getLastModified();
            
            if ((oldLastModified != 0) && isSameVersion(connection, oldLastModified)) {
               if (X509ObjFactory.DEBUG) {
                        X509ObjFactory.debug("Not modified, using cached copy");
                    }
               return crl;
            }
            // Otherwise, we need to fetch a (new) CRL
                      
            if (X509ObjFactory.DEBUG) {
                X509ObjFactory.debug("Downloading new CRL...");
            }
            crl = (X509CRL)factory.generateCRL(in);
            return crl;
            } finally {
                in.close();
            }
        }
              
        synchronized X509CRL loadCRLFromLDAP(CertificateFactory factory, URI uri, X509Certificate cert)
           throws IOException, CRLException, NamingException {
                    Hashtable env = new Hashtable();      
                     env.put("com.sun.jndi.ldap.connect.pool","true");
                     env.put(Context.SECURITY_AUTHENTICATION, "none");
                     env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                     env.put(Context.PROVIDER_URL, uri.toString()); 
                     DirContext ctx=new  InitialDirContext(env);
                     Attributes vals;
                     try {
                         vals=ctx.getAttributes("");
                     } finally {
                         ctx.close();
                     }
                     Attribute aval = vals.get("certificateRevocationList;binary");
                     byte[] val = aval == null ? null : (byte[]) aval.get();
                     if (val == null || val.length == 0)
                        {
                            throw new CRLException("Can not download CRL from: " + uri.toURL().toString());
                        }
                     
                    InputStream inStream = new ByteArrayInputStream(val);
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        crl = (X509CRL) cf.generateCRL(inStream);
                        return crl;
                        }
                    catch (CertificateException ex) {
                        Logger.getLogger(CRLCache.class.getName()).log(Level.SEVERE, null, ex);
                        }
                     return null;
        
    }
    }
}
