/*
 * Builds a ComposeShader that combines two shaders with the given BlendMode.
 */
package talvator.dars;

public final class ShaderFactory {
    public static android.graphics.ComposeShader composeShaders(android.graphics.Shader s, android.graphics.Shader s2, android.graphics.BlendMode mode) { return new android.graphics.ComposeShader(s, s2, mode); }
}
