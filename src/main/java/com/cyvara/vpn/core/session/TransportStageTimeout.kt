package com.cyvara.vpn.core.session

/** Thrown when a transport stage does not complete within its time window. */
class TransportStageTimeout : Exception("传输阶段超时")
