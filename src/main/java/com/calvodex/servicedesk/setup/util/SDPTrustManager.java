package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that keeps the certificate chain a server presented, whether or not the trust
 * manager it wraps trusts it, so that an untrusted certificate can be read and added to a store.
 */
public class SDPTrustManager implements X509TrustManager {

    private final X509TrustManager trustManager;
    private X509Certificate[] certificateChain;

    public SDPTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        certificateChain = chain;
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    /** The chain the server presented, or null when none was seen. */
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
