package com.bellarex.psplay.util;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

//prints the roots of the macOS keychain that are trusted for TLS as PEM, followed by a DONE line with the count
//or a FAILED line, a watchdog halts the process when it takes longer than WATCHDOG_MS
public final class MacKeychainRoots {

	/**
	 * Intended to run as its own process; the caller reads stdout up to the DONE or FAILED marker
	 * and checks the exit code.
	 */
	static final String BEGIN = "-----BEGIN CERTIFICATE-----";
	static final String END = "-----END CERTIFICATE-----";
	static final String DONE = "PXPLAY-KEYCHAIN-ROOTS-DONE";
	static final String FAILED = "PXPLAY-KEYCHAIN-ROOTS-FAILED";
	static final int EXIT_FAILED = 1;
	static final int EXIT_TIMED_OUT = 3;
	static final long WATCHDOG_MS = 15_000;
	static final String TRUSTED_KEY_USAGE = "2.16.840.1.113894.746875.1.1";
	static final String ANY_PURPOSE = "2.5.29.37.0";
	static final String APPLE_SSL = "1.2.840.113635.100.1.3";
	static final String TRUST_SETTINGS = "trustSettings";
	private static final List<String> CONSTRAINTS = List.of("kSecTrustSettingsPolicyString", "kSecTrustSettingsApplication", "kSecTrustSettingsKeyUsage");

	private MacKeychainRoots() { }

	public static void main(String[] args) {
		startWatchdog();

		// US-ASCII is enough because only PEM, markers and the flattened failure text are written;
		// autoflush is off so output goes out in one flush.
		PrintStream out = new PrintStream(System.out, false, StandardCharsets.US_ASCII);
		int code = 0;
		try {
			KeyStore keychain = KeyStore.getInstance("KeychainStore");
			keychain.load(null, null);

			StringBuilder pem = new StringBuilder();
			int count = 0;
			for (String alias : Collections.list(keychain.aliases())) {
				if (appendIfTrustedForTls(keychain, alias, pem))
					count++;
			}
			// All PEM is collected first, so a failure while listing aliases prints FAILED without
			// any partial certificates.
			out.print(pem);
			out.print(DONE + " " + count + "\n");
		} catch (Throwable t) { //loading the keychain can throw errors as well
			out.print(FAILED + " " + oneLine(String.valueOf(t)) + "\n");
			code = EXIT_FAILED;
		}

		out.flush();
		// A broken output pipe is only visible through checkError, and turns an otherwise complete
		// run into a failure code.
		if (out.checkError())
			code = EXIT_FAILED;
		// halt instead of exit skips shutdown hooks and ends the process even while the watchdog
		// or keychain threads still run.
		Runtime.getRuntime().halt(code);
	}

	//a root counts as trusted for TLS when its trust settings carry no policy, application or key usage constraint
	//and its trusted key usage contains any purpose or apple SSL
	static boolean isTrustedForTls(String trustedKeyUsage, String trustSettings) {
		if (trustedKeyUsage == null || trustSettings == null)
			return false;

		//constrained roots are skipped
		for (String constraint : CONSTRAINTS) {
			// Plain substring test on the attribute text: any mention of one of these keys counts
			// as a constraint.
			if (trustSettings.contains(constraint))
				return false;
		}

		// The usage is read as a bracketed comma list, e.g. "[2.5.29.37.0, x]" yields
		// "2.5.29.37.0" and "x".
		String usage = trustedKeyUsage.replace("[", "").replace("]", "");
		for (String purpose : usage.split(",")) {
			String oid = purpose.trim();
			if (ANY_PURPOSE.equals(oid) || APPLE_SSL.equals(oid))
				return true;
		}
		return false;
	}

	private static boolean appendIfTrustedForTls(KeyStore keychain, String alias, StringBuilder pem) {
		try {
			if (!keychain.isCertificateEntry(alias))
				return false;

			Object entry = keychain.getEntry(alias, null);
			if (!(entry instanceof KeyStore.TrustedCertificateEntry trustedEntry))
				return false;
			Certificate certificate = trustedEntry.getTrustedCertificate();
			if (!(certificate instanceof X509Certificate anchor))
				return false;

			Set<KeyStore.Entry.Attribute> attributes = trustedEntry.getAttributes();
			if (!isTrustedForTls(attribute(attributes, TRUSTED_KEY_USAGE), attribute(attributes, TRUST_SETTINGS)))
				return false;

			// MIME encoding with 64 columns and bare newline separators gives standard PEM body
			// lines.
			String encoded = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(anchor.getEncoded());
			pem.append(BEGIN).append('\n').append(encoded).append('\n').append(END).append('\n');
			return true;
		} catch (Exception e) {
			return false; //skip entries that can not be read
		}
	}

	private static String attribute(Set<KeyStore.Entry.Attribute> attributes, String name) {
		for (KeyStore.Entry.Attribute attribute : attributes) {
			if (name.equals(attribute.getName()))
				return attribute.getValue();
		}
		return null;
	}

	private static void startWatchdog() {
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(WATCHDOG_MS);
			} catch (InterruptedException e) {
				return;
			}
			// Reached only when main has not halted within WATCHDOG_MS; daemon status keeps the
			// thread from holding the JVM open.
			Runtime.getRuntime().halt(EXIT_TIMED_OUT);
		}, "keychain-roots-watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
	}

	private static String oneLine(String text) {
		String flat = text.replace('\r', ' ').replace('\n', ' ');
		// Keeps the FAILED report to a single line of at most 300 characters so the reader can
		// parse it line by line.
		return flat.length() > 300 ? flat.substring(0, 300) : flat;
	}
}
