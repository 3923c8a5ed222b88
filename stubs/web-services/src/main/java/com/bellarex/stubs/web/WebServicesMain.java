// Stand-in web services (stubs/web-services): replacement written for this build, not the real services.
package com.bellarex.stubs.web;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the stand-in web services on 127.0.0.1:443 (the port of the https addresses the program names; binding
 * it needs root or CAP_NET_BIND_SERVICE) and prints the JVM options that point a program at it.
 * Options: --dir FOLDER (key store, trust store and hosts file; default target/web-services),
 * --console TYPE:NICKNAME[:ADDRESS] (repeatable; a stand-in console on the account, PS4 or PS5, reached at ADDRESS,
 * default 127.0.0.1), --title TITLEID=NAME (repeatable; installed on every PS5 stand-in and played, the first the
 * most recently), --version-code TEXT (the version notice, default 1), --firmware-warning ps4|ps5 (repeatable).
 */
public final class WebServicesMain {
    private WebServicesMain() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("target", "web-services");
        List<WebServices.StandInConsole> consoles = new ArrayList<>();
        List<WebServices.Title> titles = new ArrayList<>();
        String versionCode = "1";
        Set<String> firmwareWarnings = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--dir" -> dir = Path.of(value);
                case "--console" -> {
                    String[] parts = value.split(":", 3);
                    consoles.add(new WebServices.StandInConsole(parts[0].toUpperCase(), parts[1],
                            parts.length > 2 ? parts[2] : "127.0.0.1"));
                }
                case "--title" -> {
                    String[] parts = value.split("=", 2);
                    titles.add(new WebServices.Title(parts[0], parts[1]));
                }
                case "--version-code" -> versionCode = value;
                case "--firmware-warning" -> firmwareWarnings.add(value.toLowerCase());
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        TrustMaterial material = TrustMaterial.in(dir);
        WebServices services = new WebServices(consoles, titles, versionCode, firmwareWarnings);
        services.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), material);
        System.out.println("[web-services] HTTPS on 127.0.0.1:443 for " + String.join(", ", TrustMaterial.HOSTS));
        System.out.println("[web-services] start the program with: " + material.jvmOptions());
        Thread.currentThread().join();
    }
}
