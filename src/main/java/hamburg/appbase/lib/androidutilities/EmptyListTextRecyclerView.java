/*
 * A RecyclerView that shows an empty-list text view in its place while its adapter is missing or
 * has no items. The empty view is inflated at construction and styled from attributes. It is added
 * to the parent as a sibling on first attach. In a ConstraintLayout it either takes the list's own
 * constraints or is constrained to the parent. setAdapter registers an observer, so every data
 * change runs updateEmptyState, which swaps visibility between the list and the empty view.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyListTextRecyclerView extends RecyclerView {

    /**
     * Inflated without a parent; it joins the hierarchy only in onAttachedToWindow, once this list
     * has a parent.
     */
    private View emptyView;
    /**
     * Applies only when the parent is a ConstraintLayout; otherwise the empty view is added with
     * default parameters.
     */
    private boolean centerInParent = false;

    public EmptyListTextRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(@Nullable AttributeSet attrs) {

        emptyView = inflate(getContext(), R.layout.empty_list_recyclerview, null);

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EmptyListTextRecyclerView, 0, 0);
            int text_res_id = a.getResourceId(R.styleable.EmptyListTextRecyclerView_empty_list_text, -1);
            if (text_res_id != -1)
                ((CustomFontTextView)emptyView.findViewById(R.id.emptytext)).setText(text_res_id);
            // The attribute defaults to the field's current value, false.
            centerInParent = a.getBoolean(R.styleable.EmptyListTextRecyclerView_center_in_parent, centerInParent);
            int text_color_res_id = a.getResourceId(R.styleable.EmptyListTextRecyclerView_empty_list_text_color, -1);
            if (text_color_res_id != -1)
                ((CustomFontTextView)emptyView.findViewById(R.id.emptytext)).setTextColor(ContextCompat.getColor(getContext(), text_color_res_id));
        }
    }

    /**
     * Acts only on a change of state, using the empty view's visibility as the current state.
     * Example: the adapter drops to 0 items while the empty view is GONE, so the list hides and
     * the text shows. When items come back while the text is VISIBLE, the list shows again.
     * Repeated calls in the same state do nothing.
     */
    public void updateEmptyState() {
        if ((getAdapter() == null || getAdapter().getItemCount() == 0) && emptyView.getVisibility() == GONE) {
            setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        } else if (getAdapter() != null && getAdapter().getItemCount() > 0 && emptyView.getVisibility() == VISIBLE) {
            setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        ViewParent parent = getParent();
        // The getParent check adds the empty view only once, so detaching and reattaching does not
        // add it a second time.
        if (parent != null && emptyView.getParent() == null) {
            if (parent instanceof ConstraintLayout) {
                ConstraintLayout.LayoutParams child_lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                if (centerInParent) {
                    child_lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    child_lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    child_lp.rightToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    child_lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    // Copies the list's own constraints so the empty text occupies the same area
                    // the list does.
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)getLayoutParams();
                    child_lp.topToTop = lp.topToTop;
                    child_lp.topToBottom = lp.topToBottom;
                    child_lp.leftToLeft = lp.leftToLeft;
                    child_lp.leftToRight = lp.leftToRight;
                    child_lp.rightToLeft = lp.rightToLeft;
                    child_lp.rightToRight = lp.rightToRight;
                    child_lp.bottomToBottom = lp.bottomToBottom;
                    child_lp.bottomToTop = lp.bottomToTop;
                }
                ((ViewGroup) parent).addView(emptyView, child_lp);
            } else {
                ((ViewGroup) parent).addView(emptyView);
            }
            // Hidden, then updateEmptyState() decides, since an adapter set before attaching
            // had no empty view in place to show.
            emptyView.setVisibility(GONE);
            updateEmptyState();
        }
    }

    /**
     * Each call registers a new observer on the given adapter before handing it to the base class.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        // Every change to the adapter's data re-evaluates the empty state. A null adapter (a
        // cleared list) has no data to observe.
        if (adapter != null)
        adapter.registerAdapterDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        });

        super.setAdapter(adapter);

        // Evaluates the state at once, since setting an adapter does not itself trigger the
        // observer.
        updateEmptyState();
    }

    /**
     * Overrides any text set through the empty_list_text attribute.
     */
    public void setEmptyListTextResourceId(int resourceId) {
        ((CustomFontTextView)emptyView.findViewById(R.id.emptytext)).setText(resourceId);
    }
}
