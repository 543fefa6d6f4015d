/*
 * Stand-in for the WeChat OpenSDK's ConstantsAPI (com.tencent.mm.opensdk.constants); the real
 * SDK's classes fail bytecode verification on this JVM.
 * What it really does: holds the command type of a pay request/response.
 */
package com.tencent.mm.opensdk.constants;

/**
 * Command types exchanged with WeChat.
 */
public final class ConstantsAPI {

    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
