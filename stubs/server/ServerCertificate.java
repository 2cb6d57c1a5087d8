/*
 * Replacement for the app's REST API server, for tests and the start example: the TLS identity of
 * that server. It makes an RSA key pair and one self-signed X.509 certificate (SHA256withRSA, valid
 * for "localhost" and 127.0.0.1) when the server starts, with a small DER encoder, and lets the run
 * that talks to the server trust that one certificate.
 */
package server;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class ServerCertificate {
    private static final char[] STORE_PASSWORD = "server".toCharArray();

    private final KeyPair keyPair;
    private final X509Certificate certificate;

    private ServerCertificate(KeyPair keyPair, X509Certificate certificate) {
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    /** A new 2048-bit RSA key and a certificate for localhost / 127.0.0.1, valid for 30 days. */
    public static ServerCertificate generate() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();

        byte[] algorithm = seq(oid(1, 2, 840, 113549, 1, 1, 11), new byte[]{0x05, 0x00});
        byte[] name = seq(set(seq(oid(2, 5, 4, 3), tlv(0x0c, "localhost".getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        byte[] validity = seq(utcTime(new Date(now - 3600_000L)), utcTime(new Date(now + 30L * 86400_000L)));
        byte[] altNames = seq(tlv(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)),
                tlv(0x87, InetAddress.getLoopbackAddress().getAddress()));
        byte[] extensions = tlv(0xa3, seq(seq(oid(2, 5, 29, 17), tlv(0x04, altNames))));
        byte[] serial = tlv(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        byte[] tbs = seq(tlv(0xa0, tlv(0x02, new byte[]{2})), serial, algorithm, name, validity, name,
                pair.getPublic().getEncoded(), extensions);

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = seq(tbs, algorithm, tlv(0x03, bits));

        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        cert.verify(pair.getPublic());
        return new ServerCertificate(pair, cert);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The server side: a TLS context that presents this key and certificate. */
    public SSLContext serverContext() throws GeneralSecurityException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("server", keyPair.getPrivate(), STORE_PASSWORD, new X509Certificate[]{certificate});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * The client side: a socket factory that trusts this certificate, and everything the JVM's
     * default trust store trusts.
     */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager fallback = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                fallback = (X509TrustManager) manager;
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new OwnCertificateTrustManager(certificate, fallback)}, null);
        return context.getSocketFactory();
    }

    /**
     * Makes every HttpsURLConnection of this JVM trust this certificate (besides the default trust
     * store), and accept it for the loopback host names whatever name the URL uses. OkHttp clients
     * without a socket factory of their own (the image loader's, DiskCache) trust it too: they take
     * the one OkHttpClient keeps in a private static field, not HttpsURLConnection's.
     */
    public void installAsDefault() throws GeneralSecurityException {
        SSLSocketFactory trusting = trustingSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        try {
            Field okHttpDefault = OkHttpClient.class.getDeclaredField("defaultSslSocketFactory");
            okHttpDefault.setAccessible(true);
            okHttpDefault.set(null, trusting);
        } catch (ReflectiveOperationException e) {
            throw new GeneralSecurityException(e);
        }
        final HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                try {
                    if (session.getPeerCertificates().length > 0
                            && certificate.equals(session.getPeerCertificates()[0])) {
                        return true;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
                return previous != null && previous.verify(hostname, session);
            }
        });
    }

    private static final class OwnCertificateTrustManager implements X509TrustManager {
        private final X509Certificate own;
        private final X509TrustManager fallback;

        OwnCertificateTrustManager(X509Certificate own, X509TrustManager fallback) {
            this.own = own;
            this.fallback = fallback;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (fallback == null) {
                throw new CertificateException("no client certificates are trusted");
            }
            fallback.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain != null && chain.length > 0 && Arrays.equals(chain[0].getEncoded(), own.getEncoded())) {
                own.checkValidity();
                return;
            }
            if (fallback == null) {
                throw new CertificateException("certificate is not the local API server's");
            }
            fallback.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] others = fallback != null ? fallback.getAcceptedIssuers() : new X509Certificate[0];
            X509Certificate[] all = Arrays.copyOf(others, others.length + 1);
            all[others.length] = own;
            return all;
        }
    }

    // --- DER encoding (only what one certificate needs) ---

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write((length >> (8 * i)) & 0xff);
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts) {
        return tlv(0x31, concat(parts));
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int value = arcs[i];
            int groups = 1;
            while ((value >> (7 * groups)) != 0) {
                groups++;
            }
            for (int g = groups - 1; g >= 0; g--) {
                int b = (value >> (7 * g)) & 0x7f;
                out.write(g > 0 ? (b | 0x80) : b);
            }
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] utcTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }
}
