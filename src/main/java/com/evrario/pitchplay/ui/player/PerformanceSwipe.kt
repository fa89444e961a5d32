/*
 * Names the two swipe directions that PerformanceNav.decide maps to actions.
 */
package com.evrario.pitchplay.ui.player

enum class PerformanceSwipe { Next, Previous }
