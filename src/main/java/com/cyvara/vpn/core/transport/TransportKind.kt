package com.cyvara.vpn.core.transport

/** Тип транспорта узла. */
enum class TransportKind { REALITY, HYSTERIA2, WIREGUARD }
