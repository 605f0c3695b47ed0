/*
 * Stand-in for the practice's web service (test server): makes the self-signed TLS certificate for
 * localhost / 127.0.0.1 (hand-written DER, signed with the JDK's SHA256withRSA; no keytool needed) and lets
 * this JVM's HttpsURLConnection trust it. The JDK's own providers are named, so that a security provider
 * installed first (as Robolectric may do with Conscrypt) does not take part.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubCert {

    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static KeyPair keyPair;
    private static X509Certificate certificate;

    private StubCert() {
    }

    /**
     * The key pair and certificate. They are kept in a PKCS12 file (system property stubserver.keystore, default
     * stubserver-localhost.p12 in java.io.tmpdir), made there on first use, so that a server and an app in two
     * JVMs on this machine share them.
     */
    static synchronized X509Certificate getCertificate() throws Exception {
        if (certificate == null) {
            File file = new File(System.getProperty("stubserver.keystore",
                    new File(System.getProperty("java.io.tmpdir"), "stubserver-localhost.p12").getPath()));
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, PASSWORD);
                }
                certificate = (X509Certificate) store.getCertificate("stubserver");
                keyPair = new KeyPair(certificate.getPublicKey(), (PrivateKey) store.getKey("stubserver", PASSWORD));
                if (certificate.getNotAfter().after(new Date())) {
                    return certificate;
                }
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            certificate = makeCertificate(keyPair);
            store.load(null, null);
            store.setKeyEntry("stubserver", keyPair.getPrivate(), PASSWORD, new X509Certificate[]{certificate});
            File temp = File.createTempFile("stubserver", ".p12", file.getAbsoluteFile().getParentFile());
            try (OutputStream out = new FileOutputStream(temp)) {
                store.store(out, PASSWORD);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        return certificate;
    }

    /** Server side: an SSLContext that presents the certificate. */
    static SSLContext serverContext() throws Exception {
        X509Certificate cert = getCertificate();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        keyStore.load(null, null);
        keyStore.setKeyEntry("stubserver", keyPair.getPrivate(), PASSWORD, new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes this JVM's HttpsURLConnection trust the stand-in's certificate (and only it) and accept the
     * host names localhost and 127.0.0.1. Called by the start command and by tests.
     */
    public static synchronized void trustStubCertificate() {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12", "SUN");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stubserver", getCertificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            final HostnameVerifier fallback = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) ->
                    "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || fallback.verify(host, session));
        } catch (Exception e) {
            throw new IllegalStateException("Could not trust the stub server certificate", e);
        }
    }

    private static X509Certificate makeCertificate(KeyPair pair) throws Exception {
        byte[] sha256WithRsa = oid(1, 2, 840, 113549, 1, 1, 11);
        byte[] algorithm = der(0x30, cat(sha256WithRsa, new byte[]{0x05, 0x00}));
        byte[] name = der(0x30, der(0x31, der(0x30, cat(oid(2, 5, 4, 3), der(0x0c, "localhost".getBytes(StandardCharsets.UTF_8))))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, cat(time(new Date(now - 86400000L)), time(new Date(now + 3650L * 86400000L))));
        byte[] altNames = der(0x30, cat(der(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)), der(0x87, new byte[]{127, 0, 0, 1})));
        byte[] sanExtension = der(0x30, cat(oid(2, 5, 29, 17), der(0x04, altNames)));
        byte[] extensions = der(0xa3, der(0x30, sanExtension));
        byte[] tbs = der(0x30, cat(
                der(0xa0, der(0x02, new byte[]{2})),
                der(0x02, BigInteger.valueOf(now).toByteArray()),
                algorithm, name, validity, name,
                pair.getPublic().getEncoded(),
                extensions));
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = cat(new byte[]{0}, signer.sign());
        byte[] cert = der(0x30, cat(tbs, algorithm, der(0x03, signature)));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(cert));
    }

    private static byte[] time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] oid(int... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(parts[0] * 40 + parts[1]);
        for (int i = 2; i < parts.length; i++) {
            int value = parts[i];
            int shift = 28;
            while (shift > 0 && (value >> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((value >> shift) & 0x7f));
            }
            out.write(value & 0x7f);
        }
        return der(0x06, out.toByteArray());
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 128) {
            out.write(length);
        } else {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int start = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - start));
            out.write(lengthBytes, start, lengthBytes.length - start);
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
