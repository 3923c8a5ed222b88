/*
 * Paces decoded video frames onto display refreshes, in min-latency or balanced mode, with
 * optional frame generation. Frames from submitFrame wait in a bounded pacing queue. On each
 * refresh tick, one is chosen and passed to the render thread through a one-slot render queue or a
 * two-slot frame-generation command queue. The tick comes from the native pacer on its own thread,
 * or from the render thread itself when swapchain-clocked. Full queues drop and free their oldest
 * frame, so each AVFrame is freed here or handed on to the renderer. start must run before frames
 * arrive; stop ends both threads, destroys the native pacer and frees whatever is still queued.
 */
package com.bellarex.psplay.video.pacing;

import com.conversantmedia.util.concurrent.DisruptorBlockingQueue;
import com.conversantmedia.util.concurrent.SpinPolicy;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.streamutils.pacer.Pacer;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.tinylog.Logger;

import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;

/**
 * Implements the native pacer's log callback so its messages reach the application log.
 */
public class FramePacingHandler implements Pacer.NativeLogCallback {

	/**
	 * Capacity of the decoder-to-pacer queue; submitFrame drops and frees the oldest frame once it
	 * is full.
	 */
	private static final int PACING_QUEUE_SIZE = 6;
	/**
	 * A single slot means a newer chosen frame replaces one the render thread has not yet taken.
	 */
	private static final int RENDER_QUEUE_SIZE = 1;

	private static final int FRAME_GEN_QUEUE_SIZE = 2;

	/**
	 * Real frames that must be decoded after generation resumes before interpolated frames are
	 * allowed again.
	 */
	private static final int FRAME_GEN_WARMUP_FRAMES = 2;

	/**
	 * Balanced mode keeps at most this many frames queued while waiting, and one fewer right after
	 * a present.
	 */
	private static final int BALANCED_BUFFER_LIMIT = 2;

	/**
	 * Balanced mode presents only once this fraction of a stream interval has passed; at 60 fps
	 * that is 16.67 ms * 0.8 = 13.33 ms.
	 */
	private static final double PRESENT_THRESHOLD = 0.8;

	/**
	 * Caps the per-segment tick counter so a long stall cannot grow it without bound.
	 */
	private static final int FRAME_GEN_MAX_SEGMENT_VSYNC = 1000;

	/**
	 * One synthetic frame per real frame, so the phase walk has two steps (0.5 then 1.0) and the
	 * multiplier is at most 2.
	 */
	private static final int FRAME_GEN_MAX_SYNTHETIC_PER_FRAME = 1;

	/**
	 * Phase spanning covers at most one skipped frame; skipping more presents the real frame
	 * instead.
	 */
	private static final int FRAME_GEN_MAX_PASSED_OVER = 1;

	/**
	 * Used both as the render queue poll timeout and as the retry delay after a failed swapchain
	 * acquire.
	 */
	private static final long SWAPCHAIN_CLOCK_BACKOFF_MS = 8;

	private static final long THREAD_JOIN_TIMEOUT_MS = 2000;

	private final Pacer pacer = new Pacer();
	private final BlockingQueue<AVFrame> pacingQueue =
			new DisruptorBlockingQueue<>(PACING_QUEUE_SIZE, SpinPolicy.BLOCKING);
	private final BlockingQueue<AVFrame> renderQueue =
			new DisruptorBlockingQueue<>(RENDER_QUEUE_SIZE, SpinPolicy.BLOCKING);
	private final BlockingQueue<FrameGenCommand> frameGenQueue =
			new DisruptorBlockingQueue<>(FRAME_GEN_QUEUE_SIZE, SpinPolicy.BLOCKING);

	/**
	 * Written by start and updateDisplayFps and read on the tick thread, hence volatile.
	 */
	private volatile int streamFps = 60;
	private volatile int displayFps = 60;
	private volatile boolean running = false;
	/**
	 * Balanced mode's scheduled present time; zero means no schedule yet, and the next frame
	 * presents at once.
	 */
	private volatile long lastPresentedNs = 0;

	private final boolean frameGenerationRequested;

	/**
	 * Set in start only when generation was requested and the renderer implements
	 * FrameGenerationRenderer.
	 */
	private volatile boolean frameGenerationEnabled = false;

	/**
	 * Whether the current display/stream rate ratio leaves room for a generated frame; recomputed
	 * on display rate changes.
	 */
	private volatile boolean frameGenerationActive = false;

	/**
	 * Set after a decode failure so later display changes cannot turn generation back on.
	 */
	private volatile boolean frameGenerationGivenUp = false;

	/**
	 * Owned by the render thread; counts down once per decoded real frame.
	 */
	private int frameGenWarmupFrames = 0;

	/**
	 * Set when frames went out without generation; the render thread consumes it to arm the
	 * warm-up.
	 */
	private volatile boolean frameGenWasInactive = false;

