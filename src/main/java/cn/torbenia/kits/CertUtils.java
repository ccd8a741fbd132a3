package cn.torbenia.kits;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import cn.com.torbenia.security.jce.TaGmJceProvider;

public class CertUtils {

	/**
	 * Every certificate in the file (PEM or DER), parsed through Ta_GmJce so SM2 certificates
	 * parse; null when the file cannot be read or holds no valid certificate.
	 */
	public static X509Certificate[] getCertChain(String path) {
		try (InputStream in = new FileInputStream(path)) {
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509", new TaGmJceProvider())
					.generateCertificates(in);
			return certs.isEmpty() ? null : certs.toArray(new X509Certificate[0]);
		} catch (Exception e) {
			return null;
		}
	}
}
