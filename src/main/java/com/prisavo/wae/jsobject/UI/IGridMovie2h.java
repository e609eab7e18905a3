/*
 * Grid variant with five columns, no spacing and no selection highlight, whose rows also carry
 * quality and year and are bound to the griditemmovie2h layout. It keeps IGridBase's grid, key
 * handling and selection debounce, and overrides only the setup values, the hook, the adapter and
 * JSON loading.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridMovie2h extends IGridBase {
    @Override
    protected void init() {
        super.init();
        // Replaces the base spacing of 25 with 0 and keeps five columns; _create reads these
        // fields when it builds the grid.
        numColumn = 5;
        spacingV = 0;
        spacingH = 0;
    }

    @Override
    protected void _after_Create() {
        // A transparent selector hides the default selection highlight.
        igrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public SimpleAdapter2 getAdapter() {
        // Same binding as the base plus two keys: "quality" goes to item_q and "year" to item_y,
        // matched by index. "ts" is stored by addDataByJson but is not in this from-array.
        SimpleAdapter2 adapter =
                new SimpleAdapter2(
                        view.activity,
                        getData(),
                        R.layout.griditemmovie2h,
                        new String[]{"title", "image", "lock", "fav","quality","year"},
                        new int[]{R.id.item_title, R.id.item_image, R.id.item_lock, R.id.item_fav,R.id.item_q, R.id.item_y}) {
                    @Override
                    public boolean isOnMeasure() {
                        Log.d("IGRID","gridOnMeasure for getView : " + gridOnMeasure);
                        return gridOnMeasure;
                    }
                };
        return adapter;
    }

    @Override
    public void addDataByJson(String data_json) {
        try {
            final JSONArray jarr = new JSONArray(data_json);
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < jarr.length(); i++) {
                        if (!jarr.isNull(i)) {
                            try {
                                // A non-array element throws here and is skipped, while the
                                // remaining elements still load.
                                JSONArray item_j = jarr.getJSONArray(i);
                                if (item_j != null) {
                                    Map item = new HashMap();
                                    item.put("title", item_j.optString(0));
                                    item.put("image", item_j.optString(1));
                                    item.put("lock", item_j.optString(2));
                                    item.put("fav", item_j.optString(3));
                                    item.put("ts", item_j.optString(4));
                                    item.put("quality", item_j.optString(5));
                                    item.put("year",item_j.optString(6));
                                    items.add(item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
