/*
 * AppHost's view of the app's own work off the main thread, so that settling waits for it and not
 * for a quiet interval: a task queued on or running in the coroutine dispatchers (Dispatchers.IO and
 * Default), or a thread running the app's code (its own `thread {}` calls, executors, the stand-in's
 * callers). A thread that waits or sleeps (for the main thread, a timer, a condition it polls) counts
 * as idle: only one that runs, or is blocked on a lock, is at work; one that sleeps in the app's code
 * counts the machine's time, which AppHost.wait lets pass for it. Glide's loads and CameraX's camera
 * work count as the app's work too.
 * The app's coroutine delays (a LaunchedEffect's delay(...) on Compose's dispatcher, a delay on
 * Dispatchers.IO) wait on the main looper, so they follow the host's clock as Handler timers do
 * (kotlinx's "kotlinx.coroutines.main.delay" setting, set before the app's first delay).
 */
package com.selnenix.vl.launch

internal object AppWork {
    /** The scheduler behind Dispatchers.Default and Dispatchers.IO (its toString reports its queues). */
    private val scheduler: Any? by lazy {
        runCatching {
            val type = Class.forName("kotlinx.coroutines.scheduling.DefaultScheduler")
            val field = generateSequence<Class<*>>(type) { it.superclass }.firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == "coroutineScheduler" } }
            field.isAccessible = true
            field.get(type.getField("INSTANCE").get(null))
        }.getOrNull()
    }

    fun onHostClock() {
        System.setProperty("kotlinx.coroutines.main.delay", "true")
        val holder = Class.forName("kotlinx.coroutines.DefaultExecutorKt")
        val main = Class.forName("kotlinx.coroutines.Dispatchers").getMethod("getMain").invoke(null)
        if (holder.getMethod("getDefaultDelay").invoke(null) === main) return
        // The app's process used a delay before the host came: point the default at the main looper now.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val field = holder.getDeclaredField("DefaultDelay")
        @Suppress("DEPRECATION")
        unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), main)
    }

    val busy: Boolean get() = queued() || Thread.getAllStackTraces().any { (thread, stack) -> thread !== Thread.currentThread() && working(thread, stack) }


    private fun queued(): Boolean {
        val state = scheduler?.toString() ?: return false
        fun count(label: String) = Regex("$label = (\\d+)").find(state)?.groupValues?.get(1)?.toInt() ?: 0
        val local = Regex("running workers queues = \\[([^]]*)]").find(state)?.groupValues?.get(1).orEmpty()
            .split(',').any { (it.trim().dropLast(1).toIntOrNull() ?: 0) > 0 }
        return local || count("global CPU queue size") > 0 || count("global blocking queue size") > 0
    }

    /** A thread of the app's code asleep in Thread.sleep (a poll's pause), which only the machine's clock ends. */
    val sleeping: Boolean get() = Thread.getAllStackTraces().values.any { stack ->
        stack.firstOrNull()?.let { it.className == "java.lang.Thread" && it.methodName.startsWith("sleep") } == true && stack.any(::appCode)
    }

    private fun working(thread: Thread, stack: Array<StackTraceElement>): Boolean {
        if (thread.state != Thread.State.RUNNABLE && thread.state != Thread.State.BLOCKED) return false
        return stack.any { frame ->
            (frame.className == "kotlinx.coroutines.DispatchedTask" && frame.methodName == "run") ||
                // Glide fetches and decodes the app's pictures on its own threads, CameraX runs the camera on its own.
                frame.className.startsWith("com.bumptech.glide.load.engine.") || frame.className.startsWith("androidx.camera.") || appCode(frame)
        }
    }

    private fun appCode(frame: StackTraceElement) =
        frame.className.startsWith("com.selnenix.vl.") && !frame.className.startsWith("com.selnenix.vl.launch.") && !frame.className.startsWith("com.selnenix.vl.stubs.")
}
