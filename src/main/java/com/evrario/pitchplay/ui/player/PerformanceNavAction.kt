/*
 * Lists the outcomes PerformanceNav.decide can return for a swipe.
 */
package com.evrario.pitchplay.ui.player

enum class PerformanceNavAction { None, SeekToStartAndPause, PreviousAndPause, NextAndPause }
