/*
 * Stand-in for the combined-space settings of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52. Not the original library. This stand-in computes no shared
 * sub-results, so the switch is only kept for callers that set it.
 */
package com.evbevex.obfuscate.idbkexg52;

public class _AndOrSpace {
    private static volatile boolean commonSubexpressionCache = true;

    public static void enableCommonSubexpressionCache(boolean enable) {
        commonSubexpressionCache = enable;
    }
}
