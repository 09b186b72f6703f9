/*
 * Holds one release's version, optional build, rollout percent, bilingual notes and artifacts.
 */
package com.cyvara.vpn.core.update

data class UpdateRelease(
    val version: String,
    val build: Long?,
    val releaseDate: String,
    val rolloutPercent: Int,
    val notesZh: String,
    val notesEn: String,
    val artifacts: List<UpdateArtifact>,
)
