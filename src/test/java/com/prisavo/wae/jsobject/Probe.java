/*
 * A page object for tests whose two echo methods return their converted arguments, so a test can
 * see how call arguments were turned into Java types.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.Arrays;

/** Test fixture: a page object whose methods hand back their converted arguments. */
public class Probe extends WaeAbstractJsObject {
    @Override
    protected void init() {
    }

    public String echo(int i, float f, boolean b, String s, String[] a) {
        return i + "|" + f + "|" + b + "|" + s + "|" + Arrays.toString(a);
    }

    /**
     * The one-argument overload returns the negation, so the result shows which echo received the
     * call.
     */
    public boolean echo(boolean b) {
        return !b;
    }
}
