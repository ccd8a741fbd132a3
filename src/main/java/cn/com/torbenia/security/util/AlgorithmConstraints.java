package cn.com.torbenia.security.util;

import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

/**
 * The interface to represent the constraints of one or more algorithms.
 */
public interface
AlgorithmConstraints
{

    /**
     * Three overloads take an algorithm name with parameters, a key alone, or both, and each
     * answers with a boolean.
     */
    boolean permits(Set<CryptoPrimitive> primitives, String algorithm, java.security.AlgorithmParameters parameters);

    boolean permits(Set<CryptoPrimitive> primitives, Key key);

    boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, java.security.AlgorithmParameters parameters);
}
