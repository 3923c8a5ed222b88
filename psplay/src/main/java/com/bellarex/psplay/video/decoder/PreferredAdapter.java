package com.bellarex.psplay.video.decoder;

import com.bellarex.placebo.PlaceboManager;
import com.bellarex.psplay.Main;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Asks Windows which graphics adapter is preferred, reading it once and
 * caching the answer.
 */
final class PreferredAdapter
    {

    private static final int UNKNOWN = -1;

    /**
     * Written after index, so a reader that sees resolved also sees the index.
     */
    private static volatile boolean resolved;
    private static volatile int index = UNKNOWN;

    private PreferredAdapter()
        {
        }

    /**
     * The adapter index read from Windows, or unknown, on other platforms and
     * when Windows cannot answer.
     */
    static int index()
        {
        if (resolved)
            {
            return index;
            }

        // Double-checked so Windows is asked only once even with concurrent callers.
        synchronized (PreferredAdapter.class)
            {
            if (!resolved)
                {
                index = resolveIndex();
                resolved = true;
                }
            return index;
            }
        }

    private static int resolveIndex()
        {
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM))
            {
            return UNKNOWN;
            }

        try
            {
            int adapterIndex = new PlaceboManager().plPreferredAdapterIndex();
            Logger.info("[GPU]: Windows prefers graphics adapter {}", adapterIndex);
            return adapterIndex;
            }
        catch (Throwable t)
            {
            Logger.info("[GPU]: The preferred graphics adapter could not be read, {}", t.toString());
            return UNKNOWN;
            }
        }
    }
