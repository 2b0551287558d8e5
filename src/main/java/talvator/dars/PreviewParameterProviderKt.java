/*
 * Counts the values a Compose PreviewParameterProvider supplies by walking its whole getValues()
 * sequence. countProviderValues only delegates to countPreviewValues.
 */
package talvator.dars;

import androidx.compose.ui.tooling.preview.PreviewParameterProvider;

import java.io.IOException;

import kotlin.sequences.SequencesKt;

public final class PreviewParameterProviderKt {
    public static int countProviderValues(PreviewParameterProvider provider) throws IOException {
        return countPreviewValues(provider);
    }

    public static int countPreviewValues(PreviewParameterProvider provider) throws IOException {
        // The sequence is consumed to the end, so an infinite sequence never returns.
        return SequencesKt.count(provider.getValues());
    }
}
