@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package talvator.dars

import androidx.compose.ui.layout.DefaultIntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.IntrinsicMinMax
import androidx.compose.ui.layout.IntrinsicWidthHeight
import androidx.compose.ui.layout.IntrinsicsMeasureScope
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Helpers for measuring a [MeasurePolicy] with intrinsic dimensions.
 *
 * Each measurable is wrapped so that measuring it reports its intrinsic size,
 * then the policy is measured once and the resulting width or height returned.
 */
object IntrinsicMeasures {

    /**
     * Measure [policy] with intrinsic measurables as if constrained to [h]
     * pixels of height, returning the final width.
     */
    @JvmStatic
    fun maxIntrinsicWidth(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        h: Int,
    ): Int = measureMaxIntrinsicWidth(policy, scope, measurables, h)

    /**
     * Measure [policy] with intrinsic measurables as if constrained to [w]
     * pixels of width, returning the final height.
     */
    @JvmStatic
    fun maxIntrinsicHeight(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        w: Int,
    ): Int = measureMaxIntrinsicHeight(policy, scope, measurables, w)

    /**
     * Measure [policy] with intrinsic measurables as if constrained to [h]
     * pixels of height, returning the final width.
     */
    @JvmStatic
    fun minIntrinsicWidth(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        h: Int,
    ): Int = measureMinIntrinsicWidth(policy, scope, measurables, h)

    /**
     * Measure [policy] with intrinsic measurables as if constrained to [w]
     * pixels of width, returning the final height.
     */
    @JvmStatic
    fun minIntrinsicHeight(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        w: Int,
    ): Int = measureMinIntrinsicHeight(policy, scope, measurables, w)

    /**
     * Bounds only the height, so the width constraint stays unbounded and the policy is free to
     * report its natural width.
     */
    @JvmStatic
    fun measureMaxIntrinsicWidth(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        h: Int,
    ): Int {
        // Each child reports its maximum intrinsic width when the policy measures it.
        val wrapped = measurables.map {
            DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Max, IntrinsicWidthHeight.Width)
        }
        // measure is a member extension of MeasurePolicy, so with(policy) is needed to call it on
        // the wrapping scope.
        return with(policy) {
            // The scope wrapper keeps the caller's density and layout direction, so right-to-left
            // layouts compute the same sizes they would in a real pass.
            IntrinsicsMeasureScope(scope, scope.layoutDirection).measure(
                wrapped,
                Constraints(maxHeight = h),
            )
        }.width
    }

    /**
     * Mirrors measureMaxIntrinsicWidth with the axes swapped: the width is bounded by w, and the
     * result's height is returned.
     */
    @JvmStatic
    fun measureMaxIntrinsicHeight(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        w: Int,
    ): Int {
        val wrapped = measurables.map {
            DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Max, IntrinsicWidthHeight.Height)
        }
        return with(policy) {
            IntrinsicsMeasureScope(scope, scope.layoutDirection).measure(
                wrapped,
                Constraints(maxWidth = w),
            )
        }.height
    }

    /**
     * Same as measureMaxIntrinsicWidth, except each child reports its minimum intrinsic width.
     */
    @JvmStatic
    fun measureMinIntrinsicWidth(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        h: Int,
    ): Int {
        val wrapped = measurables.map {
            DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Min, IntrinsicWidthHeight.Width)
        }
        return with(policy) {
            IntrinsicsMeasureScope(scope, scope.layoutDirection).measure(
                wrapped,
                Constraints(maxHeight = h),
            )
        }.width
    }

    /**
     * Same as measureMaxIntrinsicHeight, except each child reports its minimum intrinsic height
     * under the width bound w.
     */
    @JvmStatic
    fun measureMinIntrinsicHeight(
        policy: MeasurePolicy,
        scope: IntrinsicMeasureScope,
        measurables: List<IntrinsicMeasurable>,
        w: Int,
    ): Int {
        val wrapped = measurables.map {
            DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Min, IntrinsicWidthHeight.Height)
        }
        return with(policy) {
            IntrinsicsMeasureScope(scope, scope.layoutDirection).measure(
                wrapped,
                Constraints(maxWidth = w),
            )
        }.height
    }
}
