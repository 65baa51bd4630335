package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG push's "notification clicked" result.
 */
public class XGPushClickedResult {
}
