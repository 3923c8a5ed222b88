package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.streamutils.env.EnvVariableManager;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.stage.Stage;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Static helpers around one process-wide GLFW init; every method except performGlfwInit assumes
 * GLFW is up and is called from the thread that initialized it.
 */
public final class GlfwWindowUtil {
	
	private static final List<String> iconResources = new ArrayList<String>();
	static {
		//window icons, relative to the Main class
		iconResources.add("image/icon_64.png");
	}
	
	/**
	 * Set only after a successful glfwInit, so a failed attempt can be retried and terminate is
	 * skipped when nothing came up.
	 */
	private static boolean wasGlfwInitialized = false;
	
	private GlfwWindowUtil() { }
	
	public static boolean performGlfwInit() {

		if (wasGlfwInitialized)
			return true; //already initialized

		// Installed before glfwInit so errors raised during init, including a failed backend
		// request, are logged too.
		GLFW.glfwSetErrorCallback((error, description) -> Logger.error("GLFW error {}: {}", error, GLFWErrorCallback.getDescription(description)));

		//on Linux request the backend JavaFX runs on (X11), or Wayland when no X11 backend exists
		boolean requestedPlatform = applyLinuxPlatformInitHints();

		Logger.info("Initializing GLFW");
		boolean result = GLFW.glfwInit();
		
		// Only retried when a hint was set; without one a second glfwInit with the same hints
		// would fail the same way.
		if (!result && requestedPlatform) {
			//the requested backend failed, let GLFW choose any backend instead
			Logger.warn("GLFW did not come up on the requested backend, letting it pick one itself");
			// Init hints persist across glfwInit calls, so both the platform and the libdecor hint
			// are overwritten explicitly here.
			GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_ANY_PLATFORM);
			GLFW.glfwInitHint(GLFW.GLFW_WAYLAND_LIBDECOR, GLFW.GLFW_WAYLAND_DISABLE_LIBDECOR);
			result = GLFW.glfwInit();
		}
		
