/*
 * Tests whether a transition segment runs between two given states.
 */
package talvator.dars

import androidx.compose.animation.core.Transition

fun isSegmentBetween(
    segment: Transition.Segment<*>,
    initialState: Any?,
    targetState: Any?,
): Boolean {
    // States are compared with equals, so a null argument matches only a null segment state.
    return initialState == segment.initialState && targetState == segment.targetState
}

fun matchesSegment(
    segment: Transition.Segment<*>,
    fromState: Any?,
    toState: Any?,
): Boolean {
    return isSegmentBetween(segment, fromState, toState)
}
