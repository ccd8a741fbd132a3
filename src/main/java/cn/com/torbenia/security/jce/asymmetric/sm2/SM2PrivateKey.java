/*
 * Represents an SM2 private key as a JCA key, holding the scalar d and a JDK ECParameterSpec. It
 * also fills the inherited PKCS8Key fields key, algid and encodedKey through initialize(). A key
 * can be built by copying another EC private key (after its parameters are checked against the SM2
 * spec), from an SM2PrivateKeySpec, from a Bouncy Castle PrivateKeyInfo, or by decode() of PKCS#8
 * bytes. getEncoded() ignores ecSpec and always writes id-ecPublicKey with the sm2p256v1
 * parameter, while the converted spec, shaped by withCompression, drives getParameters, equals and
 * hashCode.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECCurve;
import cn.com.torbenia.bc.util.Arrays;
import org.bouncycastle.util.Strings;
import cn.com.torbenia.security.jce.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.asymmetric.util.PKCS12BagAttributeCarrierImpl;
import org.bouncycastle.jce.interfaces.ECPointEncoder;
import cn.com.torbenia.security.jce.interfaces.PKCS12BagAttributeCarrier;
import cn.com.torbenia.security.jce.spec.SM2PrivateKeySpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import sun.security.pkcs.PKCS8Key;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * SM2 Private Key
 */
public class SM2PrivateKey extends PKCS8Key implements ECPrivateKey, org.bouncycastle.jce.interfaces.ECPrivateKey, PKCS12BagAttributeCarrier, ECPointEncoder {
    /**
     * Private scalar returned by both getS and getD; it stays null after the no-argument
     * constructor until decode runs.
     */
    private BigInteger d;
    /**
     * Domain parameters in JDK form; null when copied from a key whose getParams() is null, which
     * makes getParameters return null.
     */
    private ECParameterSpec ecSpec;
    /**
     * Defaults to false and changes only through setPointFormat; it is passed to every conversion
     * to the library spec type.
     */
    private boolean withCompression;

    /**
     * PKCS#12 bag attributes are kept per instance and are not part of equals, hashCode or the
     * encoding.
     */
    private PKCS12BagAttributeCarrierImpl attrCarrier = new PKCS12BagAttributeCarrierImpl();

    /**
     * Leaves every field unset; parsePkcs8Key uses it before decode. The PKCS8Key fields are
     * filled only by the constructors that call initialize().
     */
    public SM2PrivateKey() {
    }

    /**
     * Construct SM2 private key from other SM2 private key
     * @param key other SM2 private key
     * @throws InvalidKeyException
     */
    public SM2PrivateKey(
            SM2PrivateKey key) throws InvalidKeyException {
        this.d = key.getS();
        this.ecSpec = key.getParams();
        // A null parameter set skips the curve check. Otherwise the parameters are converted to
        // the library form with no compression and must equal SM2ParameterSpec, so keys on any
        // other curve are rejected.
        if (key.getParams() != null) {
            cn.com.torbenia.security.jce.spec.ECParameterSpec bcECParameterSpec = EC5Util.convertSpec(key.getParams(), false);
            if(!bcECParameterSpec.equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec))
                throw new InvalidKeyException("Invalid sm2 key parameter spec");
        }

