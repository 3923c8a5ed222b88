package com.bellarex.psplay.ui.view.setting.video;

import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.GraphicsApiSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oshi.PlatformEnum;

/**
 * Pure data: the renderer and decoder lists the setting view shows for a given platform, and the mapping between the UI keys and the
 * {@link VideoRenderingType} / {@link VideoDecoderType} enums.
 */
public final class VideoSettingsCatalog {

    /** One renderer selector row: its localized UI {@code key} and the backing {@code type}. */
    public record RendererRow(String key, VideoRenderingType type) {
    }

    /** One decoder selector row: its localized UI {@code key} and the backing {@code type}. */
    public record DecoderRow(String key, VideoDecoderType type) {
    }

    private VideoSettingsCatalog() {
    }

    /**
     * @param offerD3D12 whether the D3D12 renderer is offered on Windows; ignored on other platforms.
     */
    public static List<RendererRow> renderersFor(PlatformEnum os, boolean offerD3D12) {
        // Row order is the order the selector shows, and D3D11 stays first; the other branches
        // have no D3D11 row, so a key lookup there falls back.
        if (PlatformEnum.WINDOWS.equals(os)) {
            List<RendererRow> renderers = new ArrayList<>();
            renderers.add(new RendererRow("renderingD3D11", VideoRenderingType.D3D11));
            // Leaving D3D12 out here also hides the D3D12 decoder, because decodersFor lists it
            // only when this renderer is chosen.
            if (offerD3D12) {
                renderers.add(new RendererRow("renderingD3D12", VideoRenderingType.D3D12));
            }
            renderers.add(new RendererRow("renderingVulkan", VideoRenderingType.VULKAN));
            renderers.add(new RendererRow("renderingVulkanCompatibility", VideoRenderingType.VULKAN_COMPATIBILITY));
            renderers.add(new RendererRow("renderingDirectX", VideoRenderingType.DIRECT_X));
            renderers.add(new RendererRow("renderingOpenGL", VideoRenderingType.OPEN_GL));
            renderers.add(new RendererRow("renderingSoftware", VideoRenderingType.SOFTWARE));
            // The list is copied so callers get an unmodifiable list like the other branches; it
            // never holds null rows.
            return List.copyOf(renderers);
        } else if (PlatformEnum.LINUX.equals(os)) {
            return List.of(
                    new RendererRow("renderingVulkan", VideoRenderingType.VULKAN),
                    new RendererRow("renderingVulkanCompatibility", VideoRenderingType.VULKAN_COMPATIBILITY),
                    new RendererRow("renderingOpenGL", VideoRenderingType.OPEN_GL),
                    new RendererRow("renderingSoftware", VideoRenderingType.SOFTWARE));
        } else {
            // Every platform that is neither Windows nor Linux, including a null os, gets this
            // list; it is the only one with Metal.
            return List.of(
                    new RendererRow("renderingMetal", VideoRenderingType.METAL),
                    new RendererRow("renderingVulkan", VideoRenderingType.VULKAN),
                    new RendererRow("renderingOpenGL", VideoRenderingType.OPEN_GL),
                    new RendererRow("renderingSoftware", VideoRenderingType.SOFTWARE));
        }
    }

    /**
     * Convenience overload that offers D3D12 when {@link GraphicsApiSupport} reports it as available.
     */
    public static List<RendererRow> renderersFor(PlatformEnum os) {
        // Availability is queried on every call, so repeated calls can differ if the reported
        // support changes.
        return renderersFor(os, GraphicsApiSupport.D3D12.isAvailable());
    }

