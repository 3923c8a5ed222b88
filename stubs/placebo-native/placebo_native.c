/*
 * Stand-in for the placebo native renderer library (libplacebo-native): replacement written for this
 * build, not the original. It exports the JNI functions of com.bellarex.placebo.PlaceboManager that
 * the Linux path calls. It draws nothing. The one real part is the Vulkan instance: plVkInstCreate
 * creates it through the system Vulkan loader (libvulkan.so.1, opened at run time) with the surface
 * extensions GLFW needs, so GLFW can create a window surface on it. Every other handle is a plain
 * non-zero number, and calls succeed unless the stand-in truly lacks the thing asked for.
 */
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The few Vulkan declarations needed, as in the Vulkan headers, which need not be installed. */
typedef struct VkInstance_T *VkInstance;
typedef int32_t VkResult;
typedef void (*PFN_vkVoidFunction)(void);
typedef PFN_vkVoidFunction (*PFN_vkGetInstanceProcAddr)(VkInstance, const char *);
typedef struct {
    int32_t sType;
    const void *pNext;
    const char *pApplicationName;
    uint32_t applicationVersion;
    const char *pEngineName;
    uint32_t engineVersion;
    uint32_t apiVersion;
} VkApplicationInfo;
typedef struct {
    int32_t sType;
    const void *pNext;
    uint32_t flags;
    const VkApplicationInfo *pApplicationInfo;
    uint32_t enabledLayerCount;
    const char *const *ppEnabledLayerNames;
    uint32_t enabledExtensionCount;
    const char *const *ppEnabledExtensionNames;
} VkInstanceCreateInfo;
typedef struct {
    char extensionName[256];
    uint32_t specVersion;
} VkExtensionProperties;
typedef VkResult (*PFN_vkCreateInstance)(const VkInstanceCreateInfo *, const void *, VkInstance *);
typedef VkResult (*PFN_vkEnumerateInstanceExtensionProperties)(const char *, uint32_t *, VkExtensionProperties *);
typedef void (*PFN_vkDestroyInstance)(VkInstance, const void *);
typedef void (*PFN_vkDestroySurfaceKHR)(VkInstance, uint64_t, const void *);

#define VK_STRUCTURE_TYPE_APPLICATION_INFO 0
#define VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO 1
#define VK_API_VERSION_1_1 ((1u << 22) | (1u << 12))

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_bellarex_placebo_PlaceboManager_##name

/* The instance behind a plVkInstCreate handle. */
typedef struct {
    VkInstance instance;
} pl_vk_inst;

static pthread_once_t loader_once = PTHREAD_ONCE_INIT;
static PFN_vkGetInstanceProcAddr get_instance_proc_addr;
static int64_t last_handle;

static void open_loader(void) {
    void *loader = dlopen("libvulkan.so.1", RTLD_NOW | RTLD_LOCAL);
    if (loader == NULL) {
        fprintf(stderr, "[placebo stand-in] no Vulkan loader: %s\n", dlerror());
        return;
    }
    get_instance_proc_addr = (PFN_vkGetInstanceProcAddr) dlsym(loader, "vkGetInstanceProcAddr");
}

static PFN_vkGetInstanceProcAddr loader(void) {
    pthread_once(&loader_once, open_loader);
    return get_instance_proc_addr;
}

static jlong new_handle(void) {
    return (jlong) __atomic_add_fetch(&last_handle, 1, __ATOMIC_RELAXED);
}

FN(jlong, getVkGetInstanceProcAddr)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) loader();
}

FN(jstring, getWindowingSystem)(JNIEnv *env, jobject self) {
    const char *wayland = getenv("WAYLAND_DISPLAY");
    const char *x11 = getenv("DISPLAY");
    return (*env)->NewStringUTF(env, wayland && *wayland ? "wayland" : x11 && *x11 ? "x11" : "unknown");
}

FN(jlong, plLogCreate)(JNIEnv *env, jobject self, jint level, jobject callback) {
    if (callback == NULL) {
        return 0;
    }
    jclass type = (*env)->GetObjectClass(env, callback);
    jmethodID onLog = (*env)->GetMethodID(env, type, "onLog", "(ILjava/lang/String;)V");
    if (onLog == NULL) {
        return 0;
    }
    jstring line = (*env)->NewStringUTF(env, "stand-in renderer: log created, nothing will be drawn");
    (*env)->CallVoidMethod(env, callback, onLog, (jint) 4, line);
    return (*env)->ExceptionCheck(env) ? 0 : new_handle();
}