        // This runs last because initialize reads d.
        initialize();
    }

    /**
     * Construct SM2 private key from other ec private key
     * @param key other ec private key
     * @throws InvalidKeyException
     */
    public SM2PrivateKey(
            ECPrivateKey key) throws InvalidKeyException {
        // An SM2PrivateKey argument binds to the more specific constructor above; this one serves
        // other ECPrivateKey implementations and applies the same check.
        this.d = key.getS();
        this.ecSpec = key.getParams();
        if (key.getParams() != null) {
            cn.com.torbenia.security.jce.spec.ECParameterSpec bcECParameterSpec = EC5Util.convertSpec(key.getParams(), false);
            if(!bcECParameterSpec.equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec))
                throw new InvalidKeyException("Invalid sm2 key parameter spec");
        }

        initialize();
    }

    public SM2PrivateKey(
            SM2PrivateKeySpec spec) throws InvalidKeyException {
        this.d = spec.getD();
        // The spec carries library-form parameters. Its curve and seed become a JDK EllipticCurve
        // first, and then the whole spec is converted, so ecSpec always holds the JDK type. No SM2
        // check is made on this path.
        ECCurve curve = spec.getParams().getCurve();
        EllipticCurve ellipticCurve = EC5Util.convertCurve(curve, spec.getParams().getSeed());
        this.ecSpec = EC5Util.convertSpec(ellipticCurve, spec.getParams());

        initialize();
    }

    public SM2PrivateKey(
            PrivateKeyInfo info) throws InvalidKeySpecException {
        try {
            // The PrivateKeyInfo path does not call initialize(), and any IOException raised while
            // reading the parameters or the key is rethrown as InvalidKeySpecException.
            populateFromPrivKeyInfo(info);
        } catch (IOException ioException) {
            throw new InvalidKeySpecException("Invalid key:" + ioException.getMessage(), ioException);
        }
    }

    /**
     * Sets the PKCS8Key fields; encodedKey is the getEncoded() form.
     */
    private void initialize() throws InvalidKeyException {
        try {
            // These are the same trimmed 32-length bytes that getEncoded puts in its octet string.
            this.key = Arrays.trimPreZeros(d.toByteArray(), 32);
            // algid uses the sm2p256v1 OID itself as the algorithm, converted to the sun
            // ObjectIdentifier type. getEncoded instead uses id-ecPublicKey with sm2p256v1 as its
            // parameter.
            this.algid = new AlgorithmId(ObjectIdentifier.of(GMObjectIdentifiers.sm2p256v1.toString()));
            // Because getEncoded returns null on failure, encodedKey can end up null.
            this.encodedKey = getEncoded();
        } catch (Exception e) {
            // Any failure, such as a null d, becomes InvalidKeyException without the cause
            // attached.
            throw new InvalidKeyException("Invalid key format.");
        }
    }

    /**
     * @return SM2
     */
    public String getAlgorithm() {
        return "SM2";
    }

    /**
     * @return PKCS#8
     */
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Get PKCS8EncodedKeySpec structure
     */
    public byte[] getEncoded() {
        try{
            // toByteArray gives big-endian two's complement, so a d whose top bit is set yields 33
            // bytes with a leading 0x00 before it goes through trimPreZeros.
            byte[] privateD = Arrays.trimPreZeros(d.toByteArray(),32);
            ASN1EncodableVector vector = new ASN1EncodableVector();
            // The inner SEQUENCE is {INTEGER 1, OCTET STRING d} with no curve parameters or public
            // key. It is wrapped in a PrivateKeyInfo whose algorithm is id-ecPublicKey and whose
            // parameter is the sm2p256v1 OID.
            vector.add(new ASN1Integer(1L));
            vector.add(new DEROctetString(privateD));
            DLSequence seq = new DLSequence(vector);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, seq);
            return privateKeyInfo.getEncoded();
        }catch (Exception e){
            // Callers get null rather than an exception on any encoding failure.
            return null;
        }
    }

    /**
     * Parsing private key according to PKCS8EncodedKeySpec structure
     * @param bytes
     * @throws InvalidKeyException
     */
    public void decode(byte[] bytes)
            throws InvalidKeyException {
        try {
            PrivateKeyInfo privKeyInfo = PrivateKeyInfo.getInstance(bytes);

            // This assert is checked only when assertions are enabled with -ea.
            assert privKeyInfo != null;

            ASN1ObjectIdentifier oid = privKeyInfo.getPrivateKeyAlgorithm().getAlgorithm();
            // Only id-ecPublicKey is accepted here, so a key whose algorithm OID is sm2p256v1
            // itself does not reach the branch for it in populateFromPrivKeyInfo.
            if(oid.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
                populateFromPrivKeyInfo(privKeyInfo);
            }
            else {
                throw new InvalidKeyException("Non-ECC country secret private key, cannot be converted");
            }
        } catch (Exception e) {
            // Every exception, including the InvalidKeyException thrown just above, is rewrapped
            // with this message and keeps its cause.
            throw new InvalidKeyException("Invalid private key format, conversion to pkcs8 private key structure failed", e);
        }
    }

    private void populateFromPrivKeyInfo(PrivateKeyInfo info) throws IOException {

        X962Parameters params;
        // When the algorithm OID is sm2p256v1 itself, the parameters are synthesised as that named
        // curve. Otherwise they are read from the AlgorithmIdentifier parameters as
        // X962Parameters.
        if(info.getPrivateKeyAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2p256v1)){
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,GMObjectIdentifiers.sm2p256v1);
            params = X962Parameters.getInstance(algorithmIdentifier.getParameters());
        }
        else{
            params = X962Parameters.getInstance(info.getPrivateKeyAlgorithm().getParameters());
        }

        // The curve comes from the X.9.62 parameters and is then turned into the JDK spec stored
        // in ecSpec.
        ECCurve curve = EC5Util.getCurve(params);
        this.ecSpec = EC5Util.convertToSpec(params, curve);

        ASN1Encodable privKey = info.parsePrivateKey();
        // Two layouts are accepted: a bare INTEGER taken directly as d, or a SEC1 ECPrivateKey
        // structure, the form getEncoded writes, whose key field gives d.
        if (privKey instanceof ASN1Integer) {
            ASN1Integer derD = ASN1Integer.getInstance(privKey);
            this.d = derD.getValue();
        } else {
            org.bouncycastle.asn1.sec.ECPrivateKey ec = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(privKey);
            this.d = ec.getKey();
        }
    }

    /**
     * Parse the sm2 private key of the PKCS8 structure
     * @param keyBin
     * @return
     * @throws InvalidKeyException
     */
    public static SM2PrivateKey parsePkcs8Key(byte[] keyBin) throws InvalidKeyException {
        // decode sets only d and ecSpec, so the returned key's PKCS8Key fields stay unset.
        SM2PrivateKey sm2PrivateKey = new SM2PrivateKey();
        sm2PrivateKey.decode(keyBin);
        return sm2PrivateKey;
    }

    /**
     * @return ec parameter spec
     */
    public ECParameterSpec getParams() {
        return ecSpec;
    }

    public cn.com.torbenia.security.jce.spec.ECParameterSpec getParameters() {
        // The JDK spec is converted on each call, and withCompression is passed through.
        return (ecSpec == null) ? null : EC5Util.convertSpec(ecSpec, withCompression);
    }

    /**
     * This is package-private and backs equals and hashCode.
     */
    cn.com.torbenia.security.jce.spec.ECParameterSpec engineGetSpec() {
        if (ecSpec != null) {
            return EC5Util.convertSpec(ecSpec, withCompression);
        }
        return null;
    }

    /**
     * @return private key value 'S'
     */
    public BigInteger getS() {
        return d;
    }

    /**
     * @return private key value 'd'
     */
    public BigInteger getD() {
        return d;
    }

    /**
     * The three bag-attribute methods delegate to attrCarrier.
     */
    public void setBagAttribute(
            ASN1ObjectIdentifier oid,
            ASN1Encodable attribute) {
        attrCarrier.setBagAttribute(oid, attribute);
    }

    public ASN1Encodable getBagAttribute(
            ASN1ObjectIdentifier oid) {
        return attrCarrier.getBagAttribute(oid);
    }

    public Enumeration getBagAttributeKeys() {
        return attrCarrier.getBagAttributeKeys();
    }

    public void setPointFormat(String style) {
        // Any style other than "UNCOMPRESSED" (case-insensitive) turns compression on, and a null
        // style does too.
        withCompression = !("UNCOMPRESSED".equalsIgnoreCase(style));
    }

    public boolean equals(Object o) {
        if (!(o instanceof SM2PrivateKey)) {
            return false;
        }

        SM2PrivateKey other = (SM2PrivateKey)o;

        // Keys from different constructors are equal when d and the converted spec match.
        return this.getD().equals(other.getD())
                && this.engineGetSpec().equals(other.engineGetSpec());
    }

    public int hashCode() {
        // This XOR uses the same two parts as equals, which keeps the two methods consistent.
        return this.getD().hashCode() ^ this.engineGetSpec().hashCode();
    }

    public String toString() {
        // The output is only a fixed label and never includes d.
        StringBuffer buf = new StringBuffer();
        String nl = Strings.lineSeparator();

        buf.append("SM2 Private Key").append(nl);
        return buf.toString();
    }
}