	/**
	 * Ticks since the last real frame was taken, zero on the tick that took it.
	 */
	private int frameGenSegmentVsync = 0;

	/**
	 * NaN after a take, so the next phase never compares equal and its command is always sent.
	 */
	private float frameGenLastPhase = Float.NaN;

	/**
	 * Submit time of the frame last taken; clockedPhase measures elapsed time from it.
	 */
	private long frameGenNewestArrivalNs = 0;

	/**
	 * Saturates at 2; clockedPhase needs two taken frames before it times anything.
	 */
	private int frameGenTimedArrivals = 0;

	private int frameGenFramesPassedOver = 0;

	/**
	 * Updated only when generation was requested, since only the frame-generation path reads it.
	 */
	private volatile long lastSubmittedNs = 0;

	private final FrameArrivalGuard arrivalGuard = new FrameArrivalGuard();

	/**
	 * Set by updateDisplayFps on another thread; the tick thread then resets the guard and refresh
	 * measurement itself, so only that thread touches them.
	 */
	private volatile boolean arrivalGuardStale = false;

	/**
	 * Smoothed measured refresh interval; zero until a plausible tick gap has been seen.
	 */
	private long measuredRefreshNs = 0;

	private long lastTickNs = 0;

	private Thread vsyncThread;

	private Thread renderThread;

	private FramePacingDiagnostics stampDiagnostics;

	private FramePacingDiagnostics wakeDiagnostics;

	private FramePacingDiagnostics presentDiagnostics;

	private FrameGenerationDiagnostics.Walk walkDiagnostics;

	private FrameGenerationDiagnostics.Render renderDiagnostics;

	private final FramePacingMode mode;

	private final boolean swapchainClocked;

	/**
	 * realFrame is null when the tick took no new frame; a phase below PRESENT_REAL asks for an
	 * interpolated frame at that position between real frames.
	 */
	private record FrameGenCommand(AVFrame realFrame, float phase) {
		private static final float PRESENT_REAL = 1.0f;
	}

	/**
	 * render receives null when no new frame arrived, and its return value tells the loop whether
	 * to call waitToRender before the next frame.
	 */
	public interface FrameRenderer {

		void waitToRender(FramePacingRendererContext rendererContext) throws InterruptedException;

		boolean render(AVFrame avFrame, FramePacingRendererContext rendererContext);

		void cleanUpRenderer(FramePacingRendererContext rendererContext);

		/**
		 * Consulted only by the swapchain-clocked loop, which backs off and retries while this
		 * returns false.
		 */
		default boolean isReadyToPace() {
			return true;
		}
	}

	/**
	 * decodeRealFrame returning false makes the pacer give up generation for the rest of the
	 * session; the other two methods return whether something was presented.
	 */
	public interface FrameGenerationRenderer extends FrameRenderer {

		boolean decodeRealFrame(AVFrame avFrame, FramePacingRendererContext rendererContext);

		boolean presentLatestRealFrame(FramePacingRendererContext rendererContext);

		boolean renderInterpolatedFrame(float phase, FramePacingRendererContext rendererContext);
	}

	public FramePacingHandler(FramePacingMode mode) {
		this(mode, false, false);
	}

	public FramePacingHandler(FramePacingMode mode, boolean frameGeneration) {
		this(mode, frameGeneration, false);
	}

	public FramePacingHandler(FramePacingMode mode, boolean frameGeneration, boolean swapchainClocked) {
		// OFF and null are paced as MIN_LATENCY, so handleVsync sends every other mode to the
		// balanced path.
		this.mode = (mode == null || mode == FramePacingMode.OFF) ? FramePacingMode.MIN_LATENCY : mode;
		this.frameGenerationRequested = frameGeneration;
		this.swapchainClocked = swapchainClocked;
	}

	@Override
	public void onLog(String message) {
		Logger.info("[Frame Pacing]: info {}", message);
	}

	public boolean isFrameGenerationActive() {
		return frameGenerationEnabled && frameGenerationActive;
	}

	/**
	 * Returns the display refreshes per stream frame, capped at 2. For example, 144 Hz at 60 fps
	 * gives min(2, 2) = 2, while 90 Hz at 60 fps returns 1.5 as is. It returns 0 while generation
	 * is inactive.
	 */
	public double getFrameGenerationMultiplier() {
		if (!isFrameGenerationActive()) {
			return 0.0;
		}
		double vsyncsPerFrame = vsyncsPerStreamFrame();
		if (vsyncsPerFrame < 2.0) {
			return vsyncsPerFrame;
		}
		int multiplier = Math.min(1 + FRAME_GEN_MAX_SYNTHETIC_PER_FRAME, (int) vsyncsPerFrame);
		return multiplier > 1 ? multiplier : 0.0;
	}

