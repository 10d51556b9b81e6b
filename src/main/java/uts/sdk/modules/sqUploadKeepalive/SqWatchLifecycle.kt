package uts.sdk.modules.sqUploadKeepalive

/**
 * 手表扫描生命周期
 * 用户清掉任务后标记已移除，直到 App 回到前台；移除期间不允许开始扫描。
 */
object SqWatchLifecycle {
    @Volatile private var taskRemoved = false

    // App 回到前台：清除移除标记
    fun resume() { taskRemoved = false }

    // 是否可以开始手表扫描
    fun prepareScan(): Boolean = !taskRemoved

    fun isTaskRemoved(): Boolean = taskRemoved

    // 服务 onTaskRemoved 调用：标记任务已移除
    fun releaseTask() { taskRemoved = true }
}
