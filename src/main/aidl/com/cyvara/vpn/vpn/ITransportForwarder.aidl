package com.cyvara.vpn.vpn;

import com.cyvara.vpn.vpn.ISocketProtector;

interface ITransportForwarder {
    void setProtector(ISocketProtector protector);
    String start(String config);
    void stop();
}
