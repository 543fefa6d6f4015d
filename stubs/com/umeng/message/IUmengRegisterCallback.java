/*
 * Stand-in for the Umeng push SDK's IUmengRegisterCallback (com.umeng.message); the real SDK's
 * classes fail bytecode verification on this JVM.
 * What it really does: the callback PushAgent.register answers on the main thread.
 */
package com.umeng.message;

/**
 * Result of a push registration.
 */
public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorDesc);
}