	/**
	 * Throws if already running, if native pacing fails to start, or if a swapchain-clocked pacer
	 * lacks a frame-generation renderer or a fast enough display. All of these checks happen
	 * before any thread starts.
	 */
	public void start(long displayPtr, long windowPtr, int streamFps, int displayFps, FrameRenderer renderer) {
		if (running) {
			throw new IllegalStateException("FramePacingHandler already running");
		}
		if (swapchainClocked) {
			if (!frameGenerationRequested || !(renderer instanceof FrameGenerationRenderer)) {
				throw new IllegalStateException("A swapchain-clocked pacer exists only to generate frames and needs a FrameGenerationRenderer");
			}
		} else if (!pacer.init(displayPtr, windowPtr, this)) {
			throw new IllegalStateException("Failed to initialize native vsync pacing");
		}

		running = true;
		this.streamFps = streamFps > 0 ? streamFps : 60;
		this.displayFps = displayFps > 0 ? displayFps : this.streamFps;
		// running is cleared again before throwing, so a later start call is not refused.
		if (swapchainClocked && !displayFastEnoughToGenerate()) {
			running = false;
			throw new IllegalStateException(String.format(Locale.ROOT,
					"Frame generation has nowhere to put a frame, a %d Hz display has no refresh to spare for a %d fps stream",
					this.displayFps, this.streamFps));
		}
		lastPresentedNs = 0;
		clearRenderQueue();

		boolean measuring = FramePacingDiagnostics.beginSession();
		stampDiagnostics = FramePacingDiagnostics.createIfEnabled("vsync-stamp", "stamp lead over wake");
		wakeDiagnostics = FramePacingDiagnostics.createIfEnabled("vsync-wake", null);
		presentDiagnostics = FramePacingDiagnostics.createIfEnabled("present", "present call");
		if (measuring) {
			String description = String.format(Locale.ROOT,
					"%s mode, stream %d fps on a %d Hz display, frame generation %s, clocked by the %s",
					mode, this.streamFps, this.displayFps,
					frameGenerationRequested ? "requested" : "off",
					swapchainClocked ? "swapchain" : "platform vsync source");
			FramePacingDiagnostics.writeSessionHeader(description);
			Logger.info("[Pacing Diag] measuring this session ({}) into {}",
					description, FramePacingDiagnostics.fileLocation());
		}

		FrameGenerationRenderer frameGenerationRenderer = (frameGenerationRequested
				&& renderer instanceof FrameGenerationRenderer fgRenderer) ? fgRenderer : null;
		frameGenerationEnabled = frameGenerationRenderer != null;
		frameGenerationGivenUp = false;
		// Enabled but inactive (for example 60 Hz at 60 fps) still routes frames through the
		// command queue as plain real presents.
		frameGenerationActive = frameGenerationEnabled && displayFastEnoughToGenerate();
		frameGenWarmupFrames = 0;
		frameGenWasInactive = false;
		frameGenSegmentVsync = 0;
		frameGenLastPhase = Float.NaN;
		frameGenNewestArrivalNs = 0;
		frameGenTimedArrivals = 0;
		frameGenFramesPassedOver = 0;
		arrivalGuard.reset();
		arrivalGuardStale = false;
		measuredRefreshNs = 0;
		lastTickNs = 0;
		walkDiagnostics = FrameGenerationDiagnostics.createWalkIfEnabled(frameGenerationEnabled);
		renderDiagnostics = FrameGenerationDiagnostics.createRenderIfEnabled(frameGenerationEnabled);
		// Drops commands left over from a previous session so their frames are freed.
		clearFrameGenQueue();
		if (frameGenerationActive) {
			Logger.info("[Frame Pacing]: frame generation on, stream {} fps on a {} Hz display",
					this.streamFps, this.displayFps);
		} else if (frameGenerationEnabled) {
			Logger.info("[Frame Pacing]: frame generation idle, a {} Hz display has no refresh to spare for a {} fps stream, moving the window to one that has will start it",
					this.displayFps, this.streamFps);
		}

		if (!swapchainClocked) {
			vsyncThread = new Thread(() -> {
				try {
					while (running) {
						long vsyncNs = pacer.waitForVsyncAndGetTimestampNs();
						// Rechecked after the wait because stop wakes the native wait, and the
						// tick must not run after shutdown.
						if (!running) {
							break;
						}
						// A zero timestamp from the pacer falls back to the current monotonic
						// time.
						long ts = vsyncNs != 0 ? vsyncNs : System.nanoTime();
						recordVsync(ts);
						handleVsync(ts);
					}
				} catch (Throwable e) {
					if (running) {
						Logger.error(e, "Vsync pacing thread crashed");
					}
				}
			}, "FramePacingVsyncThread");
			vsyncThread.setPriority(Thread.MAX_PRIORITY);
			vsyncThread.setDaemon(true);
			vsyncThread.start();
		}

		// Cleanup runs in finally on this same thread, so renderer resources are released on the
		// thread that used them, even after a crash.
		renderThread = new Thread(() -> {
			FramePacingRendererContext rendererContext = new FramePacingRendererContext();
			try {
				if (frameGenerationRenderer != null) {
					runFrameGenerationLoop(frameGenerationRenderer, rendererContext);
				} else {
					runRenderLoop(renderer, rendererContext);
				}
			} catch (InterruptedException ignored) {
			} catch (Throwable e) {
				if (running) {
					Logger.error(e, "Frame pacing renderer thread crashed");
				}
			} finally {
				renderer.cleanUpRenderer(rendererContext);
			}
		}, "FramePacingRenderThread");
		renderThread.setPriority(Thread.MAX_PRIORITY - 1);
		renderThread.setDaemon(true);
		renderThread.start();
	}

