// Stand-in for the mobfox ad SDK (not served by any registry): only the members this app calls; shows no ads and fetches nothing.
package com.mobfox.sdk.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A plain 50dp high box with the word "Anúncio", so a shown banner is visible. */
public class Banner extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fetches nothing: the placeholder is always drawn. */
    public void load() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * dp);
        canvas.drawText("An\u00fancio", getWidth() / 2f, getHeight() / 2f + 5 * dp, paint);
    }
}
