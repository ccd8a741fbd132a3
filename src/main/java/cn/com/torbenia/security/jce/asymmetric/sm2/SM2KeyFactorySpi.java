/*
 * Converts between SM2 key objects, key specs and encoded key structures, for the JCA KeyFactory
 * API and for Bouncy Castle's key-info conversion. Spec-based generation accepts the standard
 * ECPrivateKeySpec and ECPublicKeySpec or this package's SM2 specs. Any other spec type goes to
 * BaseKeyFactorySpi, which decodes encoded specs into PrivateKeyInfo or SubjectPublicKeyInfo and
 * calls generatePrivate or generatePublic below. Those two accept keys tagged id_ecPublicKey or
 * sm2p256v1 and reject other algorithm OIDs with IOException.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.jcajce.provider.asymmetric.util.BaseKeyFactorySpi;
import cn.com.torbenia.security.jce.asymmetric.util.EC5Util;
import cn.com.torbenia.security.jce.spec.SM2PrivateKeySpec;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class SM2KeyFactorySpi extends BaseKeyFactorySpi
    implements AsymmetricKeyInfoConverter
{

    protected Key engineTranslateKey(
        Key key)
        throws InvalidKeyException
    {
        // Only SM2 key classes are translated, each into a new object built by its copy
        // constructor; other EC keys are rejected.
        if (key instanceof  SM2PublicKey) {
            return new SM2PublicKey((SM2PublicKey) key);
        }else if(key instanceof SM2PrivateKey) {
            return new SM2PrivateKey((SM2PrivateKey) key);
        }

        throw new InvalidKeyException("key type unknown");
    }

    protected KeySpec engineGetKeySpec(
        Key key,
        Class spec)
        throws InvalidKeySpecException
    {
        // isAssignableFrom lets a request for SM2PrivateKeySpec or any supertype of it, such as
        // KeySpec, succeed, but only when the key type also matches. A private key asked for a
        // public spec falls through to the exception.
        if (spec.isAssignableFrom(SM2PrivateKeySpec.class)
            && key instanceof SM2PrivateKey)
        {
            SM2PrivateKey sm2Privkey = (SM2PrivateKey) key;
            return new SM2PrivateKeySpec(sm2Privkey.getD());
        }
        else if (spec.isAssignableFrom(SM2PublicKeySpec.class)
            && key instanceof SM2PublicKey)
        {
            SM2PublicKey sm2Pubkey = (SM2PublicKey) key;
            // The public spec is rebuilt from the affine x and y of the point W.
            return new SM2PublicKeySpec(sm2Pubkey.getW().getAffineX(), sm2Pubkey.getW().getAffineY());
        }

        throw new InvalidKeySpecException("Invalid key spec:"+spec.getName());
    }

    protected PrivateKey engineGeneratePrivate(
        KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try {
            // Only the scalar S is read from an ECPrivateKeySpec; its curve parameters are not
            // used.
            if (keySpec instanceof ECPrivateKeySpec){

                ECPrivateKeySpec ecPrivateSpec = (ECPrivateKeySpec)keySpec;
                SM2PrivateKeySpec sm2PrivateKeySpec = new SM2PrivateKeySpec(ecPrivateSpec.getS());
                return new SM2PrivateKey(sm2PrivateKeySpec);
            }else if(keySpec instanceof SM2PrivateKeySpec)
                return new SM2PrivateKey((SM2PrivateKeySpec)keySpec);
        }catch (Exception e){
            // Failures from the key constructors are wrapped, so callers only ever see
            // InvalidKeySpecException.
            throw new InvalidKeySpecException("invalid KeySpec: " + e.getMessage(), e);
        }
        // Other spec types, a PKCS8EncodedKeySpec among them, go to the base class.
        return super.engineGeneratePrivate(keySpec);
    }

    protected PublicKey engineGeneratePublic(
        KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try {
            if (keySpec instanceof ECPublicKeySpec){
                ECPublicKeySpec ecPublicKeySpec = (ECPublicKeySpec) keySpec;
                // The JCA point W is converted by EC5Util.convertPoint, with the spec's own
                // parameters passed along.
                ECPoint ecPoint = EC5Util.convertPoint(ecPublicKeySpec.getParams(),
                        ecPublicKeySpec.getW(),
                        false);
                SM2PublicKeySpec sm2PublicKeySpec = new SM2PublicKeySpec(ecPoint);
                return new SM2PublicKey(sm2PublicKeySpec);
            }else if(keySpec instanceof SM2PublicKeySpec)
                return new SM2PublicKey((SM2PublicKeySpec)keySpec);
        }catch (Exception e){
            throw new InvalidKeySpecException("invalid KeySpec: " + e.getMessage(), e);
        }
        // Encoded and unrecognised spec types are left to BaseKeyFactorySpi.
        return super.engineGeneratePublic(keySpec);
    }

    @Override
    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo) throws IOException {
        // Both the generic EC OID and sm2p256v1 are accepted; reading the rest of the structure is
        // left to the SM2PrivateKey constructor.
        ASN1ObjectIdentifier algOid = keyInfo.getPrivateKeyAlgorithm().getAlgorithm();
        if (algOid.equals(X9ObjectIdentifiers.id_ecPublicKey)
                || algOid.equals(GMObjectIdentifiers.sm2p256v1)) {
            try {
                return new SM2PrivateKey(keyInfo);
            } catch (InvalidKeySpecException e) {
                // Rethrown as IOException, the exception this converter method declares.
                throw new IOException("Invalid sm2 privatekeyInfo.",e);
            }
        }else {
            throw new IOException( "algorithm identifier " + algOid + " in key not recognised");
        }
    }

    @Override
    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException {
        ASN1ObjectIdentifier algOid = keyInfo.getAlgorithm().getAlgorithm();
        // Public keys, like private keys, are accepted under the generic EC identifier or
        // sm2p256v1.
        if (algOid.equals(X9ObjectIdentifiers.id_ecPublicKey)
                || algOid.equals(GMObjectIdentifiers.sm2p256v1)) {
            try{
                SM2PublicKey sm2PublicKey = new SM2PublicKey();
                // The whole SubjectPublicKeyInfo encoding is decoded, not only the key bit string. A
                // key tagged sm2p256v1 is given the id_ecPublicKey form first.
                sm2PublicKey.decode(algOid.equals(GMObjectIdentifiers.sm2p256v1) ? new SubjectPublicKeyInfo(
                        new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
                        keyInfo.getPublicKeyData().getBytes()).getEncoded() : keyInfo.getEncoded());
                return sm2PublicKey;
            }catch (Exception e){
                // Any decode failure, whether a parse error or a bad point, is reported as
                // IOException with the cause kept.
                throw new IOException("Cannot convert from Subject Public Key Info to SM2Public Key.",e);
            }
        }else {
            throw new IOException( "algorithm identifier " + algOid + " in key not recognised");
        }
    }
}
