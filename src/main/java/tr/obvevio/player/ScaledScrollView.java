/*
 * Scroll view whose height is capped at 80% of the screen height: onMeasure always replaces the
 * parent's height spec with AT_MOST, so a 2000 px screen caps it at 1600 px.
 */
package tr.obvevio.player;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

class ScaledScrollView extends ScrollView {
        ScaledScrollView(Context c) { super(c); }
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int maxH = Math.round(getResources().getDisplayMetrics().heightPixels * 0.80f);
            super.onMeasure(wSpec, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST));
        }
    }
