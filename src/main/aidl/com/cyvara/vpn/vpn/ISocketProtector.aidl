package com.cyvara.vpn.vpn;

interface ISocketProtector {
    boolean protectFd(in ParcelFileDescriptor fd);
}
