/*
 * Top-level functions forward launch-screen queries, phase updates and finish to NativeLaunch;
 * each ByJs variant calls its plain counterpart.
 */
package uts.sdk.modules.sqLaunchScreen

import com.meldarix.launch.NativeLaunch

/**
 * sq-launch-screen API 层
 *
 * UTS 层只做一件事：薄薄地转发给原生 [NativeLaunch]，状态与计时都以原生为准。
 *
 * 命名约定：
 * - 核心薄壳方法：`xxx()`（同步）。
 * - uni-app 跨端入口：`xxxByJs()`，直接委托给核心方法。
 */
fun isActive(): Boolean = NativeLaunch.isActive()

fun isPending(): Boolean = NativeLaunch.isPending()

fun elapsedMs(): Number = NativeLaunch.elapsedMs()

/**
 * toInt() truncates, so a phase of 2.7 reaches NativeLaunch as 2.
 */
fun setPhase(phase: Number) = NativeLaunch.phase(phase.toInt())

fun finish() = NativeLaunch.finish()

// ── uni-app 跨端入口 ──

fun isActiveByJs(): Boolean = isActive()

fun isPendingByJs(): Boolean = isPending()

fun elapsedMsByJs(): Number = elapsedMs()

fun setPhaseByJs(phase: Number) = setPhase(phase)

fun finishByJs() = finish()
