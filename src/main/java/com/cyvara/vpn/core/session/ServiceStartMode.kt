/*
 * Whether the service should request sticky or non-sticky restart behaviour.
 */
package com.cyvara.vpn.core.session

enum class ServiceStartMode {
    Sticky,
    NotSticky,
}
