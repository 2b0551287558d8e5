/*
 * Lets callers apply lazy-list item modifiers by passing a LazyItemScope explicitly. The
 * pass-through helpers call the top-level LazyItemScope extensions declared first. The defaulted
 * and fill-parent helpers use with(scope) to call the scope's own Modifier members. Nothing is
 * composed here; each result only takes effect once the caller attaches it to an item.
 */
package talvator.dars

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset

/**
 * Returns the modifier unchanged.
 */
public fun LazyItemScope.animateItem(
    modifier: Modifier,
    fadeInSpec: FiniteAnimationSpec<Float>?,
    placementSpec: FiniteAnimationSpec<IntOffset>?,
    fadeOutSpec: FiniteAnimationSpec<Float>?
): Modifier {
    // No spec is read, so the modifier comes back exactly as given and callers of this overload
    // get no fade or placement animation.
    return modifier
}

/**
 * Animates only the placement of the item, without fading it in or out.
 *
 * @deprecated Use Modifier.animateItem() instead
 */
@Suppress("DEPRECATION")
@Deprecated("Use Modifier.animateItem() instead", ReplaceWith("Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null, placementSpec = animationSpec)"))
@ExperimentalFoundationApi
public fun LazyItemScope.animateItemPlacement(
    modifier: Modifier,
    animationSpec: FiniteAnimationSpec<IntOffset>
): Modifier = modifier.animateItem(fadeInSpec = null, placementSpec = animationSpec, fadeOutSpec = null)

/**
 * Pass-through for `LazyItemScope.animateItem(...)`.
 */
fun passThroughAnimateItem(
    scope: LazyItemScope,
    modifier: Modifier,
    fadeInSpec: FiniteAnimationSpec<Float>?,
    placementSpec: FiniteAnimationSpec<IntOffset>?,
    fadeOutSpec: FiniteAnimationSpec<Float>?,
): Modifier {
    // The named modifier argument selects the top-level extension above, so this returns the
    // modifier unchanged whatever specs are passed.
    return scope.animateItem(modifier = modifier, fadeInSpec = fadeInSpec, placementSpec = placementSpec, fadeOutSpec = fadeOutSpec)
}

/**
 * The opt-in and suppressions let this wrapper compile against the experimental, deprecated
 * placement API without passing the warnings on to callers.
 */
@OptIn(ExperimentalFoundationApi::class)
fun passThroughAnimateItemWithDeprecatedPlacementSpec(
    scope: LazyItemScope,
    modifier: Modifier,
    @Suppress("DEPRECATION")
    animationSpec: FiniteAnimationSpec<IntOffset>,
): Modifier {
    // The named modifier argument picks the top-level animateItemPlacement, which hands the spec
    // on with both fade specs set to null.
    @Suppress("DEPRECATION")
    return scope.animateItemPlacement(modifier = modifier, animationSpec = animationSpec)
}

/**
 * Animates the item through the scope, with springs of stiffness 400 for any spec not given.
 */
fun animateItemWithDefaults(
    scope: LazyItemScope,
    modifier: Modifier,
    fadeInSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    placementSpec: FiniteAnimationSpec<IntOffset>? = spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntOffset.VisibilityThreshold),
    fadeOutSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
): Modifier {
    // Specs go by position in fade-in, placement, fade-out order; a null passed by the caller
    // disables that animation instead of falling back to the spring default.
    return with(scope) { modifier.animateItem(fadeInSpec, placementSpec, fadeOutSpec) }
}

/**
 * Animates the item placement through the scope, with a spring of stiffness 400 if no spec is given.
 */
@Suppress("DEPRECATION")
@OptIn(ExperimentalFoundationApi::class)
fun animateItemPlacementWithDefaults(
    scope: LazyItemScope,
    modifier: Modifier,
    animationSpec: FiniteAnimationSpec<IntOffset> = spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntOffset.VisibilityThreshold),
): Modifier {
    // The modifier is the receiver here, so the scope's own Modifier.animateItem runs with both
    // fades off, not the top-level overload above.
    return with(scope) { modifier.animateItem(fadeInSpec = null, placementSpec = animationSpec, fadeOutSpec = null) }
}

/**
 * Pass-through for `LazyItemScope.fillParentMaxSize(...)`.
 */
fun passThroughFillParentMaxSize(
    scope: LazyItemScope,
    modifier: Modifier,
    fraction: Float = 1f,
): Modifier {
    // The fraction scales the parent's size, so 0.5f gives the item half the parent's width and
    // half its height.
    return with(scope) { modifier.fillParentMaxSize(fraction) }
}

/**
 * Pass-through for `LazyItemScope.fillParentMaxWidth(...)`.
 */
fun passThroughFillParentMaxWidth(
    scope: LazyItemScope,
    modifier: Modifier,
    fraction: Float = 1f,
): Modifier {
    return with(scope) { modifier.fillParentMaxWidth(fraction) }
}

/**
 * Pass-through for `LazyItemScope.fillParentMaxHeight(...)`.
 */
fun passThroughFillParentMaxHeight(
    scope: LazyItemScope,
    modifier: Modifier,
    fraction: Float = 1f,
): Modifier {
    return with(scope) { modifier.fillParentMaxHeight(fraction) }
}
