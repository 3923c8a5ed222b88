package com.bellarex.psplay.gamepad;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.haptic.HidHapticCandidate;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.GamepadRefreshRate;
import com.bellarex.psplay.util.GameControllerDbUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.streamutils.hid.DualSense;
import com.studiohartman.jamepad.Configuration;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerManager;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * This class controls gamepad access via Jamepad and provides an interface for data binding the currently detected controller.
 */
public class GamepadManager
{
    /**
     * Created lazily by getInstance, so the constructor's SDL start-up and bounded wait only
     * happen on first use.
     */
    private static GamepadManager instance;

    /**
     * Resolved once per class load; null means this Jamepad build has no serial accessor, and
     * serialOf then always returns null.
     */
    private final static Method gamepadSerialAccessor = findGamepadSerialAccessor();
    /**
     * Latched true after the first native failure so later calls skip the reflective invoke; it is
     * never reset.
     */
    private static volatile boolean gamepadSerialsUnavailable = false;

    /**
     * Resolved once per class load; null means transports cannot be told and isWirelessConnection
     * always returns null.
     */
    private final static Method gamepadConnectionStateAccessor = findGamepadConnectionStateAccessor();
    private static volatile boolean gamepadConnectionStatesUnavailable = false;

    /** Connection states as reported by SDL: wired or wireless. */
    private static final int SDL_CONNECTION_WIRED = 1;
    /**
     * Any value other than these two is treated as unknown, not as wired.
     */
    private static final int SDL_CONNECTION_WIRELESS = 2;

    // Callback listener controller or null
    private GamepadEventListener listener = null;

    // The controller lib used to handle controllers
    private final ControllerManager controllers;

    /**
     * Whether the SDL handheld motion sensors are requested, taken from the preferences at startup.
     */
    private final boolean usingSdlHandheldMotionSensors;

    /**
     * The mount to correct motion data with when the controller behind it is unidentified, or null if no
     * correction applies.
     */
    private final HandheldMotionFrame.Mount unknownHandheldMotionMount;

    /**
     * Set only through setSdlHint in the constructor, before the processing thread initialises
     * SDL.
     */
    private static final String SDL_HINT_SENSOR_FUSION = "SDL_GAMECONTROLLER_SENSOR_FUSION";

    // Input handler
    private Consumer<ControllerIndex> gamepadInputHandler = controller -> {};
    /**
     * Read once per loop iteration on the processing thread; when set, an empty slot is polled at
     * the refresh rate instead of every 250 ms.
     */
    private NoControllerEventHandler noGamepadConnectedInputHandler;
    // Non-null while the controller processing thread should drive every connected controller
    private volatile MultiPadGamepadHandler multiPadInputHandler;
    /**
     * Becomes null after close(), which makes start() a no-op and the manager unable to restart.
     */
    private Thread controllerProcessingThread;

    // When multiple controllers are used, this index will be the preferred one
    private int lastPreferredGamepadIndex = 0;
    /**
     * Starts at construction time, so the first preferred-controller scan happens about 2500 ms
     * after startup.
     */
    private long lastControllerTimeChecked = System.currentTimeMillis();

    // Flag to determine if SDL should run
    private volatile boolean controllerProcessingThreadStart;
    // Set once the processing thread has brought SDL up (successfully or not)
    private final CountDownLatch sdlReadyLatch = new CountDownLatch(1);
    // Thread starts parked so headless runs never pay for SDL; start() releases it
    private final CountDownLatch pollingRequestedLatch = new CountDownLatch(1);
    // Set after the processing thread finished SDL init successfully
    private volatile boolean sdlInitialised;

    /**
     * Bounds the constructor's wait; after it, construction goes on and SDL may still come up
     * later or not at all.
     */
    private static final int SDL_INIT_TIMEOUT_IN_MILLIS = 10000;
    private static final int PROCESSING_THREAD_SHUTDOWN_TIMEOUT_IN_MILLIS = 4000;

    /**
     * Between scans the last preferred index is reused, so a new active controller takes up to 2.5
     * s to be picked.
     */
    private static final int MAX_ELAPSED_CONTROLLER_CHECK_TIME_MS = 2500;
    /**
     * Also the range guard for every slot index and the 4-bit width of the slot masks.
     */
    private static final int MAX_SUPPORTED_CONTROLLERS = 4;

    /**
     * Volatile because the UI side updates it while the processing thread reads it in
     * processSleepTime.
     */
    private volatile int gamepadRefreshRateInMs;

    private static final long CACHE_DURATION_MS = 5000L;

