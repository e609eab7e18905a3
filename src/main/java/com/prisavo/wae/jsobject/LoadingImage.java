/*
 * Exposes one static flag to the page through isLoading(); it starts true and, being static, a
 * single write reaches every instance.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;

/** Tells the page whether the launcher's loading (welcome) image still covers it; the launcher clears the flag. */
public class LoadingImage extends WaeAbstractJsObject {
    public static boolean m_IsLoading = true;

    @Override
    protected void init() {
    }

    public boolean isLoading() {
        return m_IsLoading;
    }
}
