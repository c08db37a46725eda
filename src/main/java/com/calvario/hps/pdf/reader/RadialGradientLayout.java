/*
 * A FrameLayout that paints its whole area with a radial gradient, from primary_light at the
 * center to primary_dark at the radius, before its children draw. FrameLayout normally skips
 * onDraw, so every constructor clears the will-not-draw flag to make this drawing happen.
 */
package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialGradientLayout extends FrameLayout {

    public RadialGradientLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    // The other constructors would be needed if you want to inflate.
    // They should just call the super and then the setWillNotDraw(false);
    public RadialGradientLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public RadialGradientLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @SuppressLint("NewApi")
    public RadialGradientLayout(Context context, AttributeSet attrs, int defStyle, int styleRes)
    {
        // This four-argument super constructor exists only from API 21. The lint suppression means
        // nothing guards its use on older devices.
        super(context, attrs, defStyle, styleRes);
        setWillNotDraw(false);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The radius is half the longer side. A 1080×1920 view gets 960, so the dark color reaches
        // the ends of the long axis. The areas past the radius, such as the corners, keep
        // primary_dark through CLAMP.
        int radius = Math.max(this.getHeight(), this.getWidth());

        radius /= 2;

        int [] colors = {ContextCompat.getColor(getContext(), R.color.primary_light), ContextCompat.getColor(getContext(), R.color.primary_dark)};

        // The center is at integer halves of the size, so odd sizes round down. Stops 0 and 1
        // spread the two colors evenly across the radius.
        Shader shader = new RadialGradient(this.getWidth() / 2, this.getHeight() / 2, radius, colors, new float[] { 0, 1}, Shader.TileMode.CLAMP);

        p.setDither(true);
        p.setShader(shader);
        canvas.drawRect(0,0,this.getWidth(), this.getHeight(), p);
    }

}