	private void runRenderLoop(FrameRenderer renderer, FramePacingRendererContext rendererContext)
			throws InterruptedException {
		boolean shouldCallWaitForRendering = true;
		while (running) {
			if (shouldCallWaitForRendering) {
				renderer.waitToRender(rendererContext);
			}
			// The timeout lets the loop recheck running; a null frame still goes to render so the
			// renderer can act on an empty tick.
			AVFrame frame = renderQueue.poll(SWAPCHAIN_CLOCK_BACKOFF_MS, TimeUnit.MILLISECONDS);
			if (!running) {
				// This frame will never reach the renderer, so it is freed here.
				if (frame != null) {
					av_frame_free(frame);
				}
				return;
			}
			long presentStartNs = presentStartNs();
			shouldCallWaitForRendering = renderer.render(frame, rendererContext);
			if (frame != null) {
				recordPresent(presentStartNs);
			}
		}
	}

	/**
	 * Each pass optionally waits for the renderer and, when swapchain-clocked, runs the pacing
	 * tick inline, then takes one command. It then decodes any real frame and presents an
	 * interpolated frame or the latest real one.
	 */
	private void runFrameGenerationLoop(FrameGenerationRenderer renderer, FramePacingRendererContext rendererContext)
			throws InterruptedException {
		boolean shouldCallWaitForRendering = true;
		while (running) {
			// With nothing presented last pass there is no swapchain wait to pace on, so sleeping
			// one refresh stands in for it; at 144 Hz that is 1000 / 144 = 6 ms.
			if (swapchainClocked && !shouldCallWaitForRendering) {
				Thread.sleep(refreshIntervalMs());
				tickClock();
			} else if (shouldCallWaitForRendering) {
				// A rise in this count across waitToRender means the acquire failed during the
				// wait.
				int failuresBefore = rendererContext.swapchainAcquireFailures;
				renderer.waitToRender(rendererContext);
				if (swapchainClocked) {
					if (!renderer.isReadyToPace()
							|| rendererContext.swapchainAcquireFailures > failuresBefore) {
						Thread.sleep(SWAPCHAIN_CLOCK_BACKOFF_MS);
						continue;
					}
					tickClock();
				}
			}

			// When swapchain-clocked, the tick just ran on this thread, so a non-blocking poll
			// sees its command.
			FrameGenCommand command = pollFrameGenCommand();
			if (!running) {
				freeCommand(command);
				return;
			}
			if (command == null) {
				// With no command, the previous image is shown again so the swapchain keeps
				// presenting.
				if (swapchainClocked) {
					shouldCallWaitForRendering = renderer.presentLatestRealFrame(rendererContext);
				} else {
					shouldCallWaitForRendering = renderer.render(null, rendererContext);
				}
				continue;
			}

			// While the display is too slow, real frames go straight to render; the flag arms the
			// warm-up for when generation comes back.
			if (!frameGenerationActive) {
				frameGenWasInactive = true;
				boolean carriedFrame = command.realFrame() != null;
				long fallbackStartNs = presentStartNs();
				shouldCallWaitForRendering = renderer.render(command.realFrame(), rendererContext);
				if (carriedFrame) {
					recordPresent(fallbackStartNs);
				}
				continue;
			}

			if (frameGenWasInactive) {
				frameGenWasInactive = false;
				frameGenWarmupFrames = FRAME_GEN_WARMUP_FRAMES;
			}

			FrameGenerationDiagnostics.Render render = renderDiagnostics;
			if (command.realFrame() != null) {
				long decodeStartNs = render != null ? System.nanoTime() : 0;
				if (!renderer.decodeRealFrame(command.realFrame(), rendererContext)) {
					Logger.warn("[Frame Pacing]: frame generation stopped, continuing with real frames only");
					// Giving up is permanent for this session; refreshFrameGenerationActive checks
					// this flag.
					frameGenerationGivenUp = true;
					frameGenerationActive = false;
					shouldCallWaitForRendering = !swapchainClocked
							|| renderer.presentLatestRealFrame(rendererContext);
					continue;
				}
				if (render != null) {
					render.decoded(System.nanoTime() - decodeStartNs);
				}
				if (frameGenWarmupFrames > 0) {
					frameGenWarmupFrames--;
				}
			}

			long presentStartNs = presentStartNs();
			long stepStartNs = render != null ? System.nanoTime() : 0;
			boolean wantsSynthetic = command.phase() < FrameGenCommand.PRESENT_REAL;
			// Short-circuit order matters: during warm-up, or for a phase of 1.0, no interpolation
			// is attempted.
			boolean synthetic = frameGenWarmupFrames <= 0 && wantsSynthetic
					&& renderer.renderInterpolatedFrame(command.phase(), rendererContext);
			boolean presented = synthetic || renderer.presentLatestRealFrame(rendererContext);
			recordPresent(presentStartNs);
			if (render != null) {
				long doneNs = System.nanoTime();
				if (synthetic) {
					render.syntheticPresented(doneNs - stepStartNs);
				} else if (presented) {
					render.realPresented(doneNs - stepStartNs, wantsSynthetic);
				}
				render.endOfIteration(doneNs);
			}
			// In swapchain mode, a pass that presented nothing sleeps instead of waiting on the
			// swapchain next time.
			shouldCallWaitForRendering = !swapchainClocked || presented;
		}
	}

