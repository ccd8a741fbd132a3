/*
 * Exposes SM2 through the JCE CipherSpi contract by delegating every call to one SM2CipherCore per
 * instance. The mode must be NONE and the padding NOPADDING, and there is no IV or parameter
 * object. The init forms that take parameters ignore them. Update calls only buffer, so all output
 * appears at doFinal.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The Cipher.SM2 service, on SM2CipherCore.
 */
public class SM2CipherSpi extends CipherSpi
{
    private final SM2CipherCore core = new SM2CipherCore();

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        if (!"NONE".equalsIgnoreCase(mode))
            throw new NoSuchAlgorithmException("SM2 takes no mode: " + mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if (!"NOPADDING".equalsIgnoreCase(padding))
            throw new NoSuchPaddingException("SM2 takes no padding: " + padding);
    }

    protected int engineGetBlockSize()
    {
        // Zero tells the Cipher class that this cipher does not work in blocks.
        return 0;
    }

    /**
     * Always 128 bytes above the input, e.g. a 20-byte plaintext is given 148 bytes.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        // DER of two 33-byte integers, a 32-byte C3 and C2 with their heads
        return inputLen + 128;
    }

    protected byte[] engineGetIV()
    {
        return null;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        core.engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException
    {
        core.engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException
    {
        core.engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        return core.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        core.engineUpdate(input, inputOffset, inputLen);
        // Nothing is written to output before doFinal, so zero bytes are reported.
        return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException
    {
        return core.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, BadPaddingException
    {
        // The operation runs and the core's buffer is cleared before the size check; on
        // ShortBufferException the result is discarded.
        byte[] out = core.engineDoFinal(input, inputOffset, inputLen);
        // Free space is counted from outputOffset to the end of the array.
        if (output.length - outputOffset < out.length)
            throw new ShortBufferException("output buffer too short: " + out.length + " bytes needed");
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }
}
