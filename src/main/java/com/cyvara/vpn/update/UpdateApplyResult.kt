package com.cyvara.vpn.update

/** How an update action ended; MainActivity shows a message for the last three. */
enum class UpdateApplyResult { OpenedStore, HandedToInstaller, NeedsInstallPermission, Rejected, Failed }
