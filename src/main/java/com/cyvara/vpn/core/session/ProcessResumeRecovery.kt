/*
 * Requests session recovery with ProcessResume as the reason and ignores any failure.
 */
package com.cyvara.vpn.core.session

class ProcessResumeRecovery(private val repository: SessionRepository) {
    suspend fun execute() {
        runCatching { repository.requestRecovery(RecoveryReason.ProcessResume) }
    }
}
