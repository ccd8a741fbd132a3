/*
 * Collects all input of one SM2 encryption or decryption and processes it as a single block at
 * doFinal. engineInit chooses the direction, clears the buffer and sets up the block cipher.
 * engineUpdate only appends. engineDoFinal appends the last piece, hands the whole buffer to the
 * cipher and clears the buffer, so init must come before any data.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * SM2 encryption (mode 1, public key) and decryption (mode 2, private key) of the data collected,
 * through SM2BlockCipher and its DER C1x, C1y, C3, C2 layout.
 */
public class SM2CipherCore
{
    private final SM2BlockCipher cipher = new SM2BlockCipher();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException
    {
        buffer.reset();
        if (mode == Cipher.ENCRYPT_MODE) {
            // Without a caller random, a fresh SecureRandom is made.
            cipher.init(true, new ParametersWithRandom(SM2KeyUtil.toPublicParameters(key),
                    random == null ? new SecureRandom() : random));
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(false, SM2KeyUtil.toPrivateParameters(key));
        } else {
            throw new InvalidKeyException("Unsupported SM2 cipher mode " + mode);
        }
    }

    public byte[] engineUpdate(byte[] input, int offset, int len)
    {
        buffer.write(input, offset, len);
        return new byte[0];
    }

    public byte[] engineDoFinal(byte[] input, int offset, int len) throws BadPaddingException
    {
        if (input != null)
            buffer.write(input, offset, len);
        byte[] data = buffer.toByteArray();
        // Cleared before processing, so a failing block leaves no data behind for the next
        // operation.
        buffer.reset();
        try {
            return cipher.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            // The cipher's InvalidCipherTextException becomes the JCE BadPaddingException, with
            // the original kept as its cause.
            throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
        }
    }
}
