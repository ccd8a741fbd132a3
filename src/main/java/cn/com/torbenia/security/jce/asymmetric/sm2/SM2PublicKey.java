/*
 * Represents an SM2 public key as a JCA key, holding the point q as a Bouncy Castle ECPoint beside
 * a JDK ECParameterSpec. A key can be copied from another EC public key after its parameters are
 * checked against the SM2 spec, built from an SM2PublicKeySpec, or filled by decode() from X.509
 * SubjectPublicKeyInfo bytes. getEncoded and decode share one fixed layout: id-ecPublicKey with
 * the sm2p256v1 parameter over the 65-byte point 0x04 || X || Y. getW converts q to the JDK point
 * type on each call.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import cn.com.torbenia.bc.util.Arrays;
import org.bouncycastle.util.Strings;
import cn.com.torbenia.security.jce.asymmetric.util.EC5Util;
import org.bouncycastle.jce.interfaces.ECPointEncoder;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

import sun.security.x509.X509Key;

/**
 * SM2 Public Key
 */
public class SM2PublicKey extends X509Key implements ECPublicKey, org.bouncycastle.jce.interfaces.ECPublicKey, ECPointEncoder {
    /**
     * Public point in library form. It stays null after the no-argument constructor, or when the
     * copied key has null parameters.
     */
    private ECPoint q;
    private ECParameterSpec ecSpec;
    /**
     * Defaults to false and is set only by setPointFormat; it is passed to every spec conversion.
     */
    private boolean withCompression;

    public SM2PublicKey() {
    }

