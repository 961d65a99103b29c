package com.fennevel.metin2;

import java.security.Provider;
import java.security.Security;

/** The platform's Conscrypt provider, which gives X.509, TLS 1.3 and ECDSA in one. */
final class GuardCryptoProvider {
    private GuardCryptoProvider() {}

    static Provider create() {
        Provider provider = Security.getProvider("AndroidOpenSSL");
        if (provider == null) throw new IllegalStateException("AndroidOpenSSL provider missing");
        return provider;
    }
}
