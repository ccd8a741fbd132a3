/*
 * Computes keyed hashes (HMAC) of text and returns them as Base64 or hex. getHmac is fixed to
 * HMAC-SHA256. Each getKmsHmac overload takes a digest name with or without an "Hmac" prefix,
 * strips that prefix, and passes SHA names to the matching KmsHmac overload, which uses the JDK
 * Mac class. SM3 is computed in place with Bouncy Castle's HMac. Unsupported names and JCA
 * failures are logged through Logger and raised as TAException.
 */
package cn.torbenia.kits.encoders;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MACUtils {

    /**
     * calculate hmac with sha256.
     * @param data data
     * @param key  key
     */
    public static String getHmac(String data, String key) throws TAException {
        StringBuilder sb = new StringBuilder();
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the key string are the raw HMAC key.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
            for (byte item : array) {
                // OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the low two:
                // byte 0x0A gives 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
            }
        } catch (NoSuchAlgorithmException e) {
            // Both checked failures are logged and wrapped with the same message, so callers
            // cannot tell them apart.
            Logger.appendError("Calculate hmac error.", e);
            throw new TAException("Calculate hmac error.", e);
        } catch (InvalidKeyException e) {
            Logger.appendError("Calculate hmac error.", e);
            throw new TAException("Calculate hmac error.", e);
        }
        // Turns the hex back into bytes with Forms.hexStringToByte and Base64-encodes them, so
        // callers get Base64, not hex.
        return Base64.toBase64String(Forms.hexStringToByte(sb.toString()));
    }


    /**
     * calculate hmac with given digest algorithm.
     * @param alg    algorithm, such as sha1, sha224, sha256, sha384, sha512...
     * @return hmac value in base64 format.
     */
    public static String getKmsHmac(String data, String key, String alg) throws TAException {
        // Bare digest names pass straight through; matching is case-insensitive here, and KmsHmac
        // upper-cases again before its switch.
        if (alg.equalsIgnoreCase("SHA1") || alg.equalsIgnoreCase("SHA224") || alg.equalsIgnoreCase("SHA256") ||
                alg.equalsIgnoreCase("SHA384") || alg.equalsIgnoreCase("SHA512")) {
            return KmsHmac(data, key, alg);
        } else if (alg.equalsIgnoreCase("HmacSHA1") || alg.equalsIgnoreCase("HmacSHA224") ||
                alg.equalsIgnoreCase("HmacSHA256") || alg.equalsIgnoreCase("HmacSHA384") ||
                alg.equalsIgnoreCase("HmacSHA512") ) {
            String algUp = alg.toUpperCase();
            // Strips the prefix so the name fits KmsHmac's case labels: "hmacSha256" becomes
            // "HMACSHA256", then "SHA256".
            alg = algUp.replace("HMAC", "");
            return KmsHmac(data, key, alg);
        }
        else if(alg.equalsIgnoreCase("SM3") || alg.equalsIgnoreCase("HmacSM3")){
            // SM3 and HmacSM3 skip the JDK Mac and use Bouncy Castle; getMacSize sizes the output
            // buffer to the SM3 digest length.
            HMac hMac = new HMac(new SM3Digest());
            byte[] out = new byte[hMac.getMacSize()];
            // getBytes() here uses the platform default charset, while the SHA path encodes key
            // and data as UTF-8.
            hMac.init(new KeyParameter(key.getBytes()));
            // Each getBytes() call encodes the same string, so the length matches the array being
            // hashed.
            hMac.update(data.getBytes(), 0, data.getBytes().length);
            hMac.doFinal(out,0);
           return Base64.toBase64String(out);
        }
        else {
            // Any name outside the three groups above is logged and rejected.
            Logger.appendError("Unsupported hmac algorithm.");
            throw new TAException("Unsupported hmac algorithm.");
        }
    }

    /**
     * calculate hmac with given digest algorithm, with charsetType.
     * @param alg   algorithm, such as sha1, sha224, sha256, sha384, sha512...
     * @param charsetType   HEX or Base64, anything else gives Base64
     * @return hmac value in Base64/hex format.
     */

    public static String getKmsHmac(String data, String key, String alg,String charsetType) throws TAException {
        // Dispatches exactly like the three-argument overload but carries charsetType into each
        // branch to choose the output format.
        if (alg.equalsIgnoreCase("SHA1") || alg.equalsIgnoreCase("SHA224") || alg.equalsIgnoreCase("SHA256") ||
                alg.equalsIgnoreCase("SHA384") || alg.equalsIgnoreCase("SHA512")) {
            return KmsHmac(data, key, alg, charsetType);
        } else if (alg.equalsIgnoreCase("HmacSHA1") || alg.equalsIgnoreCase("HmacSHA224") ||
                alg.equalsIgnoreCase("HmacSHA256") || alg.equalsIgnoreCase("HmacSHA384") ||
                alg.equalsIgnoreCase("HmacSHA512") ) {
            String algUp = alg.toUpperCase();
            alg = algUp.replace("HMAC", "");
            // Names with the "Hmac" prefix are reduced to bare SHA names, as in the three-argument
            // overload.
            return KmsHmac(data, key, alg,charsetType);
        }
        else if(alg.equalsIgnoreCase("SM3") || alg.equalsIgnoreCase("HmacSM3")){
            HMac hMac = new HMac(new SM3Digest());
            byte[] array = new byte[hMac.getMacSize()];
            hMac.init(new KeyParameter(key.getBytes()));
            hMac.update(data.getBytes(), 0, data.getBytes().length);
            hMac.doFinal(array,0);
            // The initial empty string is always replaced by one of the branches below.
            String res = "";
            // charsetType is upper-cased before comparing, so "hex" or "Hex" selects hex; any
            // other value falls back to Base64, and a null charsetType throws
            // NullPointerException.
            if("BASE64".equals(charsetType.toUpperCase())){
                res = Base64.toBase64String(array);
            }else if("HEX".equals(charsetType.toUpperCase())){
                res = Forms.byteToHexString(array);
            }else {
                res = Base64.toBase64String(array);
            }
            return res;
        }
        else {
            Logger.appendError("Unsupported hmac algorithm.");
            throw new TAException("Unsupported hmac algorithm.");
        }
    }

    /**
     * Expects a bare SHA name (no "Hmac" prefix) and maps it to the JDK "HmacSHAxxx" Mac, using
     * the same name for the key spec.
     */
    public static String KmsHmac(String data, String key, String alg,String charsetType) throws TAException {
        StringBuilder sb = new StringBuilder();
        Mac sha_HMAC = null;
        SecretKeySpec secret_key = null;
        String algUp = alg.toUpperCase();
        try {
            switch (algUp) {
                case "SHA1":
                    sha_HMAC = Mac.getInstance("HmacSHA1");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
                    break;
                case "SHA256":
                    sha_HMAC = Mac.getInstance("HmacSHA256");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                    break;
                case "SHA224":
                    sha_HMAC = Mac.getInstance("HmacSHA224");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA224");
                    break;
                case "SHA384":
                    sha_HMAC = Mac.getInstance("HmacSHA384");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA384");
                    break;
                case "SHA512":
                    sha_HMAC = Mac.getInstance("HmacSHA512");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512");
                    break;
                default:
                    // This TAException is thrown inside the try but is not caught below, since the
                    // catches only take NoSuchAlgorithmException and InvalidKeyException.
                    Logger.appendError("unsupported hmac algorithm.");
                    throw new TAException("unsupported hmac algorithm.");
            }
            // Mac requires init before doFinal; both sha_HMAC and secret_key are non-null here
            // because every case assigns them or throws.
            sha_HMAC.init(secret_key);
            // The data string is hashed as its UTF-8 bytes, matching how the key was encoded.
            byte[] array = sha_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Same format choice as the SM3 branch: "HEX" in any case gives hex, everything else
            // gives Base64.
            if("BASE64".equals(charsetType.toUpperCase())){
                sb.append(Base64.toBase64String(array));
            }else if("HEX".equals(charsetType.toUpperCase())){
                sb.append(Forms.byteToHexString(array));
            }else {
                sb.append(Base64.toBase64String(array));
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.appendError("Calculate hmac error.", e);
            throw new TAException("Calculate hmac error.", e);
        } catch (InvalidKeyException e) {
            Logger.appendError("Calculate hmac error.", e);
            throw new TAException("Calculate hmac error.", e);
        }
        return sb.toString();
    }

    /**
     * Same algorithm mapping as the four-argument overload, but the result is always Base64.
     */
    public static String KmsHmac(String data, String key, String alg) throws TAException {
        StringBuilder sb = new StringBuilder();
        Mac sha_HMAC = null;
        SecretKeySpec secret_key = null;
        String algUp = alg.toUpperCase();
        try {
            switch (algUp) {
                case "SHA1":
                    sha_HMAC = Mac.getInstance("HmacSHA1");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
                    break;
                case "SHA256":
                    sha_HMAC = Mac.getInstance("HmacSHA256");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                    break;
                case "SHA224":
                    sha_HMAC = Mac.getInstance("HmacSHA224");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA224");
                    break;
                case "SHA384":
                    sha_HMAC = Mac.getInstance("HmacSHA384");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA384");
                    break;
                case "SHA512":
                    sha_HMAC = Mac.getInstance("HmacSHA512");
                    secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512");
                    break;
                default:
                    // Logs and throws a TAException that, as above, passes through the catches
                    // unchanged.
                    Logger.appendError("unsupported mac algorithm.");
                    throw new TAException("unsupported mac algorithm.");
            }
            sha_HMAC.init(secret_key);
            byte[] array = sha_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Base64 of the raw MAC bytes, with no hex round trip as in getHmac.
            sb.append(Base64.toBase64String(array));
        } catch (NoSuchAlgorithmException e) {
            Logger.appendError("Calculate hmac error.", e);
            throw new TAException("Calculate hmac error.", e);
        } catch (InvalidKeyException e) {
            Logger.appendError("Calculate hmac error.", e);
            throw new TAException("Calculate hmac error.", e);
        }
        return sb.toString();
    }
}
