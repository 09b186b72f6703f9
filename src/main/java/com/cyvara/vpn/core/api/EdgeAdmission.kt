package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node

/**
 * 边缘授权：[publicKey] 是本次会话的本地公钥。
 */

interface EdgeAdmission {
    /** 把本地公钥连同连接响应中的授权提交给该节点边缘。 */
    suspend fun admit(node: Node, response: ConnectResponse, publicKey: String)
}
