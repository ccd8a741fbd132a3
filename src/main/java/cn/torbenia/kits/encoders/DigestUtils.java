/*
 * Computes a digest of a byte array with an algorithm named in any letter case and returns it as a
 * hex string built by Forms. SHA-1, the SHA-2 family and MD5 go through the JDK MessageDigest, and
 * SM3 goes through Bouncy Castle's SM3Digest. Any other name raises TAException. The main method
 * prints every supported digest of one fixed input.
 */
package cn.torbenia.kits.encoders;

import org.bouncycastle.crypto.digests.SM3Digest;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    public static String basicDigest(byte[] data, String alg) throws TAException {
        StringBuilder sb = new StringBuilder();
        MessageDigest digest= null ;
        // Upper-casing lets "md5" and "MD5" hit the same case label; a null alg throws
        // NullPointerException here.
        String algUp = alg.toUpperCase();
        try {
            switch (algUp){
                case "SHA1" :
                    digest= MessageDigest.getInstance("SHA1");
                    break;
                case "SHA256":
                case "SHA384":
                case "SHA224":
                case "SHA512":
                    // Inserts the hyphen that the JDK standard names use: "SHA256" becomes "SHA" +
                    // "-" + "256" = "SHA-256". substring(3, 6) takes exactly the three digits each
                    // listed name has.
                    String shaAlg = algUp.substring(0, 3) + "-" +algUp.substring(3, 6);
                    digest= MessageDigest.getInstance(shaAlg);
                    break;
                case "MD5":
                    digest= MessageDigest.getInstance("MD5");
                    break;
                // SM3 leaves digest null; the branch below computes it without MessageDigest.
                case "SM3":
                    break;
                default:
                    throw new TAException("unsupported digest algorithm.");
            }
            if (algUp.equals("SM3")){
                SM3Digest sm3Digest = new SM3Digest();
                sm3Digest.update(data, 0, data.length);
                // SM3 yields a 32-byte (256-bit) hash, so this buffer exactly fits what doFinal
                // writes at offset 0.
                byte[] sm3DigestResult = new byte[32];
                sm3Digest.doFinal(sm3DigestResult, 0);
                sb.append(Forms.byteToHexString(sm3DigestResult));
            } else {
                // digest is non-null here because each non-SM3 case either assigned it or threw.
                byte[] array = digest.digest(data);
                sb.append(Forms.byteToHexString(array));
            }
        } catch (NoSuchAlgorithmException e) {
            // Only a missing JDK algorithm lands here; the TAException for an unknown name is
            // thrown past this catch unchanged.
            throw new TAException("calculate digest error.", e);
        }
        return sb.toString();
    }

    /**
     * Passes each name in lower case, exercising the case-insensitive lookup; failures are printed
     * rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            byte[] data = Forms.hexStringToByte("7B7D");
            System.out.println("md5 digest = "+ basicDigest(data, "md5"));
            System.out.println("sha1 digest = "+ basicDigest(data, "sha1"));
            System.out.println("sha224 digest = "+ basicDigest(data, "sha224"));
            System.out.println("sha256 digest = "+ basicDigest(data, "sha256"));
            System.out.println("sha384 digest = "+ basicDigest(data, "sha384"));
            System.out.println("sha512 digest = "+ basicDigest(data, "sha512"));
            System.out.println("sm3 digest = "+ basicDigest(data, "sm3"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
