/*
 * Exception with a fixed message and no cause or extra data.
 */
package com.cyvara.vpn.core.session

class NoNodeSelectedException : Exception("请先选择节点")
