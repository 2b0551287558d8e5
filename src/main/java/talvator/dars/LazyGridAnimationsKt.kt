/*
 * Wraps the lazy-grid item animation modifiers in functions that take the base modifier as an
 * ordinary argument and give every spec a default. The first overload turns off both fades so only
 * placement animates. The second exposes all three specs. The third keeps the older placement-only
 * call.
 */
package talvator.dars

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

/** Placement-only item animation: no fade in or fade out. */
@Deprecated(
    message = "Use Modifier.animateItem() instead",
    replaceWith = ReplaceWith(
        expression = "Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null, placementSpec = animationSpec)",
    ),
)
/**
 * Passing null for both fade specs leaves appearing and disappearing items unanimated. Only
 * position changes run the given spec.
 */
@ExperimentalFoundationApi
fun LazyGridItemScope.animateItem(
    modifier: Modifier,
    animationSpec: FiniteAnimationSpec<IntOffset>,
): Modifier = modifier.animateItem(
    fadeInSpec = null,
    placementSpec = animationSpec,
    fadeOutSpec = null,
)

/**
 * Each spec defaults to a spring of stiffness 400f, and any of them may be set to null to turn
 * that part off. The three specs are passed positionally in fade-in, placement, fade-out order.
 */
fun LazyGridItemScope.animateItem(
    modifier: Modifier,
    fadeInSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    placementSpec: FiniteAnimationSpec<IntOffset>? = spring(
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold,
    ),
    fadeOutSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
): Modifier = modifier.animateItem(
    fadeInSpec,
    placementSpec,
    fadeOutSpec,
)

/**
 * The default spring uses the IntOffset visibility threshold, so motion settles at whole-pixel
 * offsets.
 */
@OptIn(ExperimentalFoundationApi::class)
fun LazyGridItemScope.animateItemPlacement(
    modifier: Modifier,
    spec: FiniteAnimationSpec<IntOffset> = spring(
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold,
    ),
): Modifier = modifier.animateItem(fadeInSpec = null, placementSpec = spec, fadeOutSpec = null)
