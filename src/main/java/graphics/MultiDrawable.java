package graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A map cluster's icon: up to four drawables as tiles of its bounds (one fills them, two share them side by side,
 * three are a left half and two right quarters, four are quarters), each a centred square crop of the drawable.
 */
public class MultiDrawable extends Drawable {
    /** Per count of drawables, each tile's left, top, right, bottom in halves of the bounds. */
    private static final int[][][] TILES = {
            {{0, 0, 2, 2}},
            {{0, 0, 1, 2}, {1, 0, 2, 2}},
            {{0, 0, 1, 2}, {1, 0, 2, 1}, {1, 1, 2, 2}},
            {{0, 0, 1, 1}, {1, 0, 2, 1}, {0, 1, 1, 2}, {1, 1, 2, 2}}};

    /**
     * Only the first four drawables are drawn; the list is held by reference.
     */
    private final List<Drawable> drawables;

    public MultiDrawable(List<Drawable> drawables) {
        this.drawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        // An empty list draws nothing; more than four are cut to four.
        int count = Math.min(4, drawables.size());
        Rect b = getBounds();
        for (int i = 0; i < count; i++) {
            int[] t = TILES[count - 1][i];
            // Tile edges are halves of the bounds. On 100x60 bounds at 0,0, two drawables get
            // tiles 0,0-50,60 and 50,0-100,60.
            drawTile(canvas, drawables.get(i), new Rect(b.left + b.width() * t[0] / 2, b.top + b.height() * t[1] / 2,
                    b.left + b.width() * t[2] / 2, b.top + b.height() * t[3] / 2));
        }
    }

    private static void drawTile(Canvas canvas, Drawable drawable, Rect tile) {
        Rect old = new Rect(drawable.getBounds());
        // The drawable gets a square of the tile's longer side around its centre, clipped to the
        // tile, so it fills the tile unstretched. A 50x60 tile gets a 60x60 square with 5 cut from
        // each side.
        int side = Math.max(tile.width(), tile.height());
        canvas.save();
        canvas.clipRect(tile);
        drawable.setBounds(tile.centerX() - side / 2, tile.centerY() - side / 2,
                tile.centerX() - side / 2 + side, tile.centerY() - side / 2 + side);
        drawable.draw(canvas);
        canvas.restore();
        // The old bounds are restored so the same drawable can be drawn elsewhere at its own size.
        drawable.setBounds(old);
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable drawable : drawables) drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable drawable : drawables) drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
