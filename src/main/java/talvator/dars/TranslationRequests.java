/*
 * Wraps the ViewTranslationRequest.Builder constructor, passing the virtual autofill id and the
 * supported-formats value straight through.
 */
package talvator.dars;

import android.view.autofill.AutofillId;
import android.view.translation.ViewTranslationRequest;

/**
 * Creates {@code ViewTranslationRequest.Builder} instances.
 */
public final class TranslationRequests {
    public static ViewTranslationRequest.Builder newTranslationRequestBuilder(AutofillId virtualId, long supportedFormats) { return new ViewTranslationRequest.Builder(virtualId, supportedFormats);
    }
}