    private GamepadManager()
    {
        RemotePreferenceModel remotePreferenceModel = PreferenceManager.getInstance().getRemotePreferenceModel();

        this.usingSdlHandheldMotionSensors = remotePreferenceModel.useControllerMotionSensors();

        // Decide the mount once, so the sensor fusion setup below and every pad agree on the answer
        this.unknownHandheldMotionMount = HandheldMotionFrame.effectiveUnknownMount(
                PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM),
                usingSdlHandheldMotionSensors,
                HandheldMotionFrame.mountOfThisMachine(),
                remotePreferenceModel.getUnknownHandheldMotionMapping());
        // Null means no correction, so nothing is logged.
        if(unknownHandheldMotionMount != null)
        {
            Logger.info("[Gamepad]: unknown handheld motion mapping in use, mount: {}", unknownHandheldMotionMount);
        }

        // Create a custom configuration for the gamepad subsystem
        Configuration configuration = new Configuration();
        // Slot indices 0 to 3 are the only ones scanned anywhere in this class, so this must match
        // them.
        configuration.maxNumControllers = MAX_SUPPORTED_CONTROLLERS; // Force the max number of supported controllers
        configuration.useSonyControllerFeatures = Configuration.SonyControllerFeature.DUALSENSE_FEATURES_AND_HAPTICS; // Enable DualSense features
        configuration.useControllerMotionSensors = true; // Enable sensor support (DS4/DS5/Switch pro)
        configuration.useHandheldMotionSensors = usingSdlHandheldMotionSensors;

        // Creating the manager does not bring SDL up; initSDLGamepad runs later on the processing
        // thread.
        this.controllers = new ControllerManager(configuration, GameControllerDbUtil.resolveMappingsPath());

        // Hand SDL the sensor fusion state explicitly
        if(HandheldMotionFrame.shouldEnableSensorFusion(
                usingSdlHandheldMotionSensors,
                remotePreferenceModel.isAdvancedHandheldFeaturesEnabled(),
                unknownHandheldMotionMount))
        {
            // Fusion is forced on when handheld sensors, advanced features or the unknown mount
            // call for it.
            controllers.setSdlHint(SDL_HINT_SENSOR_FUSION, "1");
        }
        else if(usingSdlHandheldMotionSensors)
        {
            // Forced off only when handheld sensors are in use but fusion is not wanted; otherwise
            // SDL keeps its default.
            controllers.setSdlHint(SDL_HINT_SENSOR_FUSION, "0");
        }

        // Must be set before the thread starts, since the loop sleeps on it from its first cycle.
        this.gamepadRefreshRateInMs = getGamepadRefreshRate(remotePreferenceModel.getGamepadRefreshRate());

        // Start the thread that updates and processes the controllers
        startControllerProcessingThread();