	/**
	 * Uses the current time as the vsync stamp because there is no native vsync timestamp here.
	 */
	private void tickClock() {
		long ts = System.nanoTime();
		recordVsync(ts);
		handleVsync(ts);
	}

	/**
	 * Integer milliseconds, at least 1; for example 60 Hz gives 16 ms.
	 */
	private long refreshIntervalMs() {
		return Math.max(1, 1000 / Math.max(1, displayFps));
	}

	private long streamIntervalNs() {
		return 1_000_000_000L / Math.max(1, streamFps);
	}

	private FrameGenCommand pollFrameGenCommand() throws InterruptedException {
		return swapchainClocked
				? frameGenQueue.poll()
				: frameGenQueue.poll(SWAPCHAIN_CLOCK_BACKOFF_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * running is cleared first so both loops exit, and the vsync thread stops before its pacer is
	 * destroyed. Queues are emptied last so frames left by the threads are freed. Returns false if
	 * the render thread was still alive after the timeout.
	 */
	public boolean stop() {
		running = false;
		stopVSyncThread();
		boolean renderThreadStopped = stopRenderThread();
		disposePacer();
		clearPacingQueue();
		clearRenderQueue();
		clearFrameGenQueue();
		FramePacingDiagnostics.closeFile();
		return renderThreadStopped;
	}

	public void updateDisplayFps(int displayFps) {
		// A non-positive rate falls back to the stream rate, then to 60.
		this.displayFps = displayFps > 0 ? displayFps : (streamFps > 0 ? streamFps : 60);
		lastPresentedNs = 0;
		// Frames picked for the old refresh rate are dropped, and the balanced schedule restarts.
		clearRenderQueue();
		clearFrameGenQueue();
		arrivalGuardStale = true;
		refreshFrameGenerationActive();
	}

	// The display needs at least 1.5 refreshes per stream frame to fit a generated frame in between.
	private boolean displayFastEnoughToGenerate() {
		// For example, 90 Hz for 60 fps gives 180 >= 180 (true), while 100 Hz for 75 fps gives 200
		// >= 225 (false).
		return 2 * displayFps >= 3 * streamFps;
	}

	/**
	 * Snaps to the nearest whole ratio when the display is within 1 Hz of an exact multiple. For
	 * example, 119 Hz at 60 fps gives 1.983, and |119 - 120| = 1, so the result is 2. For 144 Hz
	 * at 60 fps, |144 - 120| = 24, so 2.4 is returned unchanged.
	 */
	private double vsyncsPerStreamFrame() {
		int display = Math.max(1, displayFps);
		int stream = Math.max(1, streamFps);
		double ratio = (double) display / stream;
		double whole = Math.rint(ratio);
		return (whole >= 1 && Math.abs(display - whole * stream) <= 1) ? whole : ratio;
	}

	private void refreshFrameGenerationActive() {
		if (!frameGenerationEnabled || frameGenerationGivenUp) {
			return;
		}
		boolean fastEnough = displayFastEnoughToGenerate();
		if (fastEnough == frameGenerationActive) {
			return;
		}
		frameGenerationActive = fastEnough;
		if (fastEnough) {
			Logger.info("[Frame Pacing]: frame generation on, stream {} fps on a {} Hz display",
					streamFps, displayFps);
		} else {
			frameGenWasInactive = true;
			Logger.info("[Frame Pacing]: frame generation idle, a {} Hz display has no refresh to spare for a {} fps stream",
					displayFps, streamFps);
		}
	}

	/**
	 * Ignored when swapchain-clocked because the native pacer was never initialized.
	 */
	public void updateDisplayId(long displayId) {
		if (swapchainClocked) {
			return;
		}
		pacer.setDisplay(displayId);
	}

	/**
	 * Takes ownership of the frame; after stop it is freed immediately, and when the queue is full
	 * the oldest queued frame is freed to make room.
	 */
	public void submitFrame(AVFrame frame) {
		if (!running) {
			av_frame_free(frame);
			return;
		}
		if (frameGenerationRequested) {
			lastSubmittedNs = System.nanoTime();
		}
		while (!pacingQueue.offer(frame)) {
			AVFrame dropped = pacingQueue.poll();
			if (dropped != null) {
				av_frame_free(dropped);
			}
		}
		if (mode == FramePacingMode.BALANCED) {
			trimBalancedDuringWait();
		}
	}

	private void handleVsync(long vsyncTimestampNs) {
		if (frameGenerationEnabled && frameGenerationActive) {
			handleVsyncFrameGeneration();
		} else if (mode == FramePacingMode.MIN_LATENCY) {
			handleVsyncMinLatency();
		} else {
			handleVsyncBalanced(vsyncTimestampNs);
		}
	}

	/**
	 * Takes the newest queued frame and frees older ones, counting them as passed over. It then
	 * works out an interpolation phase for this tick and enqueues a command, unless nothing
	 * changed since the last tick.
	 */
	private void handleVsyncFrameGeneration() {
		long nowNs = System.nanoTime();
		long refreshNs = tickRefreshNs(nowNs);
		double vsyncsPerFrame = vsyncsPerStreamFrame();
		int wholeVsyncsPerFrame = wholeVsyncs(vsyncsPerFrame);
		// The arrival guard applies only when each stream frame spans a whole count of two or more
		// refreshes.
		long guardNs = wholeVsyncsPerFrame >= 2 ? arrivalGuard.guardNs() : 0;
		// A frame that arrived within the guard window is left queued for the next tick.
		boolean deferNewest = guardNs > 0 && !pacingQueue.isEmpty() && nowNs - lastSubmittedNs < guardNs;
		AVFrame chosen = null;
		int framesPassedOver = 0;
		if (deferNewest) {
			AVFrame avFrame;
			// Polls size - 1 frames so the newest stays queued. For example, with 3 queued it
			// polls two, frees the first and keeps the second; with 1 queued it takes nothing.
			for (int older = pacingQueue.size() - 1;
					older-- > 0 && (avFrame = pacingQueue.poll()) != null; ) {
				if (chosen != null) {
					av_frame_free(chosen);
					framesPassedOver++;
				}
				chosen = avFrame;
			}
		} else {
			AVFrame avFrame;
			while ((avFrame = pacingQueue.poll()) != null) {
				if (chosen != null) {
					av_frame_free(chosen);
					framesPassedOver++;
				}
				chosen = avFrame;
			}
		}
		FrameGenerationDiagnostics.Walk walk = walkDiagnostics;
		if (walk != null && deferNewest) {
			walk.frameDeferred();
		}
		if (chosen != null) {
			if (walk != null) {
				walk.frameTaken(frameGenSegmentVsync + 1, wholeVsyncsPerFrame, framesPassedOver);
			}
			// Only clean takes (no deferral, nothing skipped, queue empty) feed the guard's
			// arrival-timing estimate.
			if (wholeVsyncsPerFrame >= 2 && !deferNewest && framesPassedOver == 0
					&& pacingQueue.isEmpty()) {
				arrivalGuard.onFrameTaken(nowNs - lastSubmittedNs, refreshNs);
			}
			frameGenSegmentVsync = 0;
			frameGenLastPhase = Float.NaN;
			frameGenNewestArrivalNs = lastSubmittedNs;
			frameGenFramesPassedOver = framesPassedOver;
			if (frameGenTimedArrivals < 2) {
				frameGenTimedArrivals++;
			}
		} else if (frameGenSegmentVsync < FRAME_GEN_MAX_SEGMENT_VSYNC) {
			frameGenSegmentVsync++;
		}

		// With two or more refreshes per frame the phase steps by tick count; otherwise it comes
		// from elapsed time since the frame arrived.
		float walked = vsyncsPerFrame >= 2.0
				? steppedPhase(vsyncsPerFrame, frameGenSegmentVsync)
				: clockedPhase();
		float phase = spanningPhase(walked, frameGenFramesPassedOver);
		// Outside swapchain mode, a tick with no new frame and an unchanged phase sends nothing,
		// so the renderer is not asked to repeat the same image.
		if (chosen == null && phase == frameGenLastPhase && !swapchainClocked) {
			if (walk != null) {
				walk.held();
				walk.endOfTick(nowNs, arrivalGuard);
			}
			return;
		}
		frameGenLastPhase = phase;
		enqueueFrameGenCommand(new FrameGenCommand(chosen, phase));
		if (walk != null) {
			walk.endOfTick(nowNs, arrivalGuard);
		}
	}

	/**
	 * Returns the ratio only when it is exactly whole, such as 2.0 giving 2; 2.4 gives 0.
	 */
	private static int wholeVsyncs(double vsyncsPerFrame) {
		double whole = Math.rint(vsyncsPerFrame);
		return (whole >= 1 && vsyncsPerFrame == whole) ? (int) whole : 0;
	}

	/**
	 * Accepts gaps within 50% of nominal, so missed or doubled ticks are ignored. It blends each
	 * new gap in at 1/16: for a measured 16.6 ms and a gap of 17.0 ms, the estimate moves up by
	 * 0.025 ms.
	 */
	private long tickRefreshNs(long nowNs) {
		if (arrivalGuardStale) {
			arrivalGuardStale = false;
			arrivalGuard.reset();
			measuredRefreshNs = 0;
			lastTickNs = 0;
		}
		long nominalNs = 1_000_000_000L / Math.max(1, displayFps);
		if (lastTickNs != 0) {
			long gapNs = nowNs - lastTickNs;
			if (gapNs > nominalNs / 2 && gapNs < nominalNs + nominalNs / 2) {
				measuredRefreshNs = measuredRefreshNs == 0
						? gapNs : measuredRefreshNs + (gapNs - measuredRefreshNs) / 16;
			}
		}
		lastTickNs = nowNs;
		return measuredRefreshNs > 0 ? measuredRefreshNs : nominalNs;
	}

	// Stretches the phase over the skipped frames so the interpolation spans the whole gap.
	private static float spanningPhase(float phase, int framesPassedOver) {
		if (framesPassedOver == 0) {
			return phase;
		}
		if (framesPassedOver > FRAME_GEN_MAX_PASSED_OVER) {
			return FrameGenCommand.PRESENT_REAL;
		}
		return (framesPassedOver + phase) / (framesPassedOver + 1);
	}

	/**
	 * Maps the tick index to 0.5 or 1.0. At 2.4 refreshes per frame, tick 0 gives ceil(2 * 1 /
	 * 2.4) = 1, so 0.5; tick 1 gives ceil(2 * 2 / 2.4) = 2, so 1.0.
	 */
	private static float steppedPhase(double vsyncsPerStreamFrame, int segmentVsync) {
		int steps = FRAME_GEN_MAX_SYNTHETIC_PER_FRAME + 1;
		double progress = (segmentVsync + 1) / vsyncsPerStreamFrame;
		int step = Math.min(steps, Math.max(1, (int) Math.ceil(progress * steps)));
		return step / (float) steps;
	}

	/**
	 * Elapsed time over the stream interval. At 60 fps, 5 ms after arrival gives 5 / 16.67 = 0.3;
	 * a full interval or more presents the real frame.
	 */
	private float clockedPhase() {
		if (frameGenTimedArrivals < 2) {
			return FrameGenCommand.PRESENT_REAL;
		}
		long sinceNewestNs = System.nanoTime() - frameGenNewestArrivalNs;
		long intervalNs = streamIntervalNs();
		if (sinceNewestNs >= intervalNs) {
			return FrameGenCommand.PRESENT_REAL;
		}
		float phase = (float) sinceNewestNs / intervalNs;
		return phase > 0.0f ? phase : 0.0f;
	}

	/**
	 * Sends only the newest frame each refresh and frees the rest; a tick with no frame sends
	 * nothing.
	 */
	private void handleVsyncMinLatency() {
		AVFrame chosen = null;
		AVFrame avFrame;
		while ((avFrame = pacingQueue.poll()) != null) {
			if (chosen != null) {
				av_frame_free(chosen);
			}
			chosen = avFrame;
		}
		if (chosen == null) {
			return;
		}
		enqueueRenderFrame(chosen);
	}

	private void handleVsyncBalanced(long nowNs) {
		int fps = Math.max(1, streamFps);
		long frameIntervalNs = 1_000_000_000L / fps;
		long thresholdNs = (long) (frameIntervalNs * PRESENT_THRESHOLD);

		// A timestamp at or before the schedule means the clock went backwards, so the schedule
		// restarts.
		if (lastPresentedNs != 0 && nowNs <= lastPresentedNs) {
			lastPresentedNs = 0;
		}

		if (lastPresentedNs != 0) {
			long delta = nowNs - lastPresentedNs;

			// A gap over 60 intervals (one second at 60 fps) drops the schedule instead of trying
			// to catch up.
			long maxJumpForwardNs = frameIntervalNs * 60;
			if (delta > maxJumpForwardNs) {
				lastPresentedNs = 0;
			} else if (delta < thresholdNs) {
				trimBalancedDuringWait();
				return;
			}
		}

		AVFrame chosen = pacingQueue.poll();
		if (chosen == null) {
			return;
		}

		// Leaves at most one frame queued after taking one, so latency cannot build up.
		trimBalancedAfterPresent();

		if (lastPresentedNs == 0) {
			lastPresentedNs = nowNs;
		} else {
			// Advancing by one interval keeps a steady cadence; drifting more than four intervals
			// away resyncs to now.
			long next = lastPresentedNs + frameIntervalNs;

			long maxSkewNs = frameIntervalNs * 4;
			if (Math.abs(nowNs - next) > maxSkewNs) {
				lastPresentedNs = nowNs;
			} else {
				lastPresentedNs = next;
			}
		}

		enqueueRenderFrame(chosen);
	}

	private void trimBalancedDuringWait() {
		while (pacingQueue.size() > BALANCED_BUFFER_LIMIT) {
			AVFrame drop = pacingQueue.poll();
			if (drop != null) {
				av_frame_free(drop);
			}
		}
	}

	private void trimBalancedAfterPresent() {
		while (pacingQueue.size() > BALANCED_BUFFER_LIMIT - 1) {
			AVFrame drop = pacingQueue.poll();
			if (drop != null) {
				av_frame_free(drop);
			}
		}
	}

	/**
	 * With generation enabled, even inactive, frames go through the command queue because that is
	 * what the render thread reads.
	 */
	private void enqueueRenderFrame(AVFrame frame) {
		if (frameGenerationEnabled) {
			enqueueFrameGenCommand(new FrameGenCommand(frame, FrameGenCommand.PRESENT_REAL));
			return;
		}
		while (!renderQueue.offer(frame)) {
			AVFrame dropped = renderQueue.poll();
			if (dropped != null) {
				av_frame_free(dropped);
			}
		}
	}

	/**
	 * On a full queue the oldest command is dropped and its frame freed.
	 */
	private void enqueueFrameGenCommand(FrameGenCommand command) {
		while (!frameGenQueue.offer(command)) {
			freeCommand(frameGenQueue.poll());
		}
	}

	private static void freeCommand(FrameGenCommand command) {
		if (command != null && command.realFrame() != null) {
			av_frame_free(command.realFrame());
		}
	}

	private void recordVsync(long stampNs) {
		FramePacingDiagnostics stamp = stampDiagnostics;
		if (stamp == null) {
			return;
		}
		long wakeNs = System.nanoTime();
		int fps = displayFps;
		stamp.mark(stampNs, fps);
		// The span is how far the vsync stamp lies ahead of the thread's wake time.
		stamp.markSpan(stampNs - wakeNs);
		wakeDiagnostics.mark(wakeNs, fps);
	}

	private long presentStartNs() {
		return presentDiagnostics != null ? System.nanoTime() : 0;
	}

	private void recordPresent(long startNs) {
		FramePacingDiagnostics present = presentDiagnostics;
		if (present == null) {
			return;
		}
		long doneNs = System.nanoTime();
		present.mark(doneNs, displayFps);
		present.markSpan(doneNs - startNs);
	}

	private void stopVSyncThread() {
		Thread thread = vsyncThread;
		if (thread == null) {
			return;
		}
		try {
			// Wakes the native wait so the join does not sit through the whole timeout.
			pacer.stopWaiting();
		} catch (UnsatisfiedLinkError e) {
			Logger.warn("[Frame Pacing]: the native pacer cannot end its wait, stopping may take up to {} ms",
					THREAD_JOIN_TIMEOUT_MS);
		}
		try {
			thread.interrupt();
			thread.join(THREAD_JOIN_TIMEOUT_MS);
		} catch (Exception ignored) {
		}
		if (thread.isAlive()) {
			Logger.warn("[Frame Pacing]: vsync thread did not stop within {} ms and the pacer is destroyed under it",
					THREAD_JOIN_TIMEOUT_MS);
		}
	}

	/**
	 * Interrupting ends a blocked poll or sleep in the loops; returns false while the thread still
	 * holds renderer handles.
	 */
	private boolean stopRenderThread() {
		Thread thread = renderThread;
		if (thread == null) {
			return true;
		}
		try {
			thread.interrupt();
			thread.join(THREAD_JOIN_TIMEOUT_MS);
		} catch (Exception ignored) {
		}
		if (thread.isAlive()) {
			Logger.warn("[Frame Pacing]: render thread did not stop within {} ms, its native handles are still in use",
					THREAD_JOIN_TIMEOUT_MS);
			return false;
		}
		return true;
	}

	/**
	 * Waits without a timeout, for callers that must not release resources while rendering
	 * continues.
	 */
	public void awaitRenderThreadStopped() throws InterruptedException {
		Thread thread = renderThread;
		if (thread != null) {
			thread.join();
		}
	}

	private void disposePacer() {
		if (swapchainClocked) {
			return;
		}
		pacer.destroy();
	}

	private void clearPacingQueue() {
		AVFrame frame;
		while ((frame = pacingQueue.poll()) != null) {
			av_frame_free(frame);
		}
	}

	private void clearRenderQueue() {
		AVFrame frame;
		while ((frame = renderQueue.poll()) != null) {
			av_frame_free(frame);
		}
	}

	private void clearFrameGenQueue() {
		FrameGenCommand command;
		while ((command = frameGenQueue.poll()) != null) {
			freeCommand(command);
		}
	}
}
