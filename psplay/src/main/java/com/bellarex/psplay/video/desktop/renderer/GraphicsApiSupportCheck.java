package com.bellarex.psplay.video.desktop.renderer;

import com.bellarex.streamutils.StreamUtilsManager;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * The child process that asks the driver whether a graphics API can be used,
 * and tells the answer by its exit code.
 */
public final class GraphicsApiSupportCheck {

    /**
     * Any throwable, including a missing or unknown API name, ends as EXIT_FAILED.
     */
    static final int EXIT_AVAILABLE = 0;
    static final int EXIT_UNSUPPORTED = 2;
    static final int EXIT_FAILED = 3;

    /**
     * Written and flushed right before the driver is asked, so that the
     * output shows whether the process got that far.
     */
    static final String PROBE_STARTED = "probe started";

    // Stops a crashing driver from appearing as a Windows error dialog.
    private static final int SEM_FAILCRITICALERRORS = 0x0001;
    private static final int SEM_NOGPFAULTERRORBOX = 0x0002;

    private GraphicsApiSupportCheck() {
    }

    public static void main(final String[] args) {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            keepErrorReportingOut();
        }
        int exitCode;
        try {
            final GraphicsApi api = GraphicsApi.valueOf(args[0]);
            // Without a library path, the native library is set up from a temporary folder
            // instead.
            if (args.length > 1) {
                // The library PXPlay itself has loaded.
                System.load(args[1]);
            } else {
                StreamUtilsManager.setupWithTemporaryFolder();
            }
            // Flushed before the driver is called, so that a crash in the
            // driver leaves the line behind.
            System.out.println(PROBE_STARTED);
            System.out.flush();
            exitCode = api.isSupportedInThisProcess() ? EXIT_AVAILABLE : EXIT_UNSUPPORTED;
        } catch (final Throwable t) {
            t.printStackTrace();
            exitCode = EXIT_FAILED;
        }
        // System.exit ends the process with this code even if native code left threads running.
        System.exit(exitCode);
    }

    /**
     * {@code SetErrorMode(GetErrorMode() | SEM_FAILCRITICALERRORS | SEM_NOGPFAULTERRORBOX)},
     * so that no error dialog waits for an answer.
     */
    private static void keepErrorReportingOut() {
        try {
            final Linker linker = Linker.nativeLinker();
            final SymbolLookup kernel32 = SymbolLookup.libraryLookup("kernel32", Arena.global());
            final MethodHandle getErrorMode = linker.downcallHandle(
                    kernel32.find("GetErrorMode").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT));
            final MethodHandle setErrorMode = linker.downcallHandle(
                    kernel32.find("SetErrorMode").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            // invokeExact needs the exact (int) cast to match the ()int descriptor.
            final int mode = (int) getErrorMode.invokeExact();
            // The flags are ORed into the current mode, so flags already set stay on.
            setErrorMode.invoke(mode | SEM_FAILCRITICALERRORS | SEM_NOGPFAULTERRORBOX);
        } catch (final Throwable t) {
            // Nothing here is allowed to make the check itself fail.
            t.printStackTrace();
        }
    }
}
