/*
 * Registers the Ta_GmJce provider's services as plain entries in the Provider property table. The
 * constructor passes itself to the SM2 and X.509 mapping classes so they can configure it through
 * the ConfigurableProvider callbacks, and it maps the TPKCS12 key store to Bouncy Castle's PKCS12
 * key store class. Key info converters are kept apart, in a map keyed by OID.
 */
package cn.com.torbenia.security.jce;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

import cn.com.torbenia.security.jce.asymmetric.SM2;
import cn.com.torbenia.security.jce.asymmetric.X509;

/**
 * The GM JCE provider Ta_GmJce: SM2 keys, SM3withSM2, the SM2 cipher, X.509 certificates and keys,
 * and the TPKCS12 key store.
 */
public class TaGmJceProvider extends Provider implements ConfigurableProvider
{
    private static final long serialVersionUID = 1L;

    /**
     * Filled only through addKeyInfoConverter; getKeyInfoConverter returns null for an OID that
     * was never added.
     */
    private final Map<ASN1ObjectIdentifier, AsymmetricKeyInfoConverter> keyInfoConverters = new HashMap<>();

    public TaGmJceProvider()
    {
        super("Ta_GmJce", "1.0", "Ta_GmJce provider (SM2, SM3withSM2, X.509, TPKCS12)");
        new SM2.Mappings().configure(this);
        new X509.Mappings().configure(this);
        addAlgorithm("KeyStore.TPKCS12", PKCS12KeyStoreSpi.BCPKCS12KeyStore.class.getName());
    }

    public void setParameter(String parameterName, Object parameter)
    {
    }

    public void addAlgorithm(String key, String value)
    {
        put(key, value);
    }

    public void addAlgorithm(String key, String value, Map<String, String> attributes)
    {
        addAlgorithm(key, value);
        addAttributes(key, attributes);
    }

    public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className)
    {
        // Each OID is stored under two keys, e.g. type "Signature" and OID 1.2.3 give
        // "Signature.1.2.3" and "Signature.OID.1.2.3", so a lookup by either form finds the class.
        addAlgorithm(type + "." + oid, className);
        addAlgorithm(type + ".OID." + oid, className);
    }

    public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className, Map<String, String> attributes)
    {
        addAlgorithm(type, oid, className);
        // Attributes go only on the plain type.oid key, not on the OID. form.
        addAttributes(type + "." + oid, attributes);
    }

    public boolean hasAlgorithm(String type, String name)
    {
        // Checks the direct entry and the Alg.Alias entry for the name as given.
        return containsKey(type + "." + name) || containsKey("Alg.Alias." + type + "." + name);
    }

    public void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter keyInfoConverter)
    {
        keyInfoConverters.put(oid, keyInfoConverter);
    }

    public AsymmetricKeyInfoConverter getKeyInfoConverter(ASN1ObjectIdentifier oid)
    {
        return keyInfoConverters.get(oid);
    }

    public void addAttributes(String key, Map<String, String> attributeMap)
    {
        // Each attribute becomes its own entry, the key and the attribute name joined by one
        // space, e.g. "Signature.SM3withSM2 KeySize".
        for (Map.Entry<String, String> e : attributeMap.entrySet())
            put(key + " " + e.getKey(), e.getValue());
    }
}
