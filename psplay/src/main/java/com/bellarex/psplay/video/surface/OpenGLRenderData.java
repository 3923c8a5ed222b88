/*
 * Holds GLSL 1.50 shader sources and a quad vertex table for drawing YUV video as RGB: one vertex
 * shader, and a fragment shader each for three-plane and two-plane layouts.
 */
package com.bellarex.psplay.video.surface;

public class OpenGLRenderData {
  /**
   * Maps pos_attr from the unit square to clip space with y flipped, so (0,0) lands at (-1,1), the
   * top left, and (1,1) at (1,-1), the bottom right; uv_var passes through unchanged.
   */
  public static final String SHADER_VERT_GLSL =
      "#version 150 core\n\n" +
          "in vec2 pos_attr;\n\n" +
          "out vec2 uv_var;\n\n" +
          "void main() {\n" +
          "    uv_var = pos_attr;\n" +
          "    gl_Position = vec4(pos_attr * vec2(2.0, -2.0) + vec2(-1.0, 1.0), 0.0, 1.0);\n" +
          "}";

  /**
   * Expands limited-range samples before the matrix: luma 16 maps to 0 and 235 to 1, chroma 128
   * maps to 0. The mat3 constructor fills columns, so R = Y + 1.5748 V and B = Y + 1.85563 U.
   */
  public static final String YUV_420_P_SHADER_FRAG_GLSL =
      "#version 150 core\n\n" +
          "uniform sampler2D plane1; // Y\n" +
          "uniform sampler2D plane2; // U\n" +
          "uniform sampler2D plane3; // V\n\n" +
          "in vec2 uv_var;\n" +
          "out vec4 out_color;\n\n" +
          "void main()\n" +
          "{\n" +
          " vec3 yuv = vec3(\n" +
          " \t(texture(plane1, uv_var).r - (16.0 / 255.0)) / ((235.0 - 16.0) / 255.0),\n" +
          " \t(texture(plane2, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5,\n" +
          " \t(texture(plane3, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5);\n" +
          "\tvec3 rgb = mat3(\n" +
          " \t\t1.0,\t\t1.0,\t\t1.0,\n" +
          " \t\t0.00000,\t-0.18733,\t1.85563,\n" +
          " \t\t1.57480,\t-0.46812, \t0.0) * yuv;\n" + // BT.709
          "\tout_color = vec4(rgb, 1.0);\n" +
          "}";

  /**
   * Same conversion as the three-plane shader, but U and V come from the red and green channels of
   * the one interleaved chroma texture.
   */
  public static final String NV_12_SHADER_FRAG_GLSL =
      "#version 150 core\n\n" +
          "uniform sampler2D plane1; // Y\n" +
          "uniform sampler2D plane2; // interlaced UV\n\n" +
          "in vec2 uv_var;\n" +
          "out vec4 out_color;\n\n" +
          "void main()\n" +
          "{\n" +
          "\tvec3 yuv = vec3(\n" +
          "\t\t(texture(plane1, uv_var).r - (16.0 / 255.0)) / ((235.0 - 16.0) / 255.0),\n" +
          "\t\t(texture(plane2, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5,\n" +
          "\t\t(texture(plane2, uv_var).g - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5);\n" +
          "\tvec3 rgb = mat3(\n" +
          "\t\t1.0,\t\t1.0,\t\t1.0,\n" +
          "\t\t0.0,\t    -0.18733,\t1.85563,\n" +
          "\t\t1.57480,\t-0.46812, \t0.0) * yuv;\n" + // BT.709
          "\tout_color = vec4(rgb, 1.0);\n" +
          "}";

  /**
   * Four corners ordered so that, taken as a triangle strip, they cover the unit square.
   */
  public static final float[] VERT_POS = {
      0, 0,
      0, 1,
      1, 0,
      1, 1
  };

  /**
   * Constants only, never instantiated.
   */
  private OpenGLRenderData() {
  }
}
