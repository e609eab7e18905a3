/*
 * show() arms the page's WebView on the UI thread: it stores the input type, installs a close
 * listener, makes this the activity's mInput and asks the input method to show. hide() undoes each
 * of these. The close listener calls hide() before sending "Close", so the page hears of it only
 * after the state is reset.
 */
package com.prisavo.wae.jsobject.UI;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

/**
 * Opens the soft keyboard on the page's WebView with the given input type (-1: the WebView's numeric default).
 * While shown it is the activity's mInput; when the user closes the keyboard (Back or Enter) the page gets "Close".
 */
public class SoftInput extends WaeAbstractJsObject {
    @Override
    protected void init() {
    }

    public void show(final int inputType) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.custume_inputtype = inputType;
                // Replaced on every show(), so only the latest SoftInput hears the close.
                view.onImeClosedListener = new Runnable() {
                    @Override
                    public void run() {
                        hide();
                        MessageManager.sendMessage(view, objectId, "Close");
                    }
                };
                view.activity.mInput = SoftInput.this;
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // restartInput makes the input method read the view's editor info again, so the
                // new input type applies even to a keyboard already open.
                imm.restartInput(view);
                imm.showSoftInput(view, 0);
            }
        });
    }

    public void hide() {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves mInput alone if another SoftInput took over after this one.
                if (view.activity.mInput == SoftInput.this) view.activity.mInput = null;
                view.onImeClosedListener = null;
                view.custume_inputtype = -1;
                InputMethodManager imm = (InputMethodManager) view.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    @Override
    public void destory() {
        // Hides only while this object is still the active input, so another object's keyboard
        // stays open.
        if (view.activity.mInput == this) hide();
        super.destory();
    }
}
