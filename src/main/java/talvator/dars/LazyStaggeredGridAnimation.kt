/*
 * Wraps LazyStaggeredGridItemScope.animateItem in two Modifier extensions for staggered grid
 * items. animateItemSimple animates only placement and passes null fade specs, so items appear and
 * disappear without fading. animateItemWithDefaults supplies medium-low stiffness springs for all
 * three specs, and a caller can override each one or set it to null to turn it off. Both return
 * the given modifier with the item animation chained onto it.
 */
package talvator.dars

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import kotlin.ReplaceWith

/**
 * Extension function to animate item placement in lazy staggered grids.
 *
 * @param modifier The modifier to be applied
 * @param animationSpec Animation specification for item placement changes
 * @return Modifier with item placement animation
 */
@ExperimentalFoundationApi
@Deprecated(
    message = "Use Modifier.animateItem() instead",
    replaceWith = ReplaceWith(
        expression = "modifier.animateItem(fadeInSpec = null, fadeOutSpec = null, placementSpec = animationSpec)"
    )
)
/**
 * The default spring ends once the offset is within IntOffset.VisibilityThreshold, so placement
 * settles without a long sub-pixel tail.
 */
fun LazyStaggeredGridItemScope.animateItemSimple(
    modifier: Modifier,
    animationSpec: FiniteAnimationSpec<IntOffset> = spring(
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold
    )
): Modifier {
    // Callers see a deprecation warning that offers this same direct animateItem call, and the
    // ExperimentalFoundationApi marker makes them opt in.
    return modifier.animateItem(
        fadeInSpec = null,
        placementSpec = animationSpec,
        fadeOutSpec = null
    )
}

/**
 * Helper extension that provides defaults for item fade-in, placement and fade-out animations.
 */
fun LazyStaggeredGridItemScope.animateItemWithDefaults(
    modifier: Modifier,
    fadeInSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    placementSpec: FiniteAnimationSpec<IntOffset>? = spring(
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold
    ),
    fadeOutSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow)
): Modifier = modifier.animateItem(
    fadeInSpec = fadeInSpec,
    placementSpec = placementSpec,
    fadeOutSpec = fadeOutSpec
)
