package in.mpo.mpokiosk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that, when expanded, measures itself to the full height of all
 * its items, so it can be placed inside a ScrollView.
 */
public class ExpandableHeightListView extends ListView {

	boolean expanded = false;

	public ExpandableHeightListView(Context context) {
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ExpandableHeightListView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * When expanded, measures with the largest possible height so every row
	 * is laid out, and fixes the layout height to the measured height.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec, whose top two bits
			// hold the mode. AT_MOST lets the list take the full height of its rows.
			int expandSpec = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			// The measured height is stored in the layout params so later passes keep it. The view
			// must already have layout params, i.e. be added to a parent.
			params.height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Sets whether the list measures to its full content height.
	 * 
	 * @param expanded
	 *            should the listview be expanded?
	 */
	public void setExpanded(boolean expanded) {
		// Takes effect on the next measure pass. No relayout is requested here.
		this.expanded = expanded;

	}
}