		if (result) {
			wasGlfwInitialized = true;
			Logger.info("GLFW initialized, platform {}", describePlatform(GLFW.glfwGetPlatform()));
		} else {
			Logger.error("GLFW initialization failed");
		}
		return result;
	}
	
	//on Linux, request X11 when supported, otherwise Wayland without libdecor when a Wayland display is present,
	//returns whether a platform hint was set
	private static boolean applyLinuxPlatformInitHints() {
		if (!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM))
			return false;
		
		// X11 is tried first even under Wayland sessions, so GLFW and JavaFX share a backend;
		// Wayland is only the fallback.
		if (GLFW.glfwPlatformSupported(GLFW.GLFW_PLATFORM_X11)) {
			Logger.info("Requesting the X11 backend for GLFW, the one JavaFX runs on");
			GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
			return true;
		}
		
		// Wayland is only requested when a display is announced, otherwise GLFW is left to choose
		// and may fail on its own.
		if (GLFW.glfwPlatformSupported(GLFW.GLFW_PLATFORM_WAYLAND) && EnvVariableManager.getEnv("WAYLAND_DISPLAY") != null) {
			Logger.info("No X11 backend available, requesting Wayland for GLFW without libdecor");
			GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_WAYLAND);
			GLFW.glfwInitHint(GLFW.GLFW_WAYLAND_LIBDECOR, GLFW.GLFW_WAYLAND_DISABLE_LIBDECOR);
			return true;
		}
		
		return false;
	}
	
	private static String describePlatform(int platform) {
		return switch (platform) {
			case GLFW.GLFW_PLATFORM_WIN32 -> "win32";
			case GLFW.GLFW_PLATFORM_COCOA -> "cocoa";
			case GLFW.GLFW_PLATFORM_WAYLAND -> "wayland";
			case GLFW.GLFW_PLATFORM_X11 -> "x11";
			default -> Integer.toString(platform);
			};
	}
	
	/**
	 * Does not clear wasGlfwInitialized, so a later performGlfwInit returns true without
	 * initializing again.
	 */
	public static void performGlfwTerminate() {
		if (!wasGlfwInitialized)
			return; //dont terminate if we never initalized
		
		GLFW.glfwTerminate();
	}
	
	public static void glfwSetWindowIcons(long window) {
		// icons
		GLFWImage.Buffer icons = GLFWImage.malloc(iconResources.size());
		// pixel data has to stay alive until glfwSetWindowIcon has copied it
		List<ByteBuffer> loadedImages = new ArrayList<ByteBuffer>();
		try {

			int i = 0;
			for (String iconResource : iconResources) {
				ByteBuffer byteBuffer = loadImageIcon(iconResource);
				if (byteBuffer == null) {
					continue; // ignore image
				}
				// load image to glfw image
				try (MemoryStack stack = MemoryStack.stackPush()) {
					IntBuffer w = stack.mallocInt(1);
					IntBuffer h = stack.mallocInt(1);
					IntBuffer comp = stack.mallocInt(1);

					// Binary data (2D images), 4 channels (R G B Alpha)
					ByteBuffer imageBuffer = STBImage.stbi_load_from_memory(byteBuffer, w, h, comp, 4);
					if (imageBuffer == null) {
						// The finally block still frees the images already decoded and the icon
						// buffer.
						return; // give up on the icons
					}

					GLFWImage image = GLFWImage.malloc();
					// set takes the pixel buffer by address, which is why imageBuffer is kept in
					// loadedImages until after glfwSetWindowIcon.
					image.set(w.get(), h.get(), imageBuffer);
					icons.put(i++, image);

					loadedImages.add(imageBuffer);
				}
			}

			// With no decoded icon the window icon is left untouched instead of being reset by an
			// empty set.
			if (i > 0) {
				icons.position(0);

				GLFW.glfwSetWindowIcon(window, icons);
			}

		} catch (Throwable e) {
			Logger.error("Error setting window icons", e);
		} finally {
			for (ByteBuffer imageBuffer : loadedImages) {
				STBImage.stbi_image_free(imageBuffer);
			}
			// free icon buffer
			icons.free();
		}

	}
	
	/**
	 * Factor from JavaFX units to GLFW window coordinates; a scale of 0 or below falls back to 1
	 * so positions are never collapsed to zero.
	 */
	public static double glfwPixelsPerJavaFxUnit(double outputScale) {
		//mac keeps the glfw coordinates in java fx logical pixels
		if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM))
			return 1;

		//GLFW window coordinates on windows and linux are px not logical coordinates
		if (outputScale <= 0)
			return 1;

		return outputScale;
	}
	
	/**
	 * Returns -1 when no model, no monitor list or no monitor overlaps; the result is a GLFW
	 * monitor handle otherwise.
	 */
	public static long glfwGetMonitorFromScreenInfoModel(ScreenInfoModel screenInfoModel) {
		if (screenInfoModel == null)
			return -1;

		//Screen.getBounds() uses java fx logical pixel, convert it back to the physical pixels GLFW uses
		//on windows and linux, find monitor by size and position
		Rectangle2D screenBounds = screenInfoModel.getBounds();

		double scaleX = glfwPixelsPerJavaFxUnit(screenInfoModel.getOutputScaleX());
		double scaleY = glfwPixelsPerJavaFxUnit(screenInfoModel.getOutputScaleY());

		double screenX = screenBounds.getMinX() * scaleX;
		double screenY = screenBounds.getMinY() * scaleY;
		double screenWidth = screenBounds.getWidth() * scaleX;
		double screenHeight = screenBounds.getHeight() * scaleY;

		//exact match with 2px tolerance, otherwise the monitor with the largest overlap
		PointerBuffer monitors = GLFW.glfwGetMonitors();
		if (monitors == null)
			return -1;

		long bestMonitor = -1;
		long bestOverlap = 0;
		while (monitors.hasRemaining()) {
			long monitor = monitors.get();
			GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
			if (vidMode == null)
				continue;

			int[] monitorX = new int[1];
			int[] monitorY = new int[1];
			GLFW.glfwGetMonitorPos(monitor, monitorX, monitorY);

			int monitorWidth = vidMode.width();
			int monitorHeight = vidMode.height();

			// The 2px tolerance absorbs rounding from converting fractional scaled bounds back to
			// pixels, e.g. 1280 * 1.5 = 1920 exact but 853.33 * 1.5 = 1279.995.
			if (Math.abs(monitorX[0] - screenX) <= 2 && Math.abs(monitorY[0] - screenY) <= 2 && Math.abs(monitorWidth - screenWidth) <= 2 && Math.abs(monitorHeight - screenHeight) <= 2) {
				return monitor;
			}

			long overlap = overlappingPixels((int) Math.rint(screenX), (int) Math.rint(screenY), (int) Math.rint(screenWidth), (int) Math.rint(screenHeight), monitorX[0], monitorY[0], monitorWidth, monitorHeight);
			// Strictly greater, so on equal overlap the monitor listed first wins, and zero
			// overlap never selects a monitor.
			if (overlap > bestOverlap) {
				bestOverlap = overlap;
				bestMonitor = monitor;
			}
		}
		return bestMonitor;

	}

	//find the monitor with the largest overlap with the given rect in glfw coordinates, -1 if none overlaps
	public static long glfwGetMonitorFromWindowRect(int posX, int posY, int width, int height) {
		PointerBuffer monitors = GLFW.glfwGetMonitors();
		if (monitors == null)
			return -1;

		long bestMonitor = -1;
		long bestOverlap = 0;
		while (monitors.hasRemaining()) {
			long monitor = monitors.get();
			GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
			if (vidMode == null)
				continue;

			int[] monitorX = new int[1];
			int[] monitorY = new int[1];
			GLFW.glfwGetMonitorPos(monitor, monitorX, monitorY);

			long overlap = overlappingPixels(posX, posY, width, height, monitorX[0], monitorY[0], vidMode.width(), vidMode.height());
			if (overlap > bestOverlap) {
				bestOverlap = overlap;
				bestMonitor = monitor;
			}
		}
		return bestMonitor;
	}

	//two monitors share a content scale when their x and y scales differ by less than 0.01,
	//invalid handles or scales that can not be read count as not shared
	public static boolean glfwMonitorsShareContentScale(long firstMonitor, long secondMonitor) {
		// Handles are pointers, so 0 and the -1 returned by the lookups here are both rejected.
		if (firstMonitor <= 0 || secondMonitor <= 0)
			return false;

		if (firstMonitor == secondMonitor)
			return true;

		try {
			float[] firstScaleX = new float[1];
			float[] firstScaleY = new float[1];
			float[] secondScaleX = new float[1];
			float[] secondScaleY = new float[1];

			GLFW.glfwGetMonitorContentScale(firstMonitor, firstScaleX, firstScaleY);
			GLFW.glfwGetMonitorContentScale(secondMonitor, secondScaleX, secondScaleY);

			// Example: 1.25 and 1.2549 share a scale, 1.25 and 1.5 do not.
			return Math.abs(firstScaleX[0] - secondScaleX[0]) < 0.01f && Math.abs(firstScaleY[0] - secondScaleY[0]) < 0.01f;
		} catch (Throwable e) {
			Logger.warn(e, "Could not read how the monitors of the machine are scaled");
			return false;
		}
	}

	//get glfw monitor containing the center of the java fx stage
	public static long glfwGetMonitorFromStage(Stage stage) {
		if (stage == null)
			return -1;

		//stage coordinates use java fx logical pixel, convert them back to the physical pixels GLFW uses
		//on windows and linux
		double scaleX = glfwPixelsPerJavaFxUnit(stage.getOutputScaleX());
		double scaleY = glfwPixelsPerJavaFxUnit(stage.getOutputScaleY());

		double screenX = stage.getX()*scaleX;
		double screenY = stage.getY()*scaleY;
		double screenWidth = stage.getWidth()*scaleX;
		double screenHeight = stage.getHeight()*scaleY;

		//get monitor from position on window
		PointerBuffer monitors = GLFW.glfwGetMonitors();
		if (monitors == null) {
			return -1;
		}

		// Only the center counts, so a stage spanning two monitors maps to the one holding its
		// midpoint, and -1 when the center is off every monitor.
		double windowCenterX = screenX + screenWidth/2d;
		double windowCenterY = screenY + screenHeight/2d;
		while (monitors.hasRemaining()) {
			long monitor = monitors.get();
			GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
			if (vidMode == null) {
				continue;
			}

			int[] monitorX = new int[1];
			int[] monitorY = new int[1];
			GLFW.glfwGetMonitorPos(monitor, monitorX, monitorY);

			int monitorWidth = vidMode.width();
			int monitorHeight = vidMode.height();

			// Right and bottom edges are exclusive, so a point on the border between side-by-side
			// monitors belongs to the right or lower one.
			if (windowCenterX >= monitorX[0] && windowCenterX < (monitorX[0] + monitorWidth) && windowCenterY >= monitorY[0] && windowCenterY < (monitorY[0] + monitorHeight)) {
				return monitor;
			}
		}

		return -1;
	}
	
	public static int getDisplayRefreshRate(ScreenInfoModel screenInfoModel) {
		long monitor = glfwGetMonitorFromScreenInfoModel(screenInfoModel);
		return getDisplayRefreshRate(monitor);
	}
	
	//helper for only the monitor handle
	public static int getDisplayRefreshRate(long monitor) {
		// Covers both 0 and the -1 returned by glfwGetMonitorFromScreenInfoModel.
		if (monitor <= 0) {
			//no monitor found
			Logger.warn("Failed to get video mode for monitor, assuming 60 Hz");
			return 60;
		}

		GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
		if (vidMode != null && vidMode.refreshRate() > 0) {
			return vidMode.refreshRate();
		}

		Logger.warn("Unable to read refresh rate from JavaFX window screen, defaulting to 60 Hz");
		return 60;
	}
	
	//helper with window handle
	public static int getDisplayRefreshRate(long window, long monitor) {

		// Only 0 triggers the lookup by window position; a passed -1 falls through to the 60 Hz
		// default.
		if (monitor == 0) {
			//find out on which monitor we are
			int[] xPosition = new int[1];
			int[] yPosition = new int[1];
			GLFW.glfwGetWindowPos(window, xPosition, yPosition);

			// Uses the window's top-left corner, not its center, so a window partly off to the
			// left can resolve to the neighbouring monitor or to -1.
			monitor = findMonitorAt(xPosition[0], yPosition[0]);
		}

		GLFWVidMode vidMode = monitor > 0 ? GLFW.glfwGetVideoMode(monitor) : null;
		if (vidMode == null) {
			//no monitor found or no video mode available
			Logger.warn("Failed to get video mode for monitor, assuming 60 Hz");
			return 60;
		}

		int refreshRate = vidMode.refreshRate();

		if (refreshRate <= 0) {
			//unknown refresh rate
			Logger.warn("Refresh rate unknown; assuming 60 Hz");
			refreshRate = 60;
		}
		return refreshRate;
	}

	//describes the monitor layout of this machine (name, position and size per monitor) as a sorted string,
	//empty when no monitor can be read
	public static String currentMonitorLayout() {
		try {
			PointerBuffer monitors = GLFW.glfwGetMonitors();
			if (monitors == null) {
				return "";
			}

			List<String> descriptions = new ArrayList<String>();
			while (monitors.hasRemaining()) {
				long monitor = monitors.get();
				GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
				if (vidMode == null) {
					continue;
				}

				int[] monitorX = new int[1];
				int[] monitorY = new int[1];
				GLFW.glfwGetMonitorPos(monitor, monitorX, monitorY);

				String name = GLFW.glfwGetMonitorName(monitor);
				// Example entry: "?@1920,0:2560x1440" for a monitor without a name at x 1920.
				descriptions.add((name == null ? "?" : name) + "@" + monitorX[0] + "," + monitorY[0] + ":" + vidMode.width() + "x" + vidMode.height());
			}

			if (descriptions.isEmpty()) {
				return "";
			}

			// Sorting makes the string comparable between runs even when GLFW lists the same
			// monitors in another order.
			descriptions.sort(null); //result does not depend on the order of the monitor handles
			return String.join("|", descriptions);
		} catch (Throwable e) {
			Logger.warn(e, "Could not read the monitors of the machine");
			return "";
		}
	}
	
	private static ByteBuffer loadImageIcon(String resource) {
		ByteBuffer buffer = null;
		// Resolved relative to Main's package because the paths in iconResources have no leading
		// slash.
		try (InputStream source = Main.class.getResourceAsStream(resource);) {
			if (source == null) {
				return null;
			}

			try (ReadableByteChannel rbc = Channels.newChannel(source)) {
				buffer = BufferUtils.createByteBuffer(8192);
				while (true) {
					int bytes = rbc.read(buffer);
					if (bytes == -1) {
						break;
					}
					// Doubling when full keeps reading into free space; 8192 grows to 16384, 32768
					// and so on.
					if (buffer.remaining() == 0) {
						buffer = resizeBuffer(buffer, buffer.capacity() * 2);
					}
				}
				// Flip turns the written bytes into the readable range stb_image decodes from.
				buffer.flip();
			}
		} catch (Throwable e) {
			//icons are optional, return what was read so far
		}

		return buffer;
	}

	private static long overlappingPixels(int firstX, int firstY, int firstWidth, int firstHeight, int secondX, int secondY, int secondWidth, int secondHeight) {
		// Widened to long so x + width can not overflow int for far-off coordinates; the product
		// below is long for the same reason.
		long width = Math.min((long) firstX + firstWidth, (long) secondX + secondWidth) - Math.max(firstX, secondX);
		long height = Math.min((long) firstY + firstHeight, (long) secondY + secondHeight) - Math.max(firstY, secondY);

		if (width <= 0 || height <= 0) {
			return 0;
		}

		return width * height;
	}
	
	private static ByteBuffer resizeBuffer(ByteBuffer buffer, int newCapacity) {
		ByteBuffer newBuffer = BufferUtils.createByteBuffer(newCapacity);
		// Flip limits the copy to the bytes written so far; newBuffer is left positioned after
		// them for further reads.
		buffer.flip();
		newBuffer.put(buffer);
		return newBuffer;
	}
	
	private static long findMonitorAt(int x, int y) {
		PointerBuffer monitors = GLFW.glfwGetMonitors();
		if (monitors == null) {
			return -1;
		}

		while (monitors.hasRemaining()) {
			long monitor = monitors.get();
			GLFWVidMode vidMode = GLFW.glfwGetVideoMode(monitor);
			if (vidMode == null) {
				continue;
			}

			int[] monitorX = new int[1];
			int[] monitorY = new int[1];
			GLFW.glfwGetMonitorPos(monitor, monitorX, monitorY);

			int monitorWidth = vidMode.width();
			int monitorHeight = vidMode.height();

			if (x >= monitorX[0] && x < monitorX[0] + monitorWidth && y >= monitorY[0] && y < monitorY[0] + monitorHeight) {
				return monitor;
			}
		}

		return -1;
	}
	

}
