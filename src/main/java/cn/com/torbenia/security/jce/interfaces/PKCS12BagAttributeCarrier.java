/*
 * Lets a key store attach, read and list the PKCS#12 bag attributes of a key, each keyed by its
 * attribute OID.
 */
package cn.com.torbenia.security.jce.interfaces;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * A key that carries PKCS#12 bag attributes.
 */
public interface PKCS12BagAttributeCarrier
{
    void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute);

    ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid);

    Enumeration getBagAttributeKeys();
}
