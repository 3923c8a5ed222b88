package com.bellarex.psplay.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.tinylog.Logger;

/**
 * Trusts the Windows trust roots on HTTPS for the whole application.
 *
 * <p>The roots of Java's default trust manager and the roots from the Windows
 * store are merged into one PKCS12 file, which is then set as the JDK's HTTPS
 * trust store.
 *
 * <p>A trust store the user configured is respected, in which case HTTPS is
 * kept exactly as configured and no merged store is built or written.
 */
public final class WindowsTrustStore
    {

    /**
     * The property the JDK reads the HTTPS trust store location from.
     */
    private static final String TRUST_STORE = "javax.net.ssl.trustStore";

    /**
     * How long {@link #awaitInstalled()} waits for the install to finish.
     */
    private static final long WAIT_SECONDS = 3;

    /**
     * The installation started at startup. Unset means nothing was started and
     * callers wait for nothing.
     */
    private static volatile CompletableFuture<Void> installing;

    private WindowsTrustStore()
        {
        }

    /**
     * Starts merging the Windows roots on a background daemon thread.
     */
    public static void installInBackground()
        {
        // The future is published before the thread starts, so a later awaitInstalled always sees
        // it.
        CompletableFuture<Void> done = new CompletableFuture<>();
        installing = done;

        Thread thread = new Thread(() ->
            {
            try
                {
                install();
                }
            finally
                {
                // Completed in finally so a waiter never hangs past the install, even when it
                // throws.
                done.complete(null);
                }
            }, "windows-trust-store");
        // Daemon, so a slow Windows store read never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        }

    /**
     * Returns once the background install is done, waiting at most {@code
     * WAIT_SECONDS}.
     */
    public static void awaitInstalled()
        {
        CompletableFuture<Void> done = installing;
        if (done == null)
            {
            return;
            }

        try
            {
            // After the timeout the caller goes on with whatever trust store properties are set by
            // then.
            done.get(WAIT_SECONDS, TimeUnit.SECONDS);
            }
        catch (TimeoutException e)
            {
            Logger.warn("[WindowsTrustStore]: the Windows roots were not ready within {} s", WAIT_SECONDS);
            }
        catch (ExecutionException e)
            {
            Logger.warn(e, "[WindowsTrustStore]: merging the roots failed");
            }
        catch (InterruptedException e)
            {
            // Restores the interrupt flag that get cleared, so the caller still sees it.
            Thread.currentThread().interrupt();
            }
        }

    /**
     * Keeps the trust store the user configured and otherwise merges Java's own
     * roots with the Windows roots, writes the result to a PKCS12 file and
     * points the HTTPS trust store properties at it. Any failure leaves Java's
     * own roots in use.
     */
    public static void install()
        {
        String named = System.getProperty(TRUST_STORE);
        // Any value, even one naming a missing file, counts as a user choice and skips the merge.
        if (named != null)
            {
            Logger.info("[WindowsTrustStore]: HTTPS keeps the trust store {} it was given", named);
            return;
            }

        long start = System.nanoTime();

        try
            {
            Set<X509Certificate> javaRootSet = javaRoots();

            KeyStore windows = KeyStore.getInstance("Windows-ROOT");
            // The Windows store takes no stream or password; loading with nulls reads the system
            // roots.
            windows.load(null, null);

            KeyStore merged = merge(javaRootSet, windows);
            Path file = write(merged, AppPathUtil.getLocalAppDataDir().resolve(FILE_NAME));

            // The property is set only after the file is fully written, so the JDK never reads a
            // partial store.
            System.setProperty(TRUST_STORE, file.toString());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            // The Windows-only count relies on every Java root surviving the merge, since
            // duplicates collapse into the set.
            Logger.info("[WindowsTrustStore]: HTTPS trusts {} roots, {} of them only from Windows, ready in {} ms", merged.size(), merged.size() - javaRootSet.size(), (System.nanoTime() - start) / 1_000_000);
            }
        catch (Throwable e)
            {
            Logger.warn(e, "[WindowsTrustStore]: HTTPS trusts Java's own roots only");
            }
        }

    /**
     * The roots Java trusts out of the box.
     */
    static Set<X509Certificate> javaRoots() throws GeneralSecurityException
        {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the JDK's default cacerts roots.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers())
            {
            if (manager instanceof X509TrustManager x509)
                {
                // Only the first X.509 manager is used; a LinkedHashSet keeps its order and drops
                // repeats.
                return new LinkedHashSet<>(List.of(x509.getAcceptedIssuers()));
                }
            }
        // Without an X.509 manager there are no roots to merge, so install falls back.
        throw new KeyStoreException("Java has no X.509 trust manager");
        }

    /**
     * The store the JDK trusts: Java's own roots and the Windows roots,
     * duplicates collapsed and sorted by their encoding. Aliases depend on
     * nothing but the sorted certificates, so the serialized store repeats
     * between starts, which the file write below relies on.
     */
    static KeyStore merge(Collection<X509Certificate> javaRoots, KeyStore other) throws GeneralSecurityException, IOException
        {
        // Set equality on certificates collapses a root present in both Java and Windows.
        Set<X509Certificate> unique = new LinkedHashSet<>(javaRoots);
        for (String alias : Collections.list(other.aliases()))
            {
            // Entries that are not X.509 are skipped.
            if (other.getCertificate(alias) instanceof X509Certificate certificate)
                {
                unique.add(certificate);
                }
            }

        List<X509Certificate> roots = new ArrayList<>(unique);
        // Sorting by DER bytes makes the order, and so the aliases, the same on every start.
        roots.sort(Comparator.comparing(WindowsTrustStore::encoded, Arrays::compare));

        KeyStore merged = KeyStore.getInstance("PKCS12");
        merged.load(null, null);
        int index = 0;
        for (X509Certificate root : roots)
            {
            // Aliases follow the sorted order, e.g. the third smallest encoding is root-2.
            merged.setCertificateEntry("root-" + index++, root);
            }
        return merged;
        }

    /**
     * Writes the store only if it differs from what is there, going through a
     * temporary file and an atomic move so the file is never torn.
     */
    static Path write(KeyStore store, Path file) throws GeneralSecurityException, IOException
        {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null password writes the store without integrity protection, so the bytes can repeat.
        store.store(bytes, null);
        byte[] content = bytes.toByteArray();

        // An unchanged file is left alone, which avoids rewriting it on every start.
        if (Files.isRegularFile(file) && Arrays.equals(Files.readAllBytes(file), content))
            {
            return file;
            }

        Files.createDirectories(file.getParent());
        // The temporary file sits in the target directory so the move stays on one file system and
        // can be atomic.
        Path part = Files.createTempFile(file.getParent(), FILE_NAME, ".part");
        try
            {
            Files.write(part, content);
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        finally
            {
            // After a successful move this finds nothing; after a failure it removes the leftover
            // part file.
            Files.deleteIfExists(part);
            }
        return file;
        }

    private static byte[] encoded(X509Certificate certificate)
        {
        try
            {
            return certificate.getEncoded();
            }
        catch (Throwable e)
            {
            // Wrapped unchecked so it can be thrown from inside the comparator.
            throw new IllegalStateException(e);
            }
        }

    static final String FILE_NAME = "trusted-roots.p12";

    }
