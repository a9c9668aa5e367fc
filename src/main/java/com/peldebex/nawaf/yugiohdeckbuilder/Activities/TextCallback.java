/*
 * Callback that receives text to show and a completion signal.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.Activities;

public interface TextCallback {
    void showText(CharSequence text);
    void onDone();
}