FN(void, plLogDestroy)(JNIEnv *env, jobject self, jlong log) {}

/* Enables VK_KHR_surface and whichever window system surface extensions the loader offers. */
FN(jlong, plVkInstCreate)(JNIEnv *env, jobject self, jlong log, jint windowingSystemType) {
    static const char *const wanted[] = {
        "VK_KHR_surface", "VK_KHR_xlib_surface", "VK_KHR_xcb_surface", "VK_KHR_wayland_surface"
    };
    PFN_vkGetInstanceProcAddr gipa = loader();
    if (gipa == NULL) {
        return 0;
    }
    PFN_vkEnumerateInstanceExtensionProperties enumerate =
        (PFN_vkEnumerateInstanceExtensionProperties) gipa(NULL, "vkEnumerateInstanceExtensionProperties");
    PFN_vkCreateInstance create = (PFN_vkCreateInstance) gipa(NULL, "vkCreateInstance");
    uint32_t count = 0;
    if (enumerate == NULL || create == NULL || enumerate(NULL, &count, NULL) != 0) {
        return 0;
    }
    VkExtensionProperties *available = calloc(count ? count : 1, sizeof(VkExtensionProperties));
    if (available == NULL || enumerate(NULL, &count, available) < 0) {
        free(available);
        return 0;
    }
    const char *enabled[4];
    uint32_t enabledCount = 0;
    for (size_t w = 0; w < sizeof(wanted) / sizeof(wanted[0]); w++) {
        for (uint32_t a = 0; a < count; a++) {
            if (strcmp(wanted[w], available[a].extensionName) == 0) {
                enabled[enabledCount++] = wanted[w];
                break;
            }
        }
    }
    free(available);

    VkApplicationInfo app = {VK_STRUCTURE_TYPE_APPLICATION_INFO, NULL, "placebo stand-in", 1, "placebo stand-in", 1,
                             VK_API_VERSION_1_1};
    VkInstanceCreateInfo info = {VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO, NULL, 0, &app, 0, NULL, enabledCount, enabled};
    pl_vk_inst *inst = calloc(1, sizeof(pl_vk_inst));
    if (inst == NULL) {
        return 0;
    }
    VkResult result = create(&info, NULL, &inst->instance);
    if (result != 0) {
        fprintf(stderr, "[placebo stand-in] vkCreateInstance failed: %d\n", result);
        free(inst);
        return 0;
    }
    return (jlong) (intptr_t) inst;
}

FN(void, plVkInstDestroy)(JNIEnv *env, jobject self, jlong vkInst) {
    pl_vk_inst *inst = (pl_vk_inst *) (intptr_t) vkInst;
    if (inst == NULL) {
        return;
    }
    PFN_vkDestroyInstance destroy = (PFN_vkDestroyInstance) loader()(inst->instance, "vkDestroyInstance");
    if (destroy != NULL) {
        destroy(inst->instance, NULL);
    }
    free(inst);
}

FN(jboolean, plInitFunctionPointers)(JNIEnv *env, jobject self, jlong vkInst) {
    return vkInst != 0 && loader() != NULL;
}

FN(jlong, plGetVkInstance)(JNIEnv *env, jobject self, jlong vkInst) {
    pl_vk_inst *inst = (pl_vk_inst *) (intptr_t) vkInst;
    return inst == NULL ? 0 : (jlong) (intptr_t) inst->instance;
}

/* The surface was made by GLFW on the real instance, so it is freed for real. */
FN(void, plDestroySurface)(JNIEnv *env, jobject self, jlong vkInst, jlong surface) {
    pl_vk_inst *inst = (pl_vk_inst *) (intptr_t) vkInst;
    if (inst == NULL || surface == 0) {
        return;
    }
    PFN_vkDestroySurfaceKHR destroy = (PFN_vkDestroySurfaceKHR) loader()(inst->instance, "vkDestroySurfaceKHR");
    if (destroy != NULL) {
        destroy(inst->instance, (uint64_t) surface, NULL);
    }
}

