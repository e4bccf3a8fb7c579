/*
 * Stand-in for Android-SpinKit's Circle style (served by no registry here): a ring of dots, drawn still.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Circle extends Sprite {
    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f, dot = radius / 6;
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * i / 6;
            canvas.drawCircle(b.exactCenterX() + (float) Math.cos(angle) * (radius - dot),
                    b.exactCenterY() + (float) Math.sin(angle) * (radius - dot), dot * (i + 1) / 12, paint);
        }
    }
}
