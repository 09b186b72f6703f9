package com.cyvara.vpn.core.crypto

/** 节点列表签名异常。 */
class NodeListSignatureException(message: String) : Exception(message)
