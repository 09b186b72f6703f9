/*
 * Exception with a fixed message and no cause or extra data.
 */
package com.cyvara.vpn.core.session

class QuotaExhaustedException : Exception("流量已用尽")