    /**
     * Decoders are governed by the platform. The {@code renderer} additionally decides whether
     * {@link VideoDecoderType#D3D12 D3D12 decoding} is offered: it is listed only together with the D3D12 renderer.
     */
    public static List<DecoderRow> decodersFor(PlatformEnum os, VideoRenderingType renderer) {
        if (PlatformEnum.WINDOWS.equals(os)) {
            List<DecoderRow> decoders = new ArrayList<>();
            decoders.add(new DecoderRow("software", VideoDecoderType.SOFTWARE));
            decoders.add(new DecoderRow("autoHardware", VideoDecoderType.HARDWARE_AUTO));
            decoders.add(new DecoderRow("vulkan", VideoDecoderType.VULKAN));
            decoders.add(new DecoderRow("nvidiaCuda", VideoDecoderType.NVIDEO_CUDA));
            decoders.add(new DecoderRow("dxva", VideoDecoderType.DXVA));
            decoders.add(new DecoderRow("d3d11", VideoDecoderType.D3D11));
            // With any other renderer, or a null one, the d3d12 decoder row is absent and keyFor
            // for D3D12 returns the fallback key.
            if (renderer == VideoRenderingType.D3D12) {
                decoders.add(new DecoderRow("d3d12", VideoDecoderType.D3D12));
            }
            return List.copyOf(decoders);
        } else if (PlatformEnum.LINUX.equals(os)) {
            return List.of(
                    new DecoderRow("software", VideoDecoderType.SOFTWARE),
                    new DecoderRow("autoHardware", VideoDecoderType.HARDWARE_AUTO),
                    new DecoderRow("vulkan", VideoDecoderType.VULKAN),
                    new DecoderRow("nvidiaCuda", VideoDecoderType.NVIDEO_CUDA),
                    new DecoderRow("vaapi", VideoDecoderType.VAAPI));
        } else {
            // Any platform other than Windows or Linux, and a null os, offers only software and
            // automatic hardware decoding.
            return List.of(
                    new DecoderRow("software", VideoDecoderType.SOFTWARE),
                    new DecoderRow("autoHardware", VideoDecoderType.HARDWARE_AUTO));
        }
    }

    /** The UI key {@code preferred} maps to in {@code renderers}, or {@code fallbackKey} if it is unavailable. */
    public static String keyFor(List<RendererRow> renderers, VideoRenderingType preferred, String fallbackKey) {
        // The first matching row wins; keys and types are unique within each list built here, so
        // order only matters for lists built elsewhere.
        for (RendererRow row : renderers) {
            if (row.type() == preferred) {
                return row.key();
            }
        }
        // fallbackKey is returned as given, even if it is not in renderers, so the caller must
        // pass a key the selector contains.
        return fallbackKey;
    }

    /** The rendering type for a UI {@code key}, or {@code fallback} when the key is not offered on this platform. */
    public static VideoRenderingType typeFor(List<RendererRow> renderers, String key, VideoRenderingType fallback) {
        for (RendererRow row : renderers) {
            // Objects.equals lets a null key match nothing here without throwing; rows never carry
            // a null key.
            if (Objects.equals(row.key(), key)) {
                return row.type();
            }
        }
        return fallback;
    }

    /** The UI key {@code preferred} maps to in {@code decoders}, or {@code fallbackKey} if it is unavailable. */
    public static String keyFor(List<DecoderRow> decoders, VideoDecoderType preferred, String fallbackKey) {
        // For example, VAAPI on Windows has no row, so the fallback key is returned.
        for (DecoderRow row : decoders) {
            if (row.type() == preferred) {
                return row.key();
            }
        }
        return fallbackKey;
    }

    /** The decoder type for a UI {@code key}, or {@code fallback} when the key is not offered on this platform. */
    public static VideoDecoderType typeFor(List<DecoderRow> decoders, String key, VideoDecoderType fallback) {
        for (DecoderRow row : decoders) {
            if (Objects.equals(row.key(), key)) {
                return row.type();
            }
        }
        return fallback;
    }

    /** The UI keys of {@code renderers}, in order. */
    public static String[] keys(List<RendererRow> renderers) {
        // The array order matches the list order, so a selector index maps back to
        // renderers.get(index).
        return renderers.stream().map(RendererRow::key).toArray(String[]::new);
    }

    /** The UI keys of {@code decoders}, in order. */
    public static String[] decoderKeys(List<DecoderRow> decoders) {
        return decoders.stream().map(DecoderRow::key).toArray(String[]::new);
    }
}
