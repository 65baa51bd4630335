package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG push's "notification shown" result.
 */
public class XGPushShowedResult {
}