FN(jlong, plVulkanCreate)(JNIEnv *env, jobject self, jlong log, jlong vkInst, jlong surface, jboolean hwAccel) {
    return vkInst != 0 ? new_handle() : 0;
}

FN(jlong, plVulkanCreateForBestDevice)(JNIEnv *env, jobject self, jlong log, jlong vkInst, jlong surface,
                                       jint preferHevc, jboolean preferIntegrated, jboolean hwAccel) {
    return vkInst != 0 ? new_handle() : 0;
}

FN(void, plVulkanDestroy)(JNIEnv *env, jobject self, jlong vulkan) {}

/* No video decode queue: the stand-in decodes nothing, so the decoder stays on the CPU. */
FN(jboolean, plInitQueue)(JNIEnv *env, jobject self, jlong vulkan) { return JNI_FALSE; }

FN(jlong, plCacheCreate)(JNIEnv *env, jobject self, jlong log, jint bytes) { return new_handle(); }
FN(void, plGpuSetCache)(JNIEnv *env, jobject self, jlong vulkan, jlong cache) {}
FN(void, plCacheLoadFile)(JNIEnv *env, jobject self, jlong cache, jstring path) {}
FN(void, plCacheSaveFile)(JNIEnv *env, jobject self, jlong cache, jstring path) {}
FN(void, plCacheDestroy)(JNIEnv *env, jobject self, jlong cache) {}

FN(jlong, plCreateSwapchain)(JNIEnv *env, jobject self, jlong vulkan, jlong surface, jint presentMode) {
    return new_handle();
}
FN(jlong, plCreateSwapchainForPacing)(JNIEnv *env, jobject self, jlong vulkan, jlong surface, jboolean vsync,
                                      jboolean paced) {
    return new_handle();
}
FN(jlong, plCreateClockedSwapchain)(JNIEnv *env, jobject self, jlong vulkan, jlong surface, jint presentMode) {
    return new_handle();
}
FN(jlong, plCreateSwapchainWithBestPresentMode)(JNIEnv *env, jobject self, jlong vulkan, jlong surface,
                                                jboolean vsync) {
    return new_handle();
}
FN(jboolean, plSwapchainResize)(JNIEnv *env, jobject self, jlong swapchain, jint width, jint height) {
    return JNI_TRUE;
}
FN(void, plDestroySwapchain)(JNIEnv *env, jobject self, jlong swapchain) {}

FN(jlong, plCreateRenderer)(JNIEnv *env, jobject self, jlong vulkan, jlong log) { return new_handle(); }
FN(void, plDestroyRenderer)(JNIEnv *env, jobject self, jlong renderer) {}
FN(void, plCleanupRendererContext)(JNIEnv *env, jobject self, jlong swapchain) {}
FN(void, plActivateFastRendering)(JNIEnv *env, jobject self) {}
FN(void, plActivateDefaultRendering)(JNIEnv *env, jobject self) {}
FN(void, plActivateHighQualityRendering)(JNIEnv *env, jobject self) {}
FN(void, plSetRenderingFormat)(JNIEnv *env, jobject self, jint format, jfloat targetAspect) {}
FN(void, plConfigureFsr1)(JNIEnv *env, jobject self, jboolean enabled, jboolean upscale, jfloat sharpness) {}
FN(void, plSetCustomShaderText)(JNIEnv *env, jobject self, jstring shaderText) {}

/* There is no ffmpeg Vulkan device to hand out, so the hardware decoder context is refused. */
FN(jboolean, plSetHwDeviceCtx)(JNIEnv *env, jobject self, jlong avBufferRef, jlong vulkan, jlong vkInst) {
    return JNI_FALSE;
}

FN(jboolean, plWaitToRender)(JNIEnv *env, jobject self, jlong vulkan, jlong swapchain, jint width, jint height) {
    return JNI_TRUE;
}
FN(jboolean, plRenderAvFrameWithUi)(JNIEnv *env, jobject self, jlong avFrame, jlong vulkan, jlong swapchain,
                                    jlong renderer, jlong ui, jint width, jint height) {
    return JNI_TRUE;
}
FN(void, plRenderUiOnly)(JNIEnv *env, jobject self, jlong vulkan, jlong swapchain, jlong renderer, jlong ui,
                         jint width, jint height) {}

