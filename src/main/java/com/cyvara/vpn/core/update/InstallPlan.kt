package com.cyvara.vpn.core.update

/** What [UpdateInstallGate.plan] allows to be done with a downloaded package. */
enum class InstallPlan { OPEN_STORE, REJECT_BYTES, REJECT_CERT, INSTALL }
