// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview), which no
// registry here serves: only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * The overlay of one item: the mask colour over the whole content view except the target's
 * rectangle, with the content text and a dismiss button beside the target. It takes every touch,
 * so only the button lets the user on.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final View target;
    private final RectangleShape shape;
    private final long fadeDuration;
    private final Paint maskPaint = new Paint();
    private final Rect targetRect = new Rect();
    private final LinearLayout contentLayout;

    MaterialShowcaseView(Activity activity, View target, String content, String dismissText,
                         ShowcaseConfig config, final Runnable onDismiss) {
        super(activity);
        this.target = target;
        this.shape = config.getShape();
        this.fadeDuration = config.getFadeDuration();
        maskPaint.setColor(config.getMaskColor());
        setWillNotDraw(false);
        setClickable(true);

        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        contentLayout.setPadding(padding, padding, padding, padding);

        TextView contentText = new TextView(activity);
        contentText.setText(content);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(16);
        contentText.setGravity(Gravity.CENTER);
        contentLayout.addView(contentText);

        Button dismissButton = new Button(activity);
        dismissButton.setText(dismissText);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismiss.run();
            }
        });
        contentLayout.addView(dismissButton);

        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void show(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        contentView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setAlpha(0f);
        animate().alpha(1f).setDuration(fadeDuration);
    }

    void hide() {
        animate().cancel();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    // target's rectangle in this view's coordinates, sized by the shape; empty when not laid out
    private void updateTargetRect() {
        if (target.getWidth() == 0 || target.getHeight() == 0 || !target.isShown()) {
            targetRect.setEmpty();
            return;
        }
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        int width = shape.getWidth() > 0 ? shape.getWidth() : target.getWidth();
        int height = shape.getHeight() > 0 ? shape.getHeight() : target.getHeight();
        int centerX = targetLocation[0] - ownLocation[0] + target.getWidth() / 2;
        int centerY = targetLocation[1] - ownLocation[1] + target.getHeight() / 2;
        targetRect.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTargetRect();
        // the text goes below a target in the upper half and above one in the lower half
        int width = contentLayout.getMeasuredWidth();
        int height = contentLayout.getMeasuredHeight();
        int contentTop;
        if (targetRect.isEmpty()) {
            contentTop = (getHeight() - height) / 2;
        } else if (targetRect.centerY() < getHeight() / 2) {
            contentTop = Math.min(targetRect.bottom, getHeight() - height);
        } else {
            contentTop = Math.max(targetRect.top - height, 0);
        }
        contentLayout.layout(0, contentTop, width, contentTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (targetRect.isEmpty()) {
            canvas.drawRect(0, 0, width, height, maskPaint);
            return;
        }
        // four bands around the target leave its rectangle clear
        canvas.drawRect(0, 0, width, targetRect.top, maskPaint);
        canvas.drawRect(0, targetRect.bottom, width, height, maskPaint);
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, maskPaint);
        canvas.drawRect(targetRect.right, targetRect.top, width, targetRect.bottom, maskPaint);
    }
}
