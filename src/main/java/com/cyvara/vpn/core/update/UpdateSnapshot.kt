/*
 * Update state handed to callers, combining the requirement, target release fields and runtime
 * flags; its derived members decide connect blocking and which notes language to show.
 */
package com.cyvara.vpn.core.update

// 对外快照: 目标版本 + 扁平字段(version/notesZh/notesEn)+ 运行时字段(artifact/selfUpdate/dismissed/...)
data class UpdateSnapshot(
    val requirement: UpdateRequirement,
    val targetVersion: String?,
    val notesZh: String,
    val notesEn: String,
    val storeUrl: String,
    val artifact: UpdateArtifact?,
    val selfUpdate: Boolean,
    val channel: String = "stable",
    val dismissed: Boolean = false,
    val pendingInstall: Boolean = false,
    val targetBuild: Long = 0,
) {
    val blocksConnect: Boolean get() = requirement == UpdateRequirement.FORCED
    /**
     * Languages starting with "zh" prefer the Chinese notes and all others the English; a blank
     * choice falls back to the other language.
     */
    fun notes(language: String): String =
        if (language.startsWith("zh")) notesZh.ifBlank { notesEn } else notesEn.ifBlank { notesZh }
}
