/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator services
 * share one static in-memory map from alias to key. A generator must first be initialised with a
 * KeyGenParameterSpec, and engineGenerateKey then stores a new 256-bit AES key under that spec's
 * keystore alias. A KeyStore instance reads, lists and deletes those same entries by alias.
 * install must run before either service is requested by provider name, and keys stay in the map
 * until deleted through the store.
 */
package com.taltaren;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore provider: an in-memory key store whose AES key
 * generator takes a KeyGenParameterSpec and keeps the new key under the spec's alias.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Shared by every Generator and Store, so a key generated under an alias is visible to any
     * store instance created later.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in");
        // newInstance is overridden to build the SPI directly, so the class name given here is not
        // used for reflective construction.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    public static void install() {
        // The check lets install be called before each test while adding the provider only once
        // per JVM.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom source) {
            // Any other spec type throws ClassCastException, and only the alias is read from the
            // spec.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            if (source != null) random = source;
        }
        /**
         * Only the spec-based init is supported, and size-only or random-only init throws.
         */
        @Override protected void engineInit(SecureRandom source) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom source) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            // Always 32 bytes, so every key is AES-256 whatever the spec asks for.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Generating again under the same alias replaces the earlier key. Without a prior init
            // the alias is null, and ConcurrentHashMap.put throws NullPointerException.
            KEYS.put(alias, key);
            return key;
        }
    }

    private static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias yields null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * Every entry is a key entry, so this matches engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Loading does nothing because the map already holds the entries, so load(null) keeps
         * existing keys.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        /**
         * No certificates are kept, so chain, certificate and creation-date lookups return null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
