/*
 * Rejects every node list as malformed, whatever its content. The message says that no signed
 * service directory is configured.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.crypto.NodeListVerifyResult
import kotlinx.serialization.json.JsonElement

internal object UnconfiguredNodeListVerifier : NodeListVerifier {
    override fun verify(it: JsonElement) = NodeListVerifyResult.malformed("未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，不能回退到共享 HMAC，也不能使用模拟器地址。")
}