    /**
     * Construct SM2 public key from other sm2 public key
     * @param key other sm2 public key
     * @throws InvalidKeyException
     */
    public SM2PublicKey(
            SM2PublicKey key) throws InvalidKeyException {
        this.ecSpec = key.getParams();
        // With null parameters both the check and the point copy are skipped, so q stays null.
        if (key.getParams() != null) {
            cn.com.torbenia.security.jce.spec.ECParameterSpec bcECParameterSpec = EC5Util.convertSpec(key.getParams(), false);
            if(!bcECParameterSpec.equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec))
                throw new InvalidKeyException("Invalid sm2 key parameter spec");
            // The JDK point W is converted to a library point without compression under the copied
            // parameters.
            this.q = EC5Util.convertPoint(key.getParams(), key.getW(), false);
        }
    }

    /**
     * Construct SM2 public key from other ec public key
     * @param key other ec public key
     * @throws InvalidKeyException
     */
    public SM2PublicKey(
            ECPublicKey key) throws InvalidKeyException {
        this.ecSpec = key.getParams();
        if (key.getParams() != null) {
            cn.com.torbenia.security.jce.spec.ECParameterSpec bcECParameterSpec = EC5Util.convertSpec(key.getParams(), false);
            if(!bcECParameterSpec.equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec))
                throw new InvalidKeyException("Invalid sm2 key parameter spec");
            // An SM2PublicKey argument binds to the constructor above; this one serves other
            // ECPublicKey implementations in the same way.
            this.q = EC5Util.convertPoint(key.getParams(), key.getW(), false);
        }
    }

    public SM2PublicKey(
            SM2PublicKeySpec spec) {
        // No SM2 check is made here. The library parameters are converted to a JDK spec by way of
        // an EllipticCurve built from the curve and seed.
        this.q = spec.getQ();
        ECCurve curve = spec.getParams().getCurve();
        EllipticCurve ellipticCurve = EC5Util.convertCurve(curve, spec.getParams().getSeed());
        this.ecSpec = EC5Util.convertSpec(ellipticCurve, spec.getParams());
    }

    /**
     * @return SM2
     */
    public String getAlgorithm() {
        return "SM2";
    }

    /**
     * @return X.509
     */
    public String getFormat() {
        return "X.509";
    }

    /**
     * Get X509EncodedKeySpec structure
     */
    public byte[] getEncoded() {
        try{
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
            // Each affine coordinate is passed through trimPreZeros with length 32. After the 0x04
            // prefix the buffer is 65 bytes for a point on the 256-bit SM2 curve.
            byte[] pubX = Arrays.trimPreZeros(getW().getAffineX().toByteArray(),32);
            byte[] pubY = Arrays.trimPreZeros(getW().getAffineY().toByteArray(),32);
            byte[] encode = Arrays.concatenate(new byte[]{0x04}, pubX,pubY);
            SubjectPublicKeyInfo subjectKeyInfo = new SubjectPublicKeyInfo(algId, encode);
            return subjectKeyInfo.getEncoded("DER");
        }catch (Exception e){
            // Any failure, such as a null q, yields null instead of an exception.
            return null;
        }
    }

    /**
     * Parse the sm2 public key of X509EncodedKeySpec structure
     * @param bytes
     * @throws InvalidKeyException
     */
    public void decode(byte[] bytes) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo subjectKeyInfo = SubjectPublicKeyInfo.getInstance(bytes);
            AlgorithmIdentifier algId = subjectKeyInfo.getAlgorithm();
            // Only a named-curve parameter is handled. Absent or explicit parameters fail the cast
            // or the dereference, and that ends as InvalidKeyException.
            ASN1ObjectIdentifier paraOID = (ASN1ObjectIdentifier) subjectKeyInfo.getAlgorithm().getParameters().toASN1Primitive();
            if (algId.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) && paraOID.equals(GMObjectIdentifiers.sm2p256v1)){

                byte[] pubKeyBytes = subjectKeyInfo.getPublicKeyData().getBytes();
                // The required 65 bytes are 1 prefix byte, 32 bytes of X and 32 bytes of Y.
                if(pubKeyBytes.length != 65){
                    throw new Exception("The length of the public key is not 65");
                }
                byte[] x = new byte[32];
                byte[] y = new byte[32];
                // X is read from offset 1 and Y from offset 33, and byte 0 is skipped.
                System.arraycopy(pubKeyBytes,1,x,0,32);
                System.arraycopy(pubKeyBytes,33,y,0,32);
                EllipticCurve ellipticCurve = EC5Util.convertCurve(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec.getCurve(), cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec.getSeed());
                // ecSpec is always reset to the library SM2 spec, whatever the object held before.
                this.ecSpec = EC5Util.convertSpec(ellipticCurve,cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec);
                // Both coordinates are read as unsigned, so a high bit in the first byte does not
                // make them negative.
                this.q = cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec.getCurve().createPoint(new BigInteger(1,x), new BigInteger(1,y));
            } else {
                throw new Exception("The key is not an sm2p256v1 public key");
            }
        }catch (Exception e){
            // Every failure, including the length and OID errors above, is rethrown with this
            // message and its cause.
            throw new InvalidKeyException("Invalid public key format, conversion to x509 SubjectPublicKeyInfo structure failed",e);
        }
    }

    /**
     * @return ec parameter spec
     */
    public ECParameterSpec getParams() {
        return ecSpec;
    }

    public cn.com.torbenia.security.jce.spec.ECParameterSpec getParameters() {
        // Unlike the private key's version, there is no null check on ecSpec here.
        return EC5Util.convertSpec(ecSpec, withCompression);
    }

    /**
     * @return 'W' value
     */
    public java.security.spec.ECPoint getW() {
        return EC5Util.convertPoint(q);
    }

    /**
     * @return 'Q' value
     */
    public ECPoint getQ() {
        return q;
    }

    /**
     * This returns the same point as getQ and is what equals and hashCode compare.
     */
    public ECPoint engineGetQ() {
        return q;
    }

    cn.com.torbenia.security.jce.spec.ECParameterSpec engineGetSpec() {
        return EC5Util.convertSpec(ecSpec, withCompression);
    }


    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = Strings.lineSeparator();

        buf.append("SM2 Public Key").append(nl);
        // The coordinates print in lowercase hex without padding, and q must be non-null.
        buf.append("            X: ").append(this.q.getAffineXCoord().toBigInteger().toString(16)).append(nl);
        buf.append("            Y: ").append(this.q.getAffineYCoord().toBigInteger().toString(16)).append(nl);

        return buf.toString();
    }

    public void setPointFormat(String style) {
        // Any value other than "UNCOMPRESSED" (case-insensitive), null included, selects
        // compression.
        withCompression = !("UNCOMPRESSED".equalsIgnoreCase(style));
    }

    public boolean equals(Object o) {
        if (!(o instanceof SM2PublicKey)) {
            return false;
        }

        SM2PublicKey other = (SM2PublicKey)o;

        return this.engineGetQ().equals(other.engineGetQ())
                && this.engineGetSpec().equals(other.engineGetSpec());
    }

    public int hashCode() {
        // This uses the same two parts as equals, combined by XOR.
        return this.engineGetQ().hashCode() ^ this.engineGetSpec().hashCode();
    }
}
