package uts.sdk.modules.sqWatchNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 已安装应用项
 */
open class SqInstalledApp(
	/** 应用包名，如 com.tencent.mm */
	@JsonNotNull
	open var pkg: String,

	/** 应用显示名 */
	@JsonNotNull
	open var name: String,

	/** 应用图标 */
	@JsonNotNull
	open var icon: String
) : UTSObject()
