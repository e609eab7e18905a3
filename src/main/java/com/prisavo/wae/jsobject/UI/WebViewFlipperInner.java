/*
 * Drives a carousel of pages over three WebView containers that the activity holds in
 * WebViewContainerList and shows through a ViewFlipper. The page list mUrls and two cursors,
 * mCurIndex into the list and mCurWebViewIndex into the containers, are static, so every instance
 * shares one carousel. Each cursor moves with wrap-around, and the containers one step either side
 * of the current one are loaded with the neighbouring pages. A move first updates the cursors and
 * reloads on the UI thread, waiting for that, then posts the slide animation and marks the new
 * current container as foreground and topView. show also sends "Foreground" through MessageManager
 * to the instance registered for that container.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

public class WebViewFlipperInner extends WaeSingletonJsObject {

    /**
     * Page URLs in carousel order; null until init or add creates the list, which is what isInited
     * tests.
     */
    private static ArrayList<String> mUrls;
    /**
     * Slide animations cached by name; four names are requested below.
     */
    private static HashMap<String, Animation> xAnimations = new HashMap<String, Animation>(4);
    private static int mAnimationTime = 1100;
    /**
     * Position in mUrls of the page on screen.
     */
    private static int mCurIndex;

    /**
     * Position in WebViewContainerList of the container on screen, kept within 0..2 by the wrap
     * helpers.
     */
    private static int mCurWebViewIndex;
    /**
     * Instances keyed by the hash code of the WebView they were attached to, so
     * notifyForegroundWebView can find the one living in the container now on screen.
     */
    private static HashMap<Integer, WaeSingletonJsObject> webviewFlipperObjects = new HashMap<Integer, WaeSingletonJsObject>(3); //for foreground

    @Override
    protected void setWebView(WaeWebView view) {
        // A later instance on the same WebView replaces the earlier entry, since the key is the
        // view's hash code.
        super.setWebView(view);
        try {
            webviewFlipperObjects.put(this.view.hashCode(), this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void init() {
    }

    public boolean isInited() {
        return mUrls != null;
    }

    /**
     * Accepts the page list once; a second call, or one after add created the list, logs and
     * returns false. Needs at least two URLs, since entries 0, 1 and the last are loaded into
     * containers 0, 1 and 2.
     */
    public boolean init(final String[] urls) {
        if (mUrls != null) {
            Log.w("wae", "this function can only call one times");
            return false;
        }
        // The activity's flipper of three containers is started on first use, on the UI thread.
        if (view.activity.WebViewContainerList == null) {
            // Waits so that WebViewContainerList exists before the loading step below reads it.
            runOnUiThreadAndWait(new Runnable() {
                public void run() {
                    view.activity.startWebViewInFlipper(urls[0]);
                }
            });
        }

        // Copied into a new list, so later changes to the caller's array do not reach the
        // carousel.
        mUrls = new ArrayList<String>(urls.length);
        mUrls.addAll(Arrays.asList(urls));

        runOnUiThreadAndWait(new Runnable() {
            public void run() {
                //Init visible webviewcontainer to unvisible webviewcontaner
                //First page has loaded html firstly: default Index.html
                WaeWebView webViewContainer = view.activity.WebViewContainerList.get(0);
                String firstPageUrl = mUrls.get(0);
                // Container 0 is reloaded only when it shows something other than the first page.
                if (!webViewContainer.getUrl().equals(firstPageUrl)) {
                    webViewContainer.loadUrl(firstPageUrl);
                }

                // 1 right page
                String rightNextPageUrl = mUrls.get(1);
                view.activity.WebViewContainerList.get(1).loadUrl(rightNextPageUrl);

                // -1 left page
                String leftPageUrl = mUrls.get(mUrls.size() - 1);

                // With urls {a, b, c, d}, containers 0, 1 and 2 hold a, b and d: current, right
                // and left neighbour, matching offsets +1 and -1 from mCurWebViewIndex 0 in
                // getWebViewIndexByOffset.
                view.activity.WebViewContainerList.get(2).loadUrl(leftPageUrl);
            }
        });

        return true;
    }

    /**
     * Inserts url at index, or appends for -1, and returns the position it took; other
     * out-of-range values make ArrayList.add throw. With no list yet, index is ignored and a
     * one-entry list is made, after which isInited is true and init refuses. Containers are not
     * reloaded here.
     */
    public int add(int index, String url) {
        if (mUrls == null) {
            mUrls = new ArrayList<String>(5);
            mUrls.add(url);
            return 0;
        }
        if (index == -1) {
            mUrls.add(url);
            return mUrls.size() - 1;
        } else {
            mUrls.add(index, url);
            return index;
        }
    }

    public int add(String url) {
        return add(-1, url);
    }

    /**
     * A missing list or out-of-range index gives an empty string; otherwise the removed URL is
     * returned.
     */
    public String remove(int index) {
        if (mUrls == null || index < 0 || index >= mUrls.size()) {
            Log.w("wae", "index is out of border ");
            return "";
        }

        return mUrls.remove(index);
    }

    /**
     * Advances one page with wrap-around: with 5 pages, index 4 moves to 0.
     */
    public void showNext() {

        // Indices move and the neighbouring page starts loading on the UI thread (where WebView
        // methods must run) before this returns; the animation is posted after.
        runOnUiThreadAndWait(new Runnable() {
            public void run() {
                calculateLoadingUrls(1);
            }
        });

        // Posted without waiting; the animation runs after this returns, reading mCurWebViewIndex
        // as already advanced.
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewFlipper webViewFlipper = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                webViewFlipper.setInAnimation(getAnimation("PUSH_LEFT_IN", 1.0f, 0.0f));
                webViewFlipper.setOutAnimation(getAnimation("PUSH_LEFT_OUT", 0.0f, -1.0f));
                webViewFlipper.showNext();
                view.activity.WebViewContainerList.get(mCurWebViewIndex).requestFocus();
            }
        });
    }

    /**
     * Steps back one page with wrap-around, index 0 moving to the last entry, sliding the new page
     * in from the left.
     */
    public void showPrevious() {

        runOnUiThreadAndWait(new Runnable() {
            public void run() {
                calculateLoadingUrls(-1);
            }
        });

        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                ViewFlipper webViewFlipper = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                webViewFlipper.setInAnimation(getAnimation("PUSH_RIGHT_IN", -1.0f, 0.0f));
                webViewFlipper.setOutAnimation(getAnimation("PUSH_RIGHT_OUT", 0.0f, 1.0f));
                webViewFlipper.showPrevious();
                view.activity.WebViewContainerList.get(mCurWebViewIndex).requestFocus();
            }
        });
    }

    public int getCurIndex() {
        return mCurIndex;
    }


    public int count() {
        if (mUrls == null) return 0;
        else return mUrls.size();
    }

    /**
     * Without animation only mCurIndex changes, and the current container and its two neighbours
     * reload in place. With animation a step of one goes to showNext or showPrevious; a longer
     * jump still rotates just one container in that direction and loads the target page into it.
     */
    public void show(int index, boolean animation) {
        try {
            if (mUrls == null) return;
            final String url = mUrls.get(index); // throws outside the list, before anything moves
            if (!animation) // webView load data
            {
                mCurIndex = index;

                runOnUiThreadAndWait(new Runnable() {
                    public void run() {
                        view.activity.WebViewContainerList.get(mCurWebViewIndex).loadUrl(mUrls.get(mCurIndex));
                        view.activity.WebViewContainerList.get(getWebViewIndexByOffset(1)).loadUrl(mUrls.get(getIndexByOffset(1)));
                        view.activity.WebViewContainerList.get(getWebViewIndexByOffset(-1)).loadUrl(mUrls.get(getIndexByOffset(-1)));
                    }
                });
                return;
            }

            for (WebView webview : view.activity.WebViewContainerList) {
            }

            // Direction follows the index alone, not the shorter way round: with 5 pages, going
            // from 4 to 0 takes the backward jump path rather than showNext.
            if (index > mCurIndex) {
                if (index - mCurIndex == 1) { //next
                    showNext();
                    return;
                }

                mCurIndex = index;
                // Both neighbour lookups read the updated mCurWebViewIndex, so with
                // mCurWebViewIndex 0 becoming 1, rightIndex is 2 and leftIndex is 0.
                mCurWebViewIndex = getWebViewIndexByOffset(1);
                int rightIndex = getWebViewIndexByOffset(1);
                int leftIndex = getWebViewIndexByOffset(-1);
                markCurrentContainer();
                view.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The target URL goes into the incoming container before the flip; the
                        // neighbours then reload from the new mCurIndex.
                        view.activity.WebViewContainerList.get(mCurWebViewIndex).loadUrl(url);
                        ViewFlipper webViewFlipper = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                        webViewFlipper.setInAnimation(getAnimation("PUSH_LEFT_IN", 1.0f, 0.0f));
                        webViewFlipper.setOutAnimation(getAnimation("PUSH_LEFT_OUT", 0.0f, -1.0f));
                        webViewFlipper.showNext();
                        view.activity.WebViewContainerList.get(mCurWebViewIndex).requestFocus();
                        view.activity.WebViewContainerList.get(rightIndex).loadUrl(mUrls.get(getIndexByOffset(1)));
                        view.activity.WebViewContainerList.get(leftIndex).loadUrl(mUrls.get(getIndexByOffset(-1)));
                    }
                });
            } else if (index < mCurIndex) {
                if (index - mCurIndex == -1) {
                    showPrevious();
                    return;
                }
                mCurIndex = index;
                mCurWebViewIndex = getWebViewIndexByOffset(-1);
                int rightIndex = getWebViewIndexByOffset(1);
                int leftIndex = getWebViewIndexByOffset(-1);
                markCurrentContainer();
                view.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        view.activity.WebViewContainerList.get(mCurWebViewIndex).loadUrl(url);
                        ViewFlipper webViewFlipper = (ViewFlipper) view.activity.getWebViewAnimationContainer();
                        webViewFlipper.setInAnimation(getAnimation("PUSH_RIGHT_IN", -1.0f, 0.0f));
                        webViewFlipper.setOutAnimation(getAnimation("PUSH_RIGHT_OUT", 0.0f, 1.0f));
                        webViewFlipper.showPrevious();
                        view.activity.WebViewContainerList.get(mCurWebViewIndex).requestFocus();
                        view.activity.WebViewContainerList.get(rightIndex).loadUrl(mUrls.get(getIndexByOffset(1)));
                        view.activity.WebViewContainerList.get(leftIndex).loadUrl(mUrls.get(getIndexByOffset(-1)));
                    }
                });
            }

            // index == mCurIndex
            else
                return;
        } catch (Exception e) {
            System.gc();
            e.printStackTrace();
        } finally {
            // Runs after every outcome, including the early returns and the equal-index case, so
            // the instance registered for the container at mCurWebViewIndex is told it is
            // foreground even when nothing moved.
            notifyForegroundWebView();
        }
    }


    /**
     * Builds a horizontal TranslateAnimation in self-relative units on the first request for a
     * name; from, to and the duration are read only then, so setAnimation affects only animations
     * not yet cached.
     */
    private Animation getAnimation(String animationName, Float from, float to) {
        if (xAnimations.size() > 6)
            xAnimations.clear();
        Animation animation = xAnimations.get(animationName);
        if (animation == null) {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(mAnimationTime);
            xAnimations.put(animationName, animation);
        }
        return animation;
    }

    /**
     * Duration in milliseconds for animations built after this call.
     */
    public void setAnimation(int animationTime) {
        mAnimationTime = animationTime;
    }

    /**
     * Single-wrap step of mCurIndex, with the same arithmetic as getIndexByOffset but storing the
     * result.
     */
    @Deprecated
    private void calculateIndex(int step) {
        int length = mUrls.size();
        int tmp = mCurIndex + step;
        if (tmp >= length)
            mCurIndex = tmp - length;
        else if (tmp < 0)
            mCurIndex = length + tmp;
        else
            mCurIndex = tmp;
    }

    /**
     * Wraps mCurIndex + offset into the list once, enough for offsets between -size and size: with
     * 5 pages, 4 + 1 gives 0 and 0 - 1 gives 4.
     */
    private int getIndexByOffset(int offset) {
        int length = mUrls.size();
        int tmp = mCurIndex + offset;
        if (tmp >= length)
            return tmp - length;
        else if (tmp < 0)
            return length + tmp;
        else
            return tmp;
    }

    /**
     * Stores a single-wrap step of mCurWebViewIndex over the three containers.
     */
    @Deprecated
    private void calculateVisibleWebViewIndex(int step) {
        // number of WebView containers the flipper rotates through
        final int webViewCount = 3;

        int tmp = mCurWebViewIndex + step;
        if (tmp >= webViewCount)
            mCurWebViewIndex = tmp - webViewCount;
        else if (tmp < 0)
            mCurWebViewIndex = tmp + webViewCount;
        else
            mCurWebViewIndex = tmp;
    }

    /**
     * Same single wrap over three containers: 2 + 1 gives 0 and 0 - 1 gives 2.
     */
    private int getWebViewIndexByOffset(int offset) {
        // number of WebView containers the flipper rotates through
        final int webViewCount = 3;

        int tmp = mCurWebViewIndex + offset;
        if (tmp >= webViewCount)
            return tmp - webViewCount;
        else if (tmp < 0)
            return tmp + webViewCount;
        else
            return tmp;
    }

    /**
     * Moves both cursors by next, preloads the page one further in that direction into the
     * container beyond the new current one, and frees the container that just slid out. Example
     * with 5 pages and next 1: page 4 in container 2 becomes page 0 in container 0; page 1 loads
     * into container 1, and container 2, now at offset -1, gets freeMemory.
     */
    private void calculateLoadingUrls(int next) {
        mCurIndex = getIndexByOffset(next);
        mCurWebViewIndex = getWebViewIndexByOffset(next);
        int webviewIndex;
        switch (next) {
            // A zero step leaves both cursors unchanged and returns before markCurrentContainer.
            case 0:
                return;
            case -1: {
                // Mirror of case 1: the container at offset -1 of the new current one receives the
                // page before it, and the container at offset +1, the one just slid out, is freed.
                int urlIndex = mCurIndex + next < 0 ? mUrls.size() - 1 : mCurIndex + next; // url index
                webviewIndex = mCurWebViewIndex + next < 0 ? 2 : mCurWebViewIndex + next; // load html page that is invisible
                view.activity.WebViewContainerList.get(webviewIndex).stopLoading();
                view.activity.WebViewContainerList.get(getWebViewIndexByOffset(1)).freeMemory(); // the one sliding out
                view.activity.WebViewContainerList.get(webviewIndex).loadUrl(mUrls.get(urlIndex));
                break;
            }
            case 1: {
                int urlIndex = mCurIndex + next >= mUrls.size() ? 0 : mCurIndex + next;
                webviewIndex = mCurWebViewIndex + next >= 3 ? 0 : mCurWebViewIndex + next;
                view.activity.WebViewContainerList.get(webviewIndex).stopLoading();
                view.activity.WebViewContainerList.get(getWebViewIndexByOffset(-1)).freeMemory();
                view.activity.WebViewContainerList.get(webviewIndex).loadUrl(mUrls.get(urlIndex));
                break;
            }
            default:
                break;
        }
        markCurrentContainer();
    }

    /** The container at mCurWebViewIndex is the one on screen: the only foreground one, and the one keys go to. */
    private void markCurrentContainer() {
        WaeWebView current = view.activity.WebViewContainerList.get(mCurWebViewIndex);
        for (WaeWebView container : view.activity.WebViewContainerList)
            container.isForeground = container == current;
        view.activity.topView = current;
    }

    /** Runs r on the UI thread and waits for it. */
    private void runOnUiThreadAndWait(Runnable r) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread, so this
        // works from there too; from another thread get() blocks until it has run. An exception
        // thrown by r reaches the caller wrapped in a RuntimeException.
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        view.activity.runOnUiThread(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void notifyForegroundWebView() {
        //mCurWebViewIndex is new foreground webview index
        WaeWebView webView = view.activity.WebViewContainerList.get(mCurWebViewIndex);
        // Containers with no registered instance get no message.
        WaeSingletonJsObject singleton = webviewFlipperObjects.get(webView.hashCode());
        if (singleton != null) MessageManager.sendMessage(webView, singleton.getObjectId(), "Foreground");
    }


}
