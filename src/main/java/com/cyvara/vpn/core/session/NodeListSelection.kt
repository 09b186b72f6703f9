package com.cyvara.vpn.core.session

/**
 * Only Pick and Switch allow selection, and Busy gives no hint.
 */
enum class NodeListSelection {
    Pick,
    Switch,
    Switching,
    Locked,
    Busy,
}
