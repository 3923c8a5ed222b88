package com.bellarex.psplay.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.tinylog.Logger;

// Extends Java's trust store by the root certificates the Mac keychains trust, so that Java's
// HTTPS trusts what the system trusts
public final class MacTrustStore {

    private static final String TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";

    // How long HTTPS waits for the keychain roots to arrive before going on with Java's own ones
    // alone
    private static final long WAIT_SECONDS = 3;

    // How long the helper process reading the keychains may take. After this it is killed, the
    // application then going on with Java's own roots alone
    private static final long READER_TIMEOUT_SECONDS = 5;

    // Upper bound of what the helper process may print
    private static final int MAX_OUTPUT_BYTES = 8 * 1024 * 1024;

    // How many of the keychain roots the log names by subject
    private static final int MAX_LOGGED_SUBJECTS = 20;

    // Set while 'install' is running in the background, completed when it has finished, no matter
    // what it did
    private static volatile CompletableFuture<Void> installing;

    // Set as soon as HTTPS no longer waits for the install, so that the trust store is no longer
    // changed afterwards (see 'apply')
    private static boolean abandoned;

    private MacTrustStore() {
    }

    /**
     * Starts 'install' on a daemon thread so that startup never waits for the keychains and the
     * thread never keeps the JVM alive. 'installing' is set before the thread starts, so
     * 'awaitInstalled' sees it from then on
     */
    public static void installInBackground() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        installing = done;
        try {
            Thread thread = new Thread(() -> {
                try {
                    install();
                } finally {
                    done.complete(null);
                }
            }, "mac-trust-store");
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable t) {
            // When the thread cannot even be started, the future is completed here anyway, so that
            // 'awaitInstalled' returns at once instead of waiting out its timeout
            done.complete(null);
            Logger.warn(t, "[MacTrustStore]: HTTPS trusts Java's own roots only");
        }
    }

    // Waits for 'installInBackground' to have finished, but only a few seconds and only the first
    // time it is called
    public static void awaitInstalled() {
        CompletableFuture<Void> done = installing;
        if (done == null) {
            return;
        }
        // Once a wait has been given up, later calls skip even the few seconds of waiting
        synchronized (MacTrustStore.class) {
            if (abandoned) {
                return;
            }
        }
        try {
            // Waits at most WAIT_SECONDS, 3 s, while the helper itself may run up to
            // READER_TIMEOUT_SECONDS, 5 s, so a slow helper can finish after HTTPS no longer waits
            // and 'apply' then refuses it
            done.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Logger.warn("[MacTrustStore]: the keychain roots were not ready within {} s", WAIT_SECONDS);
        } catch (ExecutionException e) {
            Logger.warn(e, "[MacTrustStore]: reading the keychain roots failed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Whatever came of the wait, later calls return at once and an install still running
            // no longer changes the trust store
            synchronized (MacTrustStore.class) {
                abandoned = true;
            }
        }
    }

    static void install() {
        // A trust store set from outside, as by -Djavax.net.ssl.trustStore, is left as it is and
        // the keychains are not read at all
        String named = System.getProperty(TRUST_STORE);
        if (named != null) {
            Logger.info("[MacTrustStore]: HTTPS keeps the trust store {} it was given", named);
            return;
        }

        long start = System.nanoTime();
        try {
            List<X509Certificate> keychain = readKeychainRoots();
            Set<X509Certificate> javaRoots = WindowsTrustStore.javaRoots();
            // Only roots that Java lacks count; when there are none, no file is written and the
            // trust properties stay unset
            List<X509Certificate> added = notIn(keychain, javaRoots);

            // A trust store left over from an earlier start is deleted when the keychains add
            // nothing to Java's own roots
            Path file = AppPathUtil.getLocalAppDataDir().resolve("trusted-roots.p12");
            if (added.isEmpty()) {
                deleteLeftOver(file);
                Logger.info("[MacTrustStore]: the keychains trust {} certificates for TLS and none beyond Java's own roots, ready in {} ms",
                        keychain.size(), millisSince(start));
                return;
            }

            // The file holds Java's roots as well as the added ones, since pointing Java at it
            // replaces Java's own store instead of adding to it
            KeyStore merged = WindowsTrustStore.merge(javaRoots, storeOf(added));
            WindowsTrustStore.write(merged, file);
            // The file is checked before Java is pointed at it, so that an unreadable or partly
            // written store throws here, is caught below and leaves Java's own roots in use
            verify(file, merged);

            if (!apply(file)) {
                Logger.warn("[MacTrustStore]: the keychain roots were ready after HTTPS no longer waited for them, so they are not used");
                return;
            }

            // Names the roots trusted only because of the keychains
            Logger.info("[MacTrustStore]: HTTPS trusts {} roots, {} of them only from the keychains ({}), ready in {} ms",
                    merged.size(), added.size(), subjects(added), millisSince(start));
        } catch (Throwable t) {
            Logger.warn(t, "[MacTrustStore]: HTTPS trusts Java's own roots only");
        }
    }

    // Reads the output of 'MacKeychainRoots': PEM certificates followed by a line announcing how
    // many there were, or a line telling that reading the keychains failed
    static List<X509Certificate> parse(String output) throws GeneralSecurityException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = new ArrayList<>();
        StringBuilder base64 = null;
        Integer announced = null;
        // The limit -1 keeps trailing empty strings; empty lines are skipped anyway, and a "\r"
        // left by CRLF output goes with strip
        for (String rawLine : output.split("\n", -1)) {
            String line = rawLine.strip();
            if (line.isEmpty()) {
                continue;
            }
            // After the DONE line only empty lines may follow; anything else means the output is
            // not what the helper should print
            if (announced != null) {
                throw new CertificateException("The keychain reader printed more after it was done");
            }
            if ("-----BEGIN CERTIFICATE-----".equals(line)) {
                if (base64 != null) {
                    throw new CertificateException("A certificate of the keychain reader has no end");
                }
                base64 = new StringBuilder();
            } else if ("-----END CERTIFICATE-----".equals(line)) {
                if (base64 == null) {
                    throw new CertificateException("A certificate of the keychain reader has no beginning");
                }
                certificates.add(decode(factory, base64.toString()));
                base64 = null;
            } else if (base64 != null) {
                base64.append(line);
            } else if (line.startsWith("PXPLAY-KEYCHAIN-ROOTS-DONE ")) {
                announced = count(line.substring("PXPLAY-KEYCHAIN-ROOTS-DONE".length() + 1));
            } else if (line.startsWith("PXPLAY-KEYCHAIN-ROOTS-FAILED")) {
                throw new KeyStoreException("The keychain reader failed: "
                        + line.substring("PXPLAY-KEYCHAIN-ROOTS-FAILED".length()).strip());
            } else {
                throw new CertificateException("The keychain reader printed something unexpected");
            }
        }
        // The output counts only when it ends outside a certificate and the announced count
        // matches, so output cut short, as by a killed helper, is refused. Example: 3 certificates
        // and "DONE 3" pass, 2 certificates and "DONE 3" throw
        if (base64 != null || announced == null || announced != certificates.size()) {
            throw new CertificateException("The keychain reader did not finish, "
                    + certificates.size() + " certificates for " + announced + " announced");
        }
        return certificates;
    }

    // The keychain roots not among Java's own ones, so that the trust store holds only what
    // adds something
    static List<X509Certificate> notIn(Collection<X509Certificate> certificates, Set<X509Certificate> trusted) {
        // LinkedHashSet drops duplicates the keychains list more than once and keeps their order
        // for the aliases and the log
        Set<X509Certificate> unique = new LinkedHashSet<>(certificates);
        unique.removeAll(trusted);
        return new ArrayList<>(unique);
    }

    // Reads the written trust store back and checks that Java accepts all of it
    static void verify(Path file, KeyStore expected) throws GeneralSecurityException, IOException {
        KeyStore loaded = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) {
            loaded.load(input, null);
        }
        // Compares as sets, so aliases and order do not matter, only which certificates the file
        // holds
        if (!certificatesOf(loaded).equals(certificatesOf(expected))) {
            throw new KeyStoreException("The trust store " + file + " does not hold what was written to it");
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(loaded);
        X509TrustManager trustManager = x509TrustManagerOf(factory.getTrustManagers());
        // A trust manager that skips some entries would trust fewer roots than were written; a
        // differing count fails the install
        if (trustManager.getAcceptedIssuers().length != expected.size()) {
            throw new KeyStoreException("HTTPS would trust "
                    + trustManager.getAcceptedIssuers().length + " of the "
                    + expected.size() + " roots in " + file);
        }
        // Building an SSLContext from the trust managers makes sure they can also be used for TLS,
        // not just loaded
        SSLContext.getInstance("TLS").init(null, factory.getTrustManagers(), null);
    }

    // Reads the keychain roots through 'MacKeychainRoots', run as a separate process by the same
    // java binary
    static List<X509Certificate> readKeychainRoots() throws Exception {
        // The helper runs on the very JVM of this application, so it sees the same classes and
        // library versions
        Path javaBinary = Paths.get(System.getProperty("java.home"), "bin", "java");
        if (!Files.isRegularFile(javaBinary)) {
            throw new IOException("There is no java binary at " + javaBinary);
        }

        ProcessBuilder builder = new ProcessBuilder(
                javaBinary.toString(),
                "-Xshare:auto",
                "-XX:TieredStopAtLevel=1",
                "-XX:+UseSerialGC",
                "-Xmx64m",
                "-XX:-UsePerfData",
                // Keeps the helper from writing error reports and core dumps when it crashes
                "-XX:+SuppressFatalErrorMessage",
                "-XX:-CreateCoredumpOnCrash",
                "-Djava.awt.headless=true",
                "-cp", classPathOfReader().toString(),
                MacKeychainRoots.class.getName())
                    // So that anything the helper writes lands in the temp dir instead of
                    // wherever PSPlay happens to be started from
                    .directory(new File(System.getProperty("java.io.tmpdir")))
                    // And a prompt that somehow still waits for input sees end of input instead
                    // of a terminal that happens to be attached
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    // The reason the keychains failed is printed on the output when they do
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
        // Java reads options from these environment variables, so that options meant for this JVM
        // would apply to the helper too
        Map<String, String> environment = builder.environment();
        // Without removing these, options such as a debug agent given to this JVM would start in
        // the helper too
        environment.remove("JAVA_TOOL_OPTIONS");
        environment.remove("JDK_JAVA_OPTIONS");
        environment.remove("_JAVA_OPTIONS");

        Process process = builder.start();
        try {
            // Kills the helper when it does not end in time, so that it can never hang the application
            Thread timeout = new Thread(() -> {
                try {
                    if (!process.waitFor(READER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException e) {
                    process.destroyForcibly();
                }
            }, "mac-trust-store-timeout");
            timeout.setDaemon(true);
            timeout.start();

            byte[] output;
            try (InputStream input = process.getInputStream()) {
                // Reading one byte past the limit tells output of exactly MAX_OUTPUT_BYTES apart
                // from more than that
                output = input.readNBytes(MAX_OUTPUT_BYTES + 1);
            }
            if (output.length > MAX_OUTPUT_BYTES) {
                throw new IOException("The keychain reader printed more than " + MAX_OUTPUT_BYTES + " bytes");
            }

            // By now the output has reached end of stream, so this wait is usually short; the
            // helper may still be killed by the watchdog meanwhile
            if (!process.waitFor(READER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("The keychain reader did not end");
            }
            if (process.exitValue() != 0) {
                // A FAILED line the helper printed before ending with an error gives the reason in
                // the message
                String reason = failureOf(output);
                throw new IOException("The keychain reader ended with " + process.exitValue()
                        + (reason == null ? "" : ", " + reason));
            }
            // PEM and the marker lines are all ASCII
            return parse(new String(output, StandardCharsets.US_ASCII));
        } finally {
            // Runs after exceptions too, so no helper outlives this call
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private static Path classPathOfReader() throws IOException, URISyntaxException {
        CodeSource codeSource = MacKeychainRoots.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            throw new IOException("There is no telling where the keychain reader was loaded from");
        }
        // The helper's class path is the jar or folder this class was loaded from
        Path path = Paths.get(codeSource.getLocation().toURI());
        if (!Files.exists(path)) {
            throw new IOException("The keychain reader was loaded from " + path + ", which is gone");
        }
        return path;
    }

    // Points Java at the trust store, under the same lock 'awaitInstalled' sets 'abandoned'
    // under, and not at all when it already has been
    private static boolean apply(Path file) {
        // Checking 'abandoned' and setting the properties under one lock means the trust store is
        // switched either before HTTPS stops waiting or never, never halfway
        synchronized (MacTrustStore.class) {
            if (abandoned) {
                return false;
            }
            System.setProperty(TRUST_STORE, file.toString());
            System.setProperty(TRUST_STORE_TYPE, "PKCS12");
            return true;
        }
    }

    private static void deleteLeftOver(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception e) {
            Logger.debug(e, "[MacTrustStore]: could not delete {}", file);
        }
    }

    private static X509Certificate decode(CertificateFactory factory, String base64)
            throws CertificateException {
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new CertificateException("A certificate of the keychain reader is no Base64", e);
        }
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    }

    private static int count(String value) throws CertificateException {
        try {
            int count = Integer.parseInt(value.strip());
            // A negative count is refused like a non-number, so it can never match a certificate
            // count
            if (count < 0) {
                throw new NumberFormatException(value);
            }
            return count;
        } catch (NumberFormatException e) {
            throw new CertificateException("The keychain reader gave no count", e);
        }
    }

    private static String failureOf(byte[] output) {
        String text = new String(output, StandardCharsets.US_ASCII);
        for (String line : text.split("\n")) {
            if (line.startsWith("PXPLAY-KEYCHAIN-ROOTS-FAILED")) {
                return line.substring("PXPLAY-KEYCHAIN-ROOTS-FAILED".length()).strip();
            }
        }
        return null;
    }

    private static KeyStore storeOf(List<X509Certificate> certificates)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        int index = 0;
        for (X509Certificate certificate : certificates) {
            // Aliases are "keychain-0", "keychain-1" and so on, one per certificate in list order
            store.setCertificateEntry("keychain-" + index++, certificate);
        }
        return store;
    }

    private static Set<X509Certificate> certificatesOf(KeyStore store) throws KeyStoreException {
        Set<X509Certificate> certificates = new HashSet<>();
        for (String alias : Collections.list(store.aliases())) {
            if (!store.isCertificateEntry(alias)
                    || !(store.getCertificate(alias) instanceof X509Certificate certificate)) {
                throw new KeyStoreException("The trust store holds something other than a trusted certificate: " + alias);
            }
            certificates.add(certificate);
        }
        return certificates;
    }

    private static X509TrustManager x509TrustManagerOf(TrustManager[] managers)
            throws KeyStoreException {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager x509) {
                return x509;
            }
        }
        throw new KeyStoreException("Java has no X.509 trust manager");
    }

    private static String subjects(List<X509Certificate> certificates) {
        List<String> subjects = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            // At most MAX_LOGGED_SUBJECTS, 20, subjects are named, followed by "..." when there
            // are more
            if (subjects.size() == MAX_LOGGED_SUBJECTS) {
                subjects.add("...");
                break;
            }
            subjects.add(certificate.getSubjectX500Principal().getName());
        }
        return String.join("; ", subjects);
    }

    private static long millisSince(long start) {
        // nanoTime is used since only the elapsed time counts and it does not jump with clock
        // changes
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
