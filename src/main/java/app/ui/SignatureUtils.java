/*
 * Computes the SHA-1 fingerprint of the app's first signing certificate as colon-separated
 * uppercase hex pairs. The result is kept in a static field, so the lookup repeats only until one
 * call succeeds. On failure the stack trace is printed and the cache is returned as it is, which
 * is null before any success.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Class computing the SHA1 fingerprint of the app's signing certificate
 *
 */
public class SignatureUtils {
	
	private static String cachedSignature = null;
	
	public static String getSignatureHash(Context context) {
		if(TextUtils.isEmpty(cachedSignature)) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				byte[] signatureBytes = pi.signatures[0].toByteArray();
				InputStream input = new ByteArrayInputStream(signatureBytes);
				CertificateFactory certFactory = CertificateFactory.getInstance("X509");
		        X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(input);
		        byte[] sha1 = MessageDigest.getInstance("SHA1").digest(x509.getEncoded());
		        cachedSignature = toHexString(sha1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cachedSignature;
	}
	
	private static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			// The byte is sign-extended, so -1 gives "ffffffff" and trimming to the last two
			// characters gives "ff". A single digit such as 5 is padded to "05".
			int value = bytes[i];
			String hexString = Integer.toHexString(value);
			int hexStringLen = hexString.length();
			if (hexStringLen == 1)
				hexString = "0".concat(hexString); //$NON-NLS-1$
			
			if(hexStringLen > 2)
				hexString = hexString.substring(hexStringLen - 2, hexStringLen);
			
			sb.append(hexString.toUpperCase());
			if (i < len - 1)
				sb.append(':');
		}
		return sb.toString();
	}
}