FN(jboolean, plFgSetEnabled)(JNIEnv *env, jobject self, jlong vulkan, jboolean enabled) { return JNI_TRUE; }
FN(jboolean, plFgDecodeRealFrame)(JNIEnv *env, jobject self, jlong avFrame, jlong vulkan, jlong swapchain,
                                  jlong renderer) {
    return JNI_TRUE;
}
FN(jboolean, plFgPresentLatestReal)(JNIEnv *env, jobject self, jlong swapchain, jlong renderer, jlong ui, jint width,
                                    jint height) {
    return JNI_TRUE;
}
FN(jboolean, plFgRenderInterpolated)(JNIEnv *env, jobject self, jlong swapchain, jlong renderer, jlong ui,
                                     jfloat alpha, jint width, jint height) {
    return JNI_TRUE;
}

FN(void, plSetAmbientBackground)(JNIEnv *env, jobject self, jint ambientMode) {}
FN(void, plSetLightBarColor)(JNIEnv *env, jobject self, jint argb) {}

FN(jlong, nkCreateUI)(JNIEnv *env, jobject self, jlong vulkan, jstring localeTag) { return new_handle(); }
FN(void, nkDestroyUI)(JNIEnv *env, jobject self, jlong ui) {}
FN(void, plTextDestroy)(JNIEnv *env, jobject self, jlong vulkan) {}
FN(void, nkSetTouchpadWidthFraction)(JNIEnv *env, jobject self, jfloat widthFraction) {}

FN(void, nkUpdateUIState)(JNIEnv *env, jobject self, jboolean showTouchpad, jboolean showPanel, jboolean showPopup,
                          jboolean touchpadPressed, jboolean panelPressed, jboolean panelShowMicButton,
                          jboolean panelShowFullscreenButton, jboolean panelMicButtonPressed,
                          jboolean panelMicButtonActive, jboolean panelShareButtonPressed,
                          jboolean panelPsButtonPressed, jboolean panelOptionsButtonPressed,
                          jboolean panelFullscreenButtonPressed, jboolean panelFullscreenButtonActive,
                          jboolean panelCloseButtonPressed, jboolean panelShowAspectButton,
                          jboolean panelAspectButtonPressed, jint panelAspectModeIndex, jstring popupHeaderText,
                          jstring popupPopupText, jboolean popupShowCheckbox, jstring popupButtonLeft,
                          jstring popupButtonRight, jstring popupCheckboxText, jboolean popupCheckboxChecked,
                          jboolean popupCheckboxFocused, jboolean popupButtonLeftPressed,
                          jboolean popupButtonLeftFocused, jboolean popupButtonRightPressed,
                          jboolean popupButtonRightFocused, jstring contentNotStreamableText,
                          jboolean showContentNotStreamablePopup, jboolean showPerformanceOverlay,
                          jboolean performanceOverlayCollapsed, jboolean performanceOverlayClosePressed,
                          jboolean performanceOverlayArrowPressed, jstring performanceOverlayText,
                          jboolean panelShowVolumeButtons, jboolean panelVolumeDownPressed,
                          jboolean panelVolumeUpPressed, jboolean showJoinHint, jstring joinHintText,
                          jint padOverlaySeats, jint padOverlayConnectedMask, jstring padOverlayNames,
                          jint padOverlayJoinedMask, jboolean padOverlayHold) {}

FN(void, nkUpdatePlayerPicker)(JNIEnv *env, jobject self, jboolean show, jint page, jint focused, jint accountCount,
                               jstring title, jstring message, jstring hint, jstring accountNames, jstring monograms,
                               jstring newAccountText, jstring cancelText, jstring backText,
                               jboolean showBackButton, jboolean cancelPressed, jboolean backPressed,
                               jint qrModuleCount, jbyteArray qrModules, jint typedDigits) {}

FN(void, nkUpdatePlayerPickerAvatars)(JNIEnv *env, jobject self, jint edge, jint mask, jbyteArray rgba) {}

/* Nothing is drawn, so there is no frame to save. */
JNIEXPORT jboolean JNICALL Java_com_bellarex_placebo_PlaceboManager_plRequestSaveCurrentFrame(JNIEnv *env, jclass type,
                                                                                             jstring dir,
                                                                                             jstring fileName) {
    return JNI_FALSE;
}
