/*
 * Stand-in for the third-party ActionsContentView library view (shared.ui.actionscontentview),
 * which no package registry serves. Written from the app's calls only: the first child is the
 * actions panel, the second the content. With the actions shown, the panel sits on the left and
 * the content is pushed right beside it; otherwise the content fills the view.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ActionsContentView extends ViewGroup {
    private boolean actionsShown;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public boolean isContentShown() {
        return !actionsShown;
    }

    public void showActions() {
        setActionsShown(true);
    }

    public void showContent() {
        setActionsShown(false);
    }

    public void toggleActions() {
        setActionsShown(!actionsShown);
    }

    private void setActionsShown(boolean shown) {
        if (actionsShown != shown) {
            actionsShown = shown;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The panel keeps an exact layout_width; otherwise it takes three quarters of the view.
        int actionsWidth = getChildAt(0).getLayoutParams().width;
        if (actionsWidth <= 0) {
            actionsWidth = width * 3 / 4;
        }
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(actionsWidth, MeasureSpec.EXACTLY), h);
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View actions = getChildAt(0);
        View content = getChildAt(1);
        int actionsWidth = actions.getMeasuredWidth();
        // A hidden panel is laid out left of the view, where it is clipped away.
        int actionsLeft = actionsShown ? 0 : -actionsWidth;
        actions.layout(actionsLeft, 0, actionsLeft + actionsWidth, b - t);
        int contentLeft = actionsLeft + actionsWidth;
        content.layout(contentLeft, 0, contentLeft + content.getMeasuredWidth(), b - t);
    }
}
