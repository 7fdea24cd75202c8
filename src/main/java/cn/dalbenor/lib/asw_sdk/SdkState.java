/*
 * Three SDK states: none, registering and working.
 */
package cn.dalbenor.lib.asw_sdk;

public enum SdkState {
    None,
    Registering,
    Working
}
