// Stand-in for kellinwood's zipsigner library (not served); the signing is handed on to apksig.
package kellinwood.security.zipsigner;

import com.android.apksig.ApkSigner;
import com.android.apksig.KeyConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;

/**
 * Signs a zip (APK) with the v1 (JAR) scheme. Only the "testkey" mode is known: its key and
 * certificate are the testkey.pk8 / testkey.x509.der resources next to this class.
 */
public class ZipSigner
{
	private String mKeymode = "testkey";

	public void setKeymode(String keymode)
	{
		mKeymode = keymode;
	}

	public void signZip(String inputFile, String outputFile) throws Exception
	{
		if (!"testkey".equals(mKeymode))
			throw new IllegalArgumentException("Unknown key mode: " + mKeymode);

		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("testkey.pk8")));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(read("testkey.x509.der")));

		ApkSigner.SignerConfig config = new ApkSigner.SignerConfig.Builder("CERT", new KeyConfig.Jca(key), Collections.singletonList(cert)).build();
		new ApkSigner.Builder(Collections.singletonList(config))
				.setInputApk(new File(inputFile))
				.setOutputApk(new File(outputFile))
				.setV1SigningEnabled(true)
				.setV2SigningEnabled(false)
				.setV3SigningEnabled(false)
				.build()
				.sign();
	}

	private static byte[] read(String name) throws IOException
	{
		InputStream in = ZipSigner.class.getResourceAsStream(name);
		if (in == null) throw new IOException("Missing resource: " + name);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
