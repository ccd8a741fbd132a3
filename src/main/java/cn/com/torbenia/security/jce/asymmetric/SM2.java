/*
 * Registers SM2 services with a Bouncy Castle ConfigurableProvider: key pair generation, a key
 * factory, the SM3WITHSM2 signature and the SM2 cipher. The signature can also be looked up by its
 * object identifier. An SM2KeyFactorySpi instance is installed as the key-info converter for the
 * sm2p256v1 OID, so encoded keys tagged with that OID are decoded by it.
 */
package cn.com.torbenia.security.jce.asymmetric;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2CipherSpi;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2KeyFactorySpi;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2KeyPairGeneratorSpi;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2SignatureSpi;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;

public class SM2
{
    public static class Mappings
        extends AsymmetricAlgorithmProvider
    {
        public Mappings()
        {
        }

        public void configure(ConfigurableProvider provider)
        {
            // 秘钥对生成器
            provider.addAlgorithm("KeyPairGenerator.SM2", SM2KeyPairGeneratorSpi.class.getName());
            // 秘钥工厂
            provider.addAlgorithm("KeyFactory.SM2", SM2KeyFactorySpi.class.getName());
            provider.addAlgorithm("Alg.Alias.KeyFactory.SM2", "SM2");
            //签名
            provider.addAlgorithm("Signature.SM3WITHSM2", SM2SignatureSpi.class.getName());
            // The alias key is built from the OID's dotted string form, so a Signature lookup by
            // that OID resolves to SM3WITHSM2.
            provider.addAlgorithm("Alg.Alias.Signature." + GMObjectIdentifiers.sm2sign_with_sm3, "SM3WITHSM2");
            // 加解密
            provider.addAlgorithm("Cipher.SM2", SM2CipherSpi.class.getName());
            // The converter is a single shared instance, not one per lookup.
            provider.addKeyInfoConverter(GMObjectIdentifiers.sm2p256v1, new SM2KeyFactorySpi());
        }
    }
}
