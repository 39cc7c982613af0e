package net.melrotec.edugain.validation.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import net.melrotec.edugain.base.Configurator;
import net.melrotec.edugain.validation.ValidationException;

import org.apache.log4j.Logger;

/**
 * Finds the CRL issued by a certificate's issuer among the CRL files (PEM or DER) of the folder
 * the Configurator names ({@link Configurator#PROPS_CRL_DIR}). The folder is read on every call,
 * so a replaced CRL is seen at once.
 */
public class CRLSelector {

    private static CRLSelector instance;

    private Logger log = Logger.getLogger(CRLSelector.class);

    private CRLSelector() {
    }

    /**
     * Created on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized CRLSelector getInstance() {
        if (instance == null) {
            instance = new CRLSelector();
        }
        return instance;
    }

    /**
     * @return the CRL whose issuer is the certificate's issuer
     * @throws ValidationException if the folder is not set or holds no such CRL
     */
    public X509CRL select(X509Certificate cert) throws ValidationException {
        // Read on every call, so a changed folder setting applies to the next lookup.
        String dir = Configurator.getInstance().getProperties().getProperty(Configurator.PROPS_CRL_DIR);
        // listFiles gives null when the path is not a readable folder, and a missing setting joins
        // that case.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            log.error("no CRL folder: '" + Configurator.PROPS_CRL_DIR + "' = " + dir);
            throw new ValidationException("no CRL folder: '" + Configurator.PROPS_CRL_DIR + "' = " + dir);
        }
        // listFiles has no fixed order, so if several files hold CRLs from one issuer, any of them
        // may be returned.
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            try (InputStream in = new FileInputStream(file)) {
                // One file may hold several CRLs. Issuers are compared as X500Principals, not as
                // name strings.
                for (CRL crl : CertificateFactory.getInstance("X.509").generateCRLs(in)) {
                    if (crl instanceof X509CRL
                            && ((X509CRL) crl).getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
                        return (X509CRL) crl;
                    }
                }
            } catch (Exception ex) {
                // Any failure, I/O included, drops only this file, and the search goes on.
                log.warn("skipping " + file + ", not a CRL: " + ex.getLocalizedMessage());
            }
        }
        log.error("no CRL found for issuer " + cert.getIssuerX500Principal());
        throw new ValidationException("no CRL found for issuer " + cert.getIssuerX500Principal());
    }
}
