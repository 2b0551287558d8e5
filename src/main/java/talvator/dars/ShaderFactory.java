/*
 * Builds a ComposeShader that combines two shaders with the given BlendMode.
 */
package talvator.dars;

public final class ShaderFactory {
    public static android.graphics.ComposeShader composeShaders(android.graphics.Shader shaderA, android.graphics.Shader shaderB, android.graphics.BlendMode mode) { return new android.graphics.ComposeShader(shaderA, shaderB, mode); }
}
