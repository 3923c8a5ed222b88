// Stand-in web services (stubs/web-services): replacement written for this build, not the real services.
package com.bellarex.stubs.web;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes, with the JDK's keytool, what a run needs to reach the stand-in under the host names the program uses:
 * the server's key store (one certificate naming every host), a trust store holding only that certificate (for
 * -Djavax.net.ssl.trustStore) and a hosts file mapping every host to 127.0.0.1 (for -Djdk.net.hosts.file).
 * Existing files in the folder are kept, so a program started earlier keeps trusting a restarted stand-in.
 */
public final class TrustMaterial {
    public static final String PASSWORD = "changeit";
    /** Every host the program or the connection library names, served by the stand-in. */
    public static final List<String> HOSTS = List.of(
            "auth.api.sonyentertainmentnetwork.com", "ca.account.sony.com", "asm.np.community.playstation.net",
            "remoteplay.dl.playstation.net", "m.np.playstation.com", "api.ipify.org", "api64.ipify.org",
            "psn-lookup.example", "account-api.example", "app.example", "updates.example");

    private final Path keyStore;
    private final Path trustStore;
    private final Path hostsFile;

    private TrustMaterial(Path dir) {
        keyStore = dir.resolve("server.p12");
        trustStore = dir.resolve("truststore.p12");
        hostsFile = dir.resolve("hosts");
    }

    public static TrustMaterial in(Path dir) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        TrustMaterial material = new TrustMaterial(dir);
        if (!Files.exists(material.keyStore) || !Files.exists(material.trustStore)) {
            Files.deleteIfExists(material.keyStore);
            Files.deleteIfExists(material.trustStore);
            Path cert = dir.resolve("server.cer");
            List<String> san = new ArrayList<>();
            HOSTS.forEach(host -> san.add("dns:" + host));
            san.add("ip:127.0.0.1");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=web services stand-in", "-ext", "SAN=" + String.join(",", san),
                    "-keystore", material.keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "standin", "-keystore", material.keyStore.toString(),
                    "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                    "-keystore", material.trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.delete(cert);
        }
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        HOSTS.forEach(host -> hosts.append("127.0.0.1 ").append(host).append('\n'));
        Files.writeString(material.hostsFile, hosts);
        return material;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    public Path keyStore() {
        return keyStore;
    }

    public Path trustStore() {
        return trustStore;
    }

    public Path hostsFile() {
        return hostsFile;
    }

    /** The JVM options that point a program at the stand-in. */
    public String jvmOptions() {
        return "-Djdk.net.hosts.file=" + hostsFile.toAbsolutePath() + " -Djavax.net.ssl.trustStore="
                + trustStore.toAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD;
    }
}
