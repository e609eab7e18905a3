/*
 * Builds a GridView on the UI thread over a list of string maps, which the SimpleAdapter2 from
 * getAdapter binds to the griditembase layout, and turns key, focus, selection, click and scroll
 * events into named messages sent through MessageManager with the item position. addData,
 * addDataByJson and clear change items only inside runOnUiThread, and update then notifies the
 * adapter and restores focus, so update belongs after the data calls. Column count and spacing
 * live in fields that _create applies when it builds the grid and applyToGrid reapplies later.
 * Selection reports are debounced through a Handler: each new selection cancels the pending
 * SelectEvent and posts another after delayMillis. Subclasses change the look through init,
 * getAdapter and _after_Create.
 */
package com.prisavo.wae.jsobject.UI;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridBase extends IView {
    /**
     * Message.what code for the delayed selection report; the handler built in _create matches it
     * and sends "Selected" with msg.arg1 as the position.
     */
    static public int SelectEvent = 100;
    /**
     * Column count given to setNumColumns when the grid is built; setNumColumn changes it
     * afterwards.
     */
    int numColumn = 5;
    /**
     * Debounce delay in milliseconds for "Selected". At zero or less, onItemSelected sends at
     * once, while the focus-gain path still posts its message with this delay.
     */
    public int delayMillis = 500;

    @Override
    protected void init() {
        super.init();
    }

    /**
     * Mirrors the grid's focus as passed to its focus listener. onItemSelected drops selections
     * while this is false, so selection changes made without focus send no "Selected".
     */
    public boolean isFocused = false;

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Returns the live list itself, so the adapter built from it sees every later change to items.
     */
    List<Map<String, Object>> getData() {
        return items;
    }

    /**
     * The list is changed on the UI thread, where the adapter reads it; the grid redraws only
     * after update notifies the adapter.
     */
    public void clear() {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
            }
        });
    }

    /**
     * Appends one row with the five keys the adapter binds. The map is filled on the caller's
     * thread and added on the UI thread, so rows queued from one thread keep their call order.
     */
    public void addData(String title, String image, String lock, String fav, String ts) {
        final Map item = new HashMap();
        item.put("title", title);
        item.put("image", image);
        item.put("lock", lock);
        item.put("fav", fav);
        item.put("ts", ts);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.add(item);
            }
        });
    }

    /**
     * Replaces the whole list. Each element is an array [title, image, lock, fav, ts]. Missing
     * positions become "" through optString. Null or non-array elements are skipped. If the string
     * itself fails to parse, the exception is thrown before clear() and items stays as it was.
     * The rows are read on the calling thread and replace items on the UI thread, as addData adds.
     */
    public void addDataByJson(String data_json) {
        try {
            JSONArray jarr = new JSONArray(data_json);
            final List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = 0; i < jarr.length(); i++) {
                // isNull is also true for JSON null, so "[null, ["a","b"]]" gives exactly one row.
                if (!jarr.isNull(i)) {
                    try {
                        // getJSONArray throws for an element that is not an array, such as a plain
                        // string; the inner catch logs it and the loop goes on with the next
                        // element.
                        JSONArray item_j = jarr.getJSONArray(i);
                        if (item_j != null) {
                            Map item = new HashMap();
                            item.put("title", item_j.optString(0));
                            item.put("image", item_j.optString(1));
                            item.put("lock", item_j.optString(2));
                            item.put("fav", item_j.optString(3));
                            item.put("ts", item_j.optString(4));
                            rows.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Clearing and adding happen in one UI-thread task, so no other UI-thread work sees
            // the list empty between the two steps.
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    items.clear();
                    items.addAll(rows);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only refreshes the view. Because the data calls and this method all post to the UI thread,
     * calls made from one thread are handled in the order they were made.
     */
    public void update() {
        Log.d("ILIST", "grid update , data size: " + items.size());
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Focus is read before the visibility check; a grid that is not VISIBLE is neither
                // refreshed nor refocused.
                boolean hasFocus = hasFocus();
                if(iview.getVisibility() != View.VISIBLE)
                    return;
                Log.d("ILIST", "grid update , hasfocus: " + hasFocus);
                gridAdapter.notifyDataSetChanged();
                // After a data change a focused grid takes focus again, becomes the activity's
                // topView and sends "Focus". An unfocused one is made non-focusable, which keeps
                // D-pad focus search from landing on it until a later update.
                if (hasFocus) {
                    iview.setFocusable(true);
                    iview.setFocusableInTouchMode(true);
                    iview.requestFocus();
                    view.activity.topView = iview;
                    MessageManager.sendMessage(view,objectId,"Focus");
                } else {
                    iview.setFocusable(false);
                }
                igrid.invalidate();
                Log.d("ILIST", "grid update , gridAdapter.notifyDataSetChanged " + gridAdapter);
            }
        });
    }

    /**
     * Does nothing until _create's UI task has built the adapter, and the value is not stored for
     * later.
     */
    public void setPerferWidth(int perferwidth) {
        if (gridAdapter != null) {
            gridAdapter.setPerferWidth(perferwidth);
        }
    }

    /**
     * Returns true to consume a key, false to let GridView handle it. Moves that would leave the
     * grid, plus back, escape, enter and center, are sent as "Keydown" with the key code and the
     * selected position.
     */
    private boolean on_grid_keydown(GridView grid, int keyCode) {
        Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // With 5 columns, positions 0, 5 and 10 start their rows, so sel % 5 == 0 there
                // and left is reported instead of moving.
                int numcol = grid.getNumColumns();
                if (numcol == 0)
                    return false;
                int sel = grid.getSelectedItemPosition();
                if (sel % numcol == 0) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                    return true;
                }
            }
            break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int sel = grid.getSelectedItemPosition();
                // Right on the last item is reported. Right at a row's end, e.g. position 4 with 5
                // columns, is consumed without a message, so the selection stays where it is.
                if (sel == grid.getCount() - 1) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                    return true;
                }
                int numcol = grid.getNumColumns();
                if (sel % numcol == numcol - 1)
                    return true;
            }
            break;
            case KeyEvent.KEYCODE_DPAD_UP: {
                int sel = grid.getSelectedItemPosition();
                int numcol = grid.getNumColumns();
                Log.d("IGRID", "onkey KEYCODE_DPAD_UP : " + sel + " : " + numcol);

                // Up on the first row (sel < numcol) is reported. Otherwise the first vertical
                // press after a reset reaches the grid and raises updown_keycount to 1. Every
                // later up or down is then consumed until a selection, focus gain or click resets
                // the count, so the selection moves at most one row per selection change.
                if (sel < numcol) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                    return true;
                } else if(updown_keycount++ > 0)
                    return true;
            }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
                int sel = grid.getSelectedItemPosition();
                int numcol = grid.getNumColumns();
                // Rows are rounded up: 12 items in 5 columns give (12-1)/5+1 = 3 rows. Position 10
                // gives 10/5+1 = 3, so down there is reported rather than moved.
                int rowCount = (grid.getCount() - 1) / numcol + 1;
                if ((sel / numcol) + 1 == rowCount) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                    return true;
                } else if(updown_keycount++ > 0)
                    return true;
            }
            break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter and center send "Keydown" and then "Click" for the selected position, and
                // the key is consumed.
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                MessageManager.sendMessage(view, objectId, "Click", grid.getSelectedItemPosition());
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, grid.getSelectedItemPosition());
                return true;
            default:
                break;
        }

        Log.d("IGRID", "setOnKeyListener onkey down return false : " + keyCode);
        return false;
    }

    @Override
    public void _create() {
        // The guard tests iview, which is assigned only as the last step of the UI task posted
        // below.
        if (iview != null)
            return;
        if (handler == null) {
            // The no-argument Handler is bound to the looper of the thread that calls _create; it
            // turns the debounced SelectEvent into "Selected" with arg1.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SelectEvent) {
                        int pos = msg.arg1;
                        MessageManager.sendMessage(view, objectId, "Selected", pos);
                    }

                    super.handleMessage(msg);
                }
            };
        }

        view
                .activity
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                igrid =
                                        new GridView(view.activity) {
                                            int keydown = -1;
                                            @Override
                                            public boolean onKeyUp(int keyCode, KeyEvent event) {
                                                // Sends "KeyLongPress" only when keydown equals the
                                                // released key, and resets keydown to -1 on both
                                                // branches.
                                                if(keydown == keyCode) {
                                                    MessageManager.sendMessage(view,objectId,"KeyLongPress",keyCode, getSelectedItemPosition());
                                                    keydown = -1;
                                                    return true;
                                                }
                                                keydown = -1;
                                                return super.onKeyUp(keyCode, event);
                                            }
                                            @Override
                                            public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                                                Log.d("GridView","get keydown long press " + keyCode);
                                                // Sends "KeyLongPress" with the key and the selected
                                                // position, and consumes the event.
                                                MessageManager.sendMessage(view,objectId,"KeyLongPress",keyCode,getSelectedItemPosition());
                                                return true;
                                            }

                                            @Override
                                            public boolean onKeyDown(int keyCode, KeyEvent event) {
                                                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                                                {
                                                    Log.d("GridView", "get keydown " + keyCode);
                                                    // Marking the event as tracked is what lets key
                                                    // dispatch call onKeyLongPress for a held center or
                                                    // enter key.
                                                    event.startTracking();
                                                }
                                                return super.onKeyDown(keyCode, event);
                                            }

                                            // Lets the adapter know its getView calls come from measuring.
                                            @Override
                                            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                                                // The flag is true only while super.onMeasure runs,
                                                // so isOnMeasure reads true only for getView calls
                                                // made during measuring.
                                                gridOnMeasure = true;
                                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                                gridOnMeasure = false;
                                            }
                                        };
                                igrid.setNumColumns(numColumn);
                                // STRETCH_COLUMN_WIDTH spreads leftover width across the columns,
                                // so column width follows the grid's width.
                                igrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

                                igrid.setHorizontalSpacing(spacingH);
                                igrid.setVerticalSpacing(spacingV);
                                igrid.setVerticalScrollBarEnabled(false);

                                igrid.setOnFocusChangeListener(
                                        new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                // Losing focus sends "Blur" and leaves any pending
                                                // SelectEvent queued. Gaining focus schedules
                                                // "Selected" for the current position after
                                                // delayMillis, replacing any pending one.
                                                isFocused = hasFocus;
                                                if (!isFocused) {
                                                    MessageManager.sendMessage(view, objectId, "Blur");
                                                    return;
                                                }
                                                handler.removeMessages(SelectEvent);
                                                Message msg = new Message();
                                                msg.what = SelectEvent;
                                                msg.arg1 = igrid.getSelectedItemPosition();
                                                handler.sendMessageDelayed(msg, delayMillis);
                                                // Resetting the count lets the first up or down
                                                // after focus move the selection.
                                                updown_keycount = 0;
                                            }
                                        });

                                igrid.setOnKeyListener(
                                        new View.OnKeyListener() {
                                            @Override
                                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                // Only key-downs are handled here; returning false
                                                // lets key-ups and other actions go on to the grid's
                                                // own handlers.
                                                if (event.getAction() != KeyEvent.ACTION_DOWN)
                                                    return false;
                                                // Center and enter report on their first key-down, which is
                                                // consumed here and so is tracked here. Held, their repeats go
                                                // to the grid's own key handling, where onKeyLongPress fires.
                                                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                                                    if (event.getRepeatCount() > 0) {
                                                        event.dispatch(igrid, v.getKeyDispatcherState(), igrid);
                                                        return true;
                                                    }
                                                    v.getKeyDispatcherState().startTracking(event, igrid);
                                                }
                                                return on_grid_keydown(igrid, keyCode);
                                            }
                                        });

                                igrid.setOnItemSelectedListener(
                                        new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(
                                                    AdapterView<?> parent, View view, int position, long id) {
                                                // Any selection change, focused or not, resets the
                                                // count so that the next vertical key moves the
                                                // selection again.
                                                updown_keycount = 0;
                                                Log.d("IGRID","IGRID item selected : " + position + " : " + id + " foucsed: " + isFocused);
                                                if (!isFocused)
                                                    return;

                                                if(delayMillis <= 0) {
                                                    MessageManager.sendMessage(IGridBase.this.view, objectId, "Selected", position);
                                                    return;
                                                }

                                                // Removing the pending message before posting keeps
                                                // only the latest position. Moving 0, 1, 2 within
                                                // 500 ms sends a single "Selected" for 2.
                                                handler.removeMessages(SelectEvent);
                                                Message msg = new Message();
                                                msg.what = SelectEvent;
                                                msg.arg1 = position;
                                                handler.sendMessageDelayed(msg, delayMillis);
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {}
                                        });

                                igrid.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(
                                                    AdapterView<?> parent, View view, int position, long id) {
                                                updown_keycount = 0;
                                                MessageManager.sendMessage(IGridBase.this.view, objectId, "Click", position);
                                            }
                                        });

                                igrid.setOnScrollListener(
                                        new AbsListView.OnScrollListener() {
                                            // cidx holds the first visible item from the last
                                            // onScroll, and -1 until onScroll first runs. When
                                            // scrolling goes idle, that item is selected, reported
                                            // as "Selected", and the grid requests focus.
                                            int cidx = -1;
                                            @Override
                                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                                if(scrollState != SCROLL_STATE_IDLE)
                                                    return;
                                                if(cidx == -1)
                                                    return;
                                                igrid.setSelection(cidx);
                                                MessageManager.sendMessage(IGridBase.this.view, objectId, "Selected", cidx);
                                                igrid.requestFocus();
                                            }

                                            @Override
                                            public void onScroll(
                                                    AbsListView view,
                                                    int firstVisibleItem,
                                                    int visibleItemCount,
                                                    int totalItemCount) {
                                                cidx = firstVisibleItem;
                                            }
                                        });

                                // getAdapter is overridable, and the subclasses use it to swap the
                                // item layout. gridAdapter becomes non-null here, and getItemCount
                                // and getSelectedItemPosition test it.
                                gridAdapter = getAdapter();
                                igrid.setAdapter(gridAdapter);

                                // _after_Create runs before iview is assigned, so a hook reaches
                                // the grid through igrid, as the subclasses do.
                                _after_Create();
                                iview = igrid;
                            }
                        });
    }

    /**
     * Rows shown by the grid. The adapter holds this same list, and every change in the shown code
     * runs on the UI thread.
     */
    List<Map<String, Object>> items = new ArrayList<>();
    Handler handler = null;
    SimpleAdapter2 gridAdapter = null;
    /**
     * Counts vertical presses since the last reset by selection, focus gain or click;
     * on_grid_keydown uses it to let one press through per selection change.
     */
    int updown_keycount = 0;

    /**
     * Gaps in pixels between columns (H) and rows (V); subclasses can change them in init before
     * the grid is built.
     */
    int spacingH = 25;
    int spacingV = 25;
    /**
     * True only while the grid's onMeasure runs; the adapter reads it through isOnMeasure.
     */
    boolean gridOnMeasure = false;
    /**
     * Holds the same GridView as iview once _create's task has run. It is set earlier than iview,
     * so listeners and _after_Create can already use it.
     */
    GridView igrid = null;

    public void setSpacing(int space) {
        spacingV = spacingH = space;
        applyToGrid();
    }

    public void setVSpacing(int space) {
        spacingV = space;
        applyToGrid();
    }

    public void setHSpacing(int space) {
        spacingH = space;
        applyToGrid();
    }

    public void setNumColumn(int num) {
        numColumn = num;
        applyToGrid();
    }

    /**
     * The grid takes the column count and spacings on the UI thread. Before creation only the fields are stored, and
     * they are applied when the grid is built.
     */
    private void applyToGrid() {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridView grid = (GridView) iview;
                if (grid == null) return;
                grid.setNumColumns(numColumn);
                grid.setHorizontalSpacing(spacingH);
                grid.setVerticalSpacing(spacingV);
            }
        });
    }

    /**
     * Hook run on the UI thread after the grid, its listeners and its adapter are set up, and
     * before iview is assigned; it does nothing here.
     */
    protected void _after_Create() {

    }

    /**
     * Each key in the from-array is bound to the view ID at the same index in the to-array of
     * griditembase, e.g. "image" to item_image. isOnMeasure reports gridOnMeasure to the adapter.
     */
    public SimpleAdapter2 getAdapter() {
        SimpleAdapter2 adapter =
                new SimpleAdapter2(
                        view.activity,
                        getData(),
                        R.layout.griditembase,
                        new String[]{"title", "image", "lock", "fav", "ts"},
                        new int[]{R.id.item_title, R.id.item_image, R.id.item_lock, R.id.item_fav, R.id.item_ts}) {
                    @Override
                    public boolean isOnMeasure() {
                        Log.d("IGRID","gridOnMeasure for getView : " + gridOnMeasure);
                        return gridOnMeasure;
                    }
                };
        return adapter;
    }

    public int getItemCount() {
        // Returns -1 until the adapter exists, otherwise the adapter's count.
        if (gridAdapter == null) return -1;
        return gridAdapter.getCount();
    }

    /**
     * Returns -1 before the adapter exists; otherwise GridView's selected position, which is
     * itself -1 (INVALID_POSITION) when nothing is selected.
     */
    public int getSelectedItemPosition() {
        if (gridAdapter == null) return -1;
        GridView grid = (GridView) iview;
        return grid.getSelectedItemPosition();
    }

    public void setVerticalScrollBarEnabled(final boolean enable)
    {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iview.setVerticalScrollBarEnabled(enable);
            }
        });
    }

    /**
     * Selects pos on the UI thread and sends "Selected" at once, without the delayMillis debounce.
     * Before the grid exists it only logs a warning.
     */
    public void selectItem(final int pos)
    {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(iview == null)
                {
                    Log.w("wae","The View isn't exist,you can't show it!");
                    return;
                }
                GridView grid = (GridView) iview;
                grid.setSelection(pos);
                MessageManager.sendMessage(view, objectId, "Selected", pos);
            }
        });
    }
}