        // Wait for SDL to come up, bounded so a stalled SDL cannot hold the caller forever
        awaitSdlReady(SDL_INIT_TIMEOUT_IN_MILLIS);
    }

    /**
     * Synchronized so two callers cannot build two managers and two SDL threads.
     */
    public static synchronized GamepadManager getInstance()
    {
        if(instance == null)
        {
            instance = new GamepadManager();
        }

        return instance;
    }

    /**
     * Lets the processing thread start polling and setting up the controllers. Also see {@link #close}
     */
    public synchronized void start()
    {
        // Nothing to start once close() has torn the processing thread down
        if(controllerProcessingThread == null)
        {
            // Without this, a start after close would count down a latch no thread waits on
            // anymore.
            return;
        }

        controllerProcessingThreadStart = true;
        // Setting the flag before releasing the latch ensures the woken thread sees true and
        // enters the loop.
        pollingRequestedLatch.countDown();
    }

    /**
     * Sets the termination flag which will be checked by the controller processing thread.
     */
    public synchronized void close()
    {
        // Cleared first so the loop exits on its next check even if the interrupt is missed.
        controllerProcessingThreadStart = false;
        // In case start was never issued, release the park so the thread can observe the flag and finish
        pollingRequestedLatch.countDown();

        // Read once into a local so the field can be nulled below without racing the join.
        Thread processingThread = this.controllerProcessingThread;
        if(processingThread != null)
        {
            try
            {
                processingThread.interrupt();
            }
            catch(Throwable ignored)
            {
                // Failing to interrupt is not fatal, the join below still bounds the wait
            }

            try
            {
                // Make sure SDL is initialized on the other thread before we wait for it to tear it down
                awaitSdlReady(PROCESSING_THREAD_SHUTDOWN_TIMEOUT_IN_MILLIS);

                // Bounded join; a thread stuck past 4 s is left running as a daemon and does not
                // block shutdown.
                processingThread.join(PROCESSING_THREAD_SHUTDOWN_TIMEOUT_IN_MILLIS);
            }
            catch(InterruptedException ignored)
            {
                // Just end the wait
                Thread.currentThread().interrupt();
            }
            catch(Throwable t)
            {
                Logger.error(t, "Exception while joining controller processing thread");
            }
            // Make this gamepad manager unrecoverable for a new start/ stop gamepad processing sequence
            this.controllerProcessingThread = null;
        }

        // Cleared after the join so a late connect or disconnect event from the last cycles can
        // still be delivered.
        listener = null;
    }

    /**
     * Sets the given handler as the input handler and removes any older one
     * @param gamepadInputHandler the handler to add
     */
    public void setGamepadInputHandler(Consumer<ControllerIndex> gamepadInputHandler)
    {
        this.gamepadInputHandler = gamepadInputHandler;
    }

    public void removeGamepadInputHandler()
    {
        // A no-op handler instead of null, so the loop can call it without a null check.
        this.gamepadInputHandler = controller -> {};
    }

    /**
     * While a handler is set the processing thread polls every connected controller and hands each one over,
     * starting with the preferred controller.
     */
    public void setMultiPadInputHandler(MultiPadGamepadHandler multiPadInputHandler)
    {
        this.multiPadInputHandler = multiPadInputHandler;
    }

    public void removeMultiPadInputHandler()
    {
        // Null makes the loop fall back to single controller mode on its next cycle.
        this.multiPadInputHandler = null;
    }

    public void setNoGamepadConnectedInputHandler(NoControllerEventHandler noGamepadConnectedInputHandler)
    {
        this.noGamepadConnectedInputHandler = noGamepadConnectedInputHandler;
    }

    public void removeNoGamepadConnectedInputHandler()
    {
        this.noGamepadConnectedInputHandler = null;
    }

    /**
     * Add a listener to get gamepad events. See {@link GamepadEventListener}
     * @param listener for receiving controller events.
     */
    public void addGamepadEventListener(GamepadEventListener listener)
    {
        // Set new listener
        this.listener = listener;
    }

    public void removeGamepadEventListener()
    {
        // Reset listener
        this.listener = null;
    }

    /**
     * lastPreferredGamepadIndex is never raised above 3 by this class, so only the lower bound is
     * clamped.
     */
    public ControllerIndex getCurrentControllerIndex()
    {
        // Guard against a negative index
        return this.controllers.getControllerIndex(Math.max(0, this.lastPreferredGamepadIndex));
    }

    /**
     * Resolves the controller sitting in a given SDL controller index, whether or not SDL has it open.
     * Check {@link ControllerIndex#isConnected()} because jamepad returns empty slot handles rather than null.
     * @return the controller handle, or null if the index is out of range
     */
    public ControllerIndex getControllerIndex(int controllerIndex)
    {
        // Same 0 to 3 bounds as the rest of the class; e.g. 4 returns null instead of reaching
        // jamepad.
        if(controllerIndex < 0 || controllerIndex >= MAX_SUPPORTED_CONTROLLERS)
        {
            return null;
        }

        return this.controllers.getControllerIndex(controllerIndex);
    }

    public void updateGamepadRefreshRate(GamepadRefreshRate gamepadRefreshRate)
    {
        // Use internal method
        this.gamepadRefreshRateInMs = getGamepadRefreshRate(gamepadRefreshRate);

        Logger.info("{}: updated gamepad refresh rate, refresh rate: {}", this, this.gamepadRefreshRateInMs);
    }

    public int getGamepadRefreshRateInMs()
    {
        return gamepadRefreshRateInMs;
    }

    /** Whether the SDL handheld motion sensors were requested at startup. */
    public boolean isUsingSdlHandheldMotionSensors()
    {
        return usingSdlHandheldMotionSensors;
    }

    /**
     * True when any connected controller is delivering motion sensor data to SDL.
     */
    public boolean isAnyControllerReportingMotionSensors()
    {
        for(int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++)
        {
            ControllerIndex controllerIndex = controllers.getControllerIndex(i);
            // Slots are scanned in order and the first match returns, so disconnected slots are
            // skipped cheaply.
            if(controllerIndex.isConnected() && controllerIndex.isSupportingSensorData())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The mount to correct motion data with when the controller behind it is unidentified, or null if no
     * correction applies. See {@link #unknownHandheldMotionMount}.
     */
    public HandheldMotionFrame.Mount getUnknownHandheldMotionMount()
    {
        return unknownHandheldMotionMount;
    }

    private long lastCheckTime = 0;
    private int lastSonyControllerIndex;
    private boolean lastCheckResult = false;

    /**
     * Checks whether any controller is a PlayStation controller with touchpad and sensor support.
     * @return true if any connected controller supports these features.
     */
    public boolean isAnyControllerASonyController(){
        long currentTime = System.currentTimeMillis();
        // Throttled to one scan per 5 s; calls in between return the cached answer even if pads
        // changed.
        if (currentTime - this.lastCheckTime > CACHE_DURATION_MS) {
            this.lastCheckTime = currentTime;
            this.lastSonyControllerIndex = checkForSonyController();
            // Index -1 is the not-found value from checkForSonyController.
            this.lastCheckResult = this.lastSonyControllerIndex != -1;
        }
        return this.lastCheckResult;
    }

    public boolean isControllerActiveSonyController(int controllerIndex){
        // Uses the index cached by isAnyControllerASonyController, so it is stale until that
        // method refreshes it; e.g. two Sony pads yield only the lowest slot.
        return this.lastSonyControllerIndex == controllerIndex;
    }

    // Cached bit mask of the slots holding a Sony pad, refreshed every 5 s like isAnyControllerASonyController
    private long lastSonyMaskCheckTime = 0;
    /**
     * Bit i set means slot i holds a Sony pad; e.g. Sony pads in slots 0 and 2 give 0b0101 = 5.
     */
    private int sonyControllerSlotMask = 0;

    /**
     * @param controllerIndex the index to check
     * @return if the controller index is a sony controller supporting touchpads and sensors
     */
    public boolean isSonyController(int controllerIndex) {
        // Out of range slots are never Sony controllers
        if(controllerIndex < 0 || controllerIndex >= MAX_SUPPORTED_CONTROLLERS)
        {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastSonyMaskCheckTime > CACHE_DURATION_MS) {
            this.lastSonyMaskCheckTime = currentTime;
            this.sonyControllerSlotMask = findSonyControllerSlots();
        }

        // Safe shift because controllerIndex is already bounded to 0..3 above.
        return (this.sonyControllerSlotMask & (1 << controllerIndex)) != 0;
    }

    /**
     * Scans every connected controller for the Sony capabilities required for haptics.
     * @return mask of SDL controller indices carrying a Sony pad
     */
    private int findSonyControllerSlots()
    {
        // Unlike checkForSonyController this keeps scanning, so every matching slot gets its bit.
        int slotMask = 0;

        // Same capability check as checkForSonyController
        for(int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++)
        {
            ControllerIndex controllerIndex = this.controllers.getControllerIndex(i);
            if(controllerIndex.isConnected() && controllerIndex.isSupportingSensorData() && controllerIndex.isSupportingTouchpadData())
            {
                slotMask |= 1 << i;
            }
        }

        return slotMask;
    }

    /**
     * Checks whether any connected controller is a Steam device with trackpads.
     * @return true when any connected pad has trackpads according to {@link SteamDeviceIds}
     */
    public boolean isAnyControllerASteamDevice()
    {
        for(int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++)
        {
            ControllerIndex controllerIndex = this.controllers.getControllerIndex(i);
            if(controllerIndex.isConnected())
            {
                try
                {
                    if(SteamDeviceIds.hasTrackpads(controllerIndex.getVendorId(), controllerIndex.getProductId()))
                    {
                        return true;
                    }
                }
                catch(ControllerUnpluggedException ignored)
                {
                    // It fell out between the connected check and the ID read
                }
            }
        }

        return false;
    }

    /**
     * Checks whether any connected controller is a DualSense connected over Bluetooth.
     * See {@link HidHapticCandidate#DUALSENSE_BLUETOOTH_COILS}.
     *
     * @return true if a connected DualSense is talking Bluetooth
     */
    public boolean isAnyControllerAWirelessDualSense()
    {
        for(int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++)
        {
            ControllerIndex controllerIndex = this.controllers.getControllerIndex(i);
            if(controllerIndex.isConnected())
            {
                try
                {
                    // The transport may be null here; HidHapticCandidate then has to decide from
                    // haptics support alone.
                    HidHapticCandidate candidate = HidHapticCandidate.of(
                            controllerIndex.getVendorId(),
                            controllerIndex.getProductId(),
                            isWirelessConnection(controllerIndex),
                            controllerIndex.isSupportingHaptics(),
                            true);
                    // Only the Bluetooth coil candidate counts; a wired DualSense does not.
                    if(HidHapticCandidate.DUALSENSE_BLUETOOTH_COILS.equals(candidate))
                    {
                        return true;
                    }
                }
                catch(ControllerUnpluggedException ignored)
                {
                    // It fell out between the connected check and the ID read
                }
            }
        }

        return false;
    }

    /**
     * The serial of a gamepad, or null when it has none or this build cannot report one. See
     * {@link #gamepadSerialAccessor}.
     */
    public static String serialOf(ControllerIndex controllerIndex)
    {
        // Copied to a local so the null check and the invoke see the same value.
        Method accessor = gamepadSerialAccessor;
        if(accessor == null || gamepadSerialsUnavailable)
        {
            return null;
        }

        try
        {
            // A null from the accessor is passed through, meaning the pad reports no serial.
            return (String) accessor.invoke(controllerIndex);
        }
        catch(InvocationTargetException e)
        {
            // Only a missing native marks serials unavailable for the session
            if(e.getCause() instanceof LinkageError)
            {
                // Other exceptions thrown inside getSerial are treated as a one-off failure for
                // this pad only.
                reportSerialsUnavailable();
            }
            return null;
        }
        catch(Throwable t)
        {
            // Reflection failures such as access or argument errors disable serials for the rest
            // of the session.
            reportSerialsUnavailable();
            return null;
        }
    }

    private static Method findGamepadSerialAccessor()
    {
        try
        {
            return ControllerIndex.class.getMethod("getSerial");
        }
        catch(Throwable t)
        {
            // Deliberately broad: nothing at start-up is allowed to fail over a missing accessor
            Logger.info("[Gamepad]: this Jamepad build cannot report controller serials, so features that match a controller across APIs fall back to their single controller behaviour");
            return null;
        }
    }

    private static void reportSerialsUnavailable()
    {
        // Makes the log line appear at most once, though two racing threads may both log it.
        if(gamepadSerialsUnavailable)
        {
            return;
        }
        gamepadSerialsUnavailable = true;

        Logger.info("[Gamepad]: this Jamepad's natives cannot report controller serials, so features that match a controller across APIs fall back to their single controller behaviour");
    }

    /**
     * Whether a gamepad talks to the host over Bluetooth rather than a cable, or null if that cannot be told.
     * See {@link #gamepadConnectionStateAccessor}. A null answer means unknown, not false.
     */
    public static Boolean isWirelessConnection(ControllerIndex controllerIndex)
    {
        Method accessor = gamepadConnectionStateAccessor;
        if(accessor == null || gamepadConnectionStatesUnavailable)
        {
            return null;
        }

        try
        {
            // Unboxing assumes the accessor returns an int; a failed cast lands in the Throwable
            // branch and disables the feature.
            int state = (Integer) accessor.invoke(controllerIndex);
            if(state == SDL_CONNECTION_WIRELESS)
            {
                return Boolean.TRUE;
            }
            // Any other state is unknown
            return state == SDL_CONNECTION_WIRED ? Boolean.FALSE : null;
        }
        catch(InvocationTargetException e)
        {
            // Only a missing native marks connection states unavailable for the session
            if(e.getCause() instanceof LinkageError)
            {
                reportConnectionStatesUnavailable();
            }
            return null;
        }
        catch(Throwable t)
        {
            reportConnectionStatesUnavailable();
            return null;
        }
    }

    private static Method findGamepadConnectionStateAccessor()
    {
        try
        {
            // Same pattern as the serial accessor: a missing method disables the feature for the
            // class lifetime.
            return ControllerIndex.class.getMethod("getConnectionState");
        }
        catch(Throwable t)
        {
            Logger.info("[Gamepad]: this Jamepad build cannot report which transport a controller arrived over, so the DualSense haptic route falls back to inferring it from haptics support");
            return null;
        }
    }

    private static void reportConnectionStatesUnavailable()
    {
        if(gamepadConnectionStatesUnavailable)
        {
            return;
        }
        // Sticky for the session, like the serial flag.
        gamepadConnectionStatesUnavailable = true;

        Logger.info("[Gamepad]: this Jamepad's natives cannot report which transport a controller arrived over, so the DualSense haptic route falls back to inferring it from haptics support");
    }

    public int countDualSenseControllers()
    {
        int dualSenseCount = 0;

        // Only the first MAX_SUPPORTED_CONTROLLERS indexes are checked
        for (int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++) {
            ControllerIndex controllerIndex = this.controllers.getControllerIndex(i);

            if(controllerIndex.isConnected()) {
                try {
                    // Counts pads in all four slots, so two DualSense pads give 2.
                    if(DualSense.isDualSenseProduct(controllerIndex.getVendorId(), controllerIndex.getProductId())){
                        dualSenseCount++;
                    }
                }
                catch (ControllerUnpluggedException ignored){
                    // Nothing todo here
                }
            }
        }

        return dualSenseCount;
    }

    /**
     * Finds the first connected controller supporting touchpad and motion sensors.
     * @return -1 if no such controller is connected, else the index of the controller handle.
     */
    private int checkForSonyController(){

        int foundIndex = -1;
        boolean hasDualShockOrDualSense = false;

        // Only the first MAX_SUPPORTED_CONTROLLERS indexes are checked
        for (int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++) {
            ControllerIndex controllerIndex = this.controllers.getControllerIndex(i);

            if(controllerIndex.isConnected()){
                // Check for device capabilities required for haptics.
                    if (controllerIndex.isSupportingSensorData() && controllerIndex.isSupportingTouchpadData()) {

                        foundIndex = i;
                        hasDualShockOrDualSense = true;
                        break;
                    }
            }
        }

        // The flag and foundIndex always agree, so this returns the first slot with both sensors
        // and touchpad, or -1.
        return hasDualShockOrDualSense ? foundIndex : -1;
    }

    private static int getGamepadRefreshRate(GamepadRefreshRate gamepadRefreshRate)
    {
        int refreshRateInMs;

        // Maps a rate to a polling interval; e.g. LOW sleeps 16 ms, about 62 polls a second, and
        // any other value gets 6 ms.
        switch(gamepadRefreshRate)
        {
            case LOW:
            {
                refreshRateInMs = 16;
                break;
            }

            case HIGH:
            {
                refreshRateInMs = 3;
                break;
            }

            case ULTRA:
            {
                refreshRateInMs = 1;
                break;
            }

            default:
            {
                refreshRateInMs = 6;
                break;
            }
        }

        return refreshRateInMs;
    }

    private void startControllerProcessingThread()
    {
        // The thread polls the controllers every 6 ms by default and sends the data to a listener
        this.controllerProcessingThread = new Thread(() ->
        {
            // Tracks the edge between connected and not connected so the listener fires once per
            // change, not every tick.
            boolean controllerConnected = false;

            // SDL comes up on this thread so the slow init never runs on the javafx thread
            initSdl();
            // Park until start() so headless sessions never poll
            awaitPollingRequest();

            // After close() lets the park return without start(), the flag is false and the loop
            // is skipped straight to quitSdl.
            while(controllerProcessingThreadStart)
            {
                long cycleStartTime = System.nanoTime();
                try
                {
                    // Force update controllers and request the updates.
                    this.controllers.update();

                    MultiPadGamepadHandler multiPadInputHandler = this.multiPadInputHandler;
                    if(multiPadInputHandler != null)
                    {
                        controllerConnected = pollEveryController(multiPadInputHandler, controllerConnected);
                        // Ensure a rate at which the current gamepad is periodically checked
                        processSleepTime(cycleStartTime);
                        // Multi pad mode skips preferred controller selection and the
                        // no-controller handler entirely.
                        continue;
                    }

                    // Select the current controller
                    ControllerIndex controllerIndex = this.getPreferredController();

                    if(controllerIndex != null && controllerIndex.isConnected())
                    {
                        if(!controllerConnected)
                        {
                            logActiveController(controllerIndex);

                            // Even if the controller is connected, there may be nothing registered as listener
                            GamepadEventListener currentListener = this.listener;
                            if(currentListener != null)
                            {
                                currentListener.onGamepadConnected();
                            }
                        }
                        controllerConnected = true;

                        // Poll the controller and handle the events
                        try
                        {
                            controllerIndex.pollNoUpdate();

                            this.gamepadInputHandler.accept(controllerIndex);
                        }
                        catch(Exception ex)
                        {
                            // Fall back to the first controller after a failing poll or handler
                            Logger.error(ex, "Gamepad input handler threw");
                            // Any exception resets the preference to slot 0 until the next 2.5 s
                            // scan picks again.
                            this.lastPreferredGamepadIndex = 0;
                        }

                        // Ensure a rate at which the current gamepad is periodically checked
                        processSleepTime(cycleStartTime);
                        continue;
                    }

                    if(controllerConnected)
                    {
                        // Previously connected, not connected anymore
                        GamepadEventListener currentListener = this.listener;
                        if(currentListener != null)
                        {
                            currentListener.onGamepadDisconnected();
                        }
                    }
                    controllerConnected = false;

                    NoControllerEventHandler currentNotConnectedInputHandler = this.noGamepadConnectedInputHandler;
                    if(currentNotConnectedInputHandler != null)
                    {
                        currentNotConnectedInputHandler.handle();

                        // Sets the controller id at a default - compensate that the last one might has been disconnected
                        this.lastPreferredGamepadIndex = 0;
                        processSleepTime(cycleStartTime);
                        continue;
                    }

                    // Sleep a bit
                    Thread.sleep(250);
                }
                catch(InterruptedException ignored)
                {
                    Thread.currentThread().interrupt();
                    // An interrupt from close() ends the loop; quitSdl still runs afterwards.
                    break;
                }
                catch(Throwable t)
                {
                    // You better catch them all
                    Logger.error(t, "Controller processing thread loop error");
                    try
                    {
                        // Brief back-off so a repeating error does not spin the CPU.
                        Thread.sleep(50);
                    }
                    catch(InterruptedException ignored)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // Runs on the same thread that initialised SDL, which SDL teardown expects.
            quitSdl();
        });

        try
        {
            // Raised priority keeps polling intervals steady under load; a refusal is ignored.
            this.controllerProcessingThread.setPriority(Thread.NORM_PRIORITY + 3);
        }
        catch(SecurityException e)
        {
            // Keep the default priority
        }

        // Daemon, so a thread that outlives close()'s timeout does not keep the JVM alive.
        this.controllerProcessingThread.setDaemon(true);
        this.controllerProcessingThread.setName("ControllerProcessingThread");
        this.controllerProcessingThread.start();
    }

    private void initSdl()
    {
        try
        {
            this.controllers.initSDLGamepad();
            // Only set on success, so quitSdl skips teardown after a failed init.
            this.sdlInitialised = true;
        }
        catch(Throwable t)
        {
            // A broken SDL must not take the stream down with it
            Logger.error(t, "Could not initialise SDL, gamepads are unavailable for this session");
        }
        finally
        {
            // Release the waiter whether or not it worked
            this.sdlReadyLatch.countDown();
        }
    }

    private void quitSdl()
    {
        if(!this.sdlInitialised)
        {
            return;
        }
        // Cleared first so a second call cannot quit SDL twice.
        this.sdlInitialised = false;

        // Clear a pending interrupt before tearing SDL down
        Thread.interrupted();

        try
        {
            this.controllers.quitSDLGamepad();
        }
        catch(Throwable t)
        {
            Logger.error(t, "Exception while quitting SDL gamepad");
        }
    }

    private void awaitPollingRequest()
    {
        try
        {
            this.pollingRequestedLatch.await();
        }
        catch(InterruptedException ignored)
        {
            // The interrupt flag is kept, so the loop's first sleep throws and the thread exits.
            Thread.currentThread().interrupt();
        }
    }

    private void awaitSdlReady(long timeoutInMillis)
    {
        try
        {
            if(!this.sdlReadyLatch.await(timeoutInMillis, TimeUnit.MILLISECONDS))
            {
                Logger.warn("SDL did not come up within {}ms, carrying on without waiting for it", timeoutInMillis);
            }
        }
        catch(InterruptedException ignored)
        {
            Logger.warn("Interrupted while waiting for SDL to come up");
            // The JavaFX thread's interrupt flag is not restored, so the UI thread is not left
            // interrupted.
            if(!Platform.isFxApplicationThread())
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Polls every connected controller and hands each one to a {@link MultiPadGamepadHandler}, starting with the
     * preferred controller. The listener is only told about the edge between no controller and any controller
     * being connected.
     */
    private boolean pollEveryController(MultiPadGamepadHandler multiPadGamepadHandler, boolean wasAnyControllerConnected)
    {
        // Clamped to 0..3 so the slot order below always starts at a valid slot.
        int preferredControllerIndex = Math.min(Math.max(0, this.lastPreferredGamepadIndex), MAX_SUPPORTED_CONTROLLERS - 1);
        int connectedControllerMask = 0;

        for(int position = 0; position < MAX_SUPPORTED_CONTROLLERS; position++)
        {
            // The preferred controller comes first, the remaining slots follow in their order
            int controllerSlot = position == 0 ? preferredControllerIndex : (position <= preferredControllerIndex ? position - 1 : position);

            ControllerIndex controllerIndex = this.controllers.getControllerIndex(controllerSlot);
            if(!controllerIndex.isConnected())
            {
                continue;
            }
            // Bit per connected slot; e.g. pads in slots 1 and 3 give 0b1010.
            connectedControllerMask |= 1 << controllerSlot;

            try
            {
                controllerIndex.pollNoUpdate();

                multiPadGamepadHandler.onControllerPolled(controllerIndex);
            }
            catch(Exception ex)
            {
                // One failing controller must not keep the others from being polled
                Logger.error(ex, "Gamepad input handler threw");
            }
        }

        // Called once per cycle, even when no pad is connected.
        multiPadGamepadHandler.onTickComplete();

        boolean anyControllerConnected = connectedControllerMask != 0;
        // Only the edge is reported; a second pad joining while one is connected fires nothing.
        if(anyControllerConnected != wasAnyControllerConnected)
        {
            GamepadEventListener currentListener = this.listener;
            if(currentListener != null)
            {
                if(anyControllerConnected)
                {
                    // Trailing zeros give the lowest connected slot; e.g. mask 0b1010 logs slot 1.
                    logActiveController(this.controllers.getControllerIndex(Integer.numberOfTrailingZeros(connectedControllerMask)));
                    currentListener.onGamepadConnected();
                }
                else
                {
                    currentListener.onGamepadDisconnected();
                }
            }
        }

        return anyControllerConnected;
    }

    /**
     * Logs which controller was handed to the input handler, once per connection rather than once per tick.
     */
    private static void logActiveController(ControllerIndex controllerIndex)
    {
        try
        {
            Logger.info("[Gamepad]: active controller \"{}\" vid=0x{} pid=0x{} touchpads={} sensors={} haptics={} guid={}",
                    controllerIndex.getName(),
                    Integer.toHexString(controllerIndex.getVendorId()),
                    Integer.toHexString(controllerIndex.getProductId()),
                    controllerIndex.getNumTouchpads(),
                    controllerIndex.isSupportingSensorData(),
                    controllerIndex.isSupportingHaptics(),
                    controllerIndex.getControllerGuid());
        }
        catch(ControllerUnpluggedException ignored)
        {
            // Unplugged since we asked - harmless, the next tick will notice the disconnect properly
        }
    }

    private void processSleepTime(long cycleStartTime) throws InterruptedException
    {
        long cycleEndTime = System.nanoTime();
        long processingTime = cycleEndTime - cycleStartTime; // Calculate processing time in nanoseconds
        // Converts the interval to ns and subtracts the work done; e.g. 6 ms with 1.5 ms spent
        // sleeps 4.5 ms.
        long sleepTime = (this.gamepadRefreshRateInMs * 1000000L) - processingTime; // Convert remaining sleep to nanoseconds

        if(sleepTime > 0)
        {
            long sleepMillis = sleepTime / 1000000;
            // Remainder below 1 ms, always within the 0..999999 range Thread.sleep accepts.
            int sleepNanos = (int) (sleepTime % 1000000);
            Thread.sleep(sleepMillis, sleepNanos);
        }
        else
        {
            // If processing already took longer than the refresh interval, sleep for a minimal amount
            Thread.sleep(1);
        }
    }

    private ControllerIndex getPreferredController()
    {
        long currentTime = System.currentTimeMillis();
        long elapsedTimeMs = currentTime - this.lastControllerTimeChecked;

        // Only look for a new preferred controller every 2500 ms to save CPU time
        if(elapsedTimeMs < MAX_ELAPSED_CONTROLLER_CHECK_TIME_MS)
        {
            // Between scans the stored index is returned unchecked; the caller tests isConnected.
            return this.controllers.getControllerIndex(this.lastPreferredGamepadIndex);
        }

        this.lastControllerTimeChecked = currentTime;

        // Find the preferred controller index
        ControllerIndex preferredControllerIndex = null;

        // Only the first MAX_SUPPORTED_CONTROLLERS indexes are checked
        for(int i = 0; i < MAX_SUPPORTED_CONTROLLERS; i++)
        {
            ControllerIndex controllerIndex = this.controllers.getControllerIndex(i);

            if(controllerIndex.isConnected()) {
                try
                {
                    // Poll for state changes
                    controllerIndex.pollNoUpdate();

                    // Find what input device has a button pressed - this will be our active controller
                    long buttonState = GamepadUtil.getButtonStateFast(controllerIndex);
                    // Any pressed button wins immediately, and lower slots are checked first.
                    if(buttonState != 0)
                    {
                        preferredControllerIndex = controllerIndex;
                        this.lastPreferredGamepadIndex = i;
                        break;
                    }
                    // If no buttons are pressed, check if any analog stick has moved enough
                    else
                    {
                        // Dead zone to ignore stick drift
                        final float deadZone = 0.25f;
                        float leftX = controllerIndex.getAxisStateFast(ControllerAxis.LEFTX);
                        float leftY = controllerIndex.getAxisStateFast(ControllerAxis.LEFTY);
                        float rightX = controllerIndex.getAxisStateFast(ControllerAxis.RIGHTX);
                        float rightY = controllerIndex.getAxisStateFast(ControllerAxis.RIGHTY);

                        // Apply deadzone
                        if(leftX > deadZone || leftX < -deadZone ||
                                leftY > deadZone || leftY < -deadZone ||
                                rightX > deadZone || rightX < -deadZone ||
                                rightY > deadZone || rightY < -deadZone) {
                            preferredControllerIndex = controllerIndex;
                            this.lastPreferredGamepadIndex = i;
                            break;
                        }
                        // If no stick is moving but the last preferred index is still connected, prefer that as a fallback
                        else if(this.lastPreferredGamepadIndex == i) {
                            // No break here, so a later slot with input still takes over from this
                            // fallback.
                            preferredControllerIndex = controllerIndex;
                        }
                    }
                }
                catch(ControllerUnpluggedException ignored)
                {
                    // Controller may be unplugged while this code executes
                }
            }
        }

        // Fallback: If no active controller was found, return the first controller
        return (preferredControllerIndex != null) ? preferredControllerIndex : this.controllers.getControllerIndex(0);
    }
}
