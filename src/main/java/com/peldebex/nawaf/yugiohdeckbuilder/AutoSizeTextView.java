/*
 * Shrinks a text view's font to the largest pixel size that fits inside its padded bounds, then
 * stretches or squashes the text vertically by a factor that depends on the mode. Any change that
 * affects the fit calls resizeText: new bounds, new text, line limits or a new base size.
 * resizeText fills targetBounds and availableWidth, then binary-searches between minTextSize and
 * baseTextSize. Each probe goes through sizeTester, which lays the text out in textPaint and
 * reports -1 when it fits or 1 when it is too big. Results are cached by text length until the
 * bounds or base size change, and nothing resizes until onSizeChanged has run once.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.SparseIntArray;
import android.util.TypedValue;

public class AutoSizeTextView extends AppCompatTextView {
    /**
     * Picks the factor in computeBaseScale and the stretch in adjustScaleY; only modes 0 to 3 give
     * a nonzero baseScale.
     */
    private int mode;
    /**
     * Maps text length to the size found for it; a stored 0 reads as absent, because
     * SparseIntArray.get returns 0 for a missing key.
     */
    private SparseIntArray cache;
    /**
     * -1 means no line limit; initialize turns the default 0 into -1.
     */
    private int maxLines;
    private boolean useCache = true;
    private TextPaint textPaint;
    private float minTextSize = 20;
    /**
     * Upper bound of the search in pixels, taken from the initial text size and replaced by either
     * setTextSize override.
     */
    private float baseTextSize;
    /**
     * The width passed in, times the mode factor; adjustScaleY divides it by the fitted size in
     * sp.
     */
    private float baseScale;
    private float lineSpacingMult = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private RectF targetBounds;
    private RectF measuredBounds = new RectF();
    /**
     * Set by the first onSizeChanged; before that the measured size is unknown and resizeText
     * returns at once.
     */
    private boolean ready;
    /**
     * Width inside the compound paddings, used as the wrap width of every StaticLayout probe.
     */
    private int availableWidth;
    private final SizeTester sizeTester = new SizeTester() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public int measure(int size, RectF bounds) {
            // Probes draw with a separate TextPaint copied from the view's paint, so trying sizes
            // leaves the view's own paint alone; every probe measures in bold serif.
            textPaint.setTextSize(size);
            textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            int runningWidth = -1;
            String text = getTransformedText();

            // With one line the text cannot wrap, so its height is one font spacing and its width
            // is the whole unwrapped width.
            if (getMaxLines() == 1) {
                measuredBounds.bottom = textPaint.getFontSpacing();
                measuredBounds.right = textPaint.measureText(text);
            } else {
                StaticLayout layout = new StaticLayout(text, textPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingExtra, true);

                // Wrapping into more lines than allowed counts as too big, even when the height
                // would fit.
                if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }

                // Find the largest width and heights for bounds checking.
                measuredBounds.bottom = layout.getHeight();
                for (int i = 0; i < layout.getLineCount(); i++) {
                    if (runningWidth < layout.getLineWidth(i)) {
                        runningWidth = (int) layout.getLineWidth(i);
                    }
                }
                measuredBounds.right = runningWidth;
            }

            // Both rectangles start at the origin, so contains compares only width and height; for
            // example, 250 by 60 fits inside 280 by 100.
            measuredBounds.offsetTo(0, 0);
            if (bounds.contains(measuredBounds)) {
                return -1;
            }
        /* Too big */
            return 1;
        }
    };
    private interface SizeTester {
        int measure(int size, RectF availableSpace);
    }
    public AutoSizeTextView(Context context, int Mode, int width) {
        super(context);
        mode = Mode;
        // baseScale is fixed from the width given here, not from the width the view later
        // measures.
        baseScale = computeBaseScale(width);
        initialize();
    }
    // Scale factor per text mode, relative to the given width.
    private float computeBaseScale(int width) {
        // Modes outside 0 to 3 keep 0, so baseScale becomes 0; mode 0 with a width of 400 gives
        // 30.
        float scale = 0;
        switch (mode) {
            case 0:
                scale = 0.075f;
                break;
            case 1:
                scale = 0.04f;
                break;
            case 2:
                scale = 0.150f;
                break;
            case 3:
                scale = 0.180f;
                break;
        }
        return width*scale;
    }

    /**
     * Finds the largest text size that fits, cached by text length when enabled.
     */
    private int findMaxTextSize(int start, int end, SizeTester sizeTester,
                                RectF availableSpace) {
        if (!useCache) {
            return searchTextSize(start, end, sizeTester, availableSpace);
        }

        // Return cached content if present.
        int key = getText().toString().length();
        int size = cache.get(key);
        if (size != 0) {
            return size;
        }

        size = searchTextSize(start, end, sizeTester, availableSpace);
        cache.put(key, size);
        return size;
    }

    private void initialize() {
        textPaint = new TextPaint(getPaint());
        baseTextSize = getTextSize();
        targetBounds = new RectF();
        cache = new SparseIntArray();
        if (maxLines == 0) {
            maxLines = -1;
        }
    }

    /**
     * Sets the minimum text size for this TextView
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        // Has no effect on the display until the view is ready.
        resizeText();
    }

    private static int searchTextSize(int start, int end, SizeTester sizeTester,
                                      RectF availableSpace) {
        // Tries sizes from start to end - 1. On a fit, lastBest takes the lower bound before it
        // moves past middle; on too big, high and lastBest both drop to middle - 1. For a range of
        // 20 to 40, middle is 29; if 29 is too big, high becomes 28 and the next middle is 24. The
        // tester shown returns only -1 or 1, so the loop ends when start passes high.
        int lastBest = start;
        int high = end - 1;
        // Binary search the search space.
        while (start <= high) {
            // The unsigned shift halves the sum correctly even if start + high overflows int.
            int middle = (start + high) >>> 1;
            int midValCmp = sizeTester.measure(middle, availableSpace);
            if (midValCmp < 0) {
                lastBest = start;
                start = middle + 1;
            } else if (midValCmp > 0) {
                lastBest = middle - 1;
                high = lastBest;
            } else {
                return middle;
            }
        }
        return lastBest;
    }

    private void resizeText() {
        if (!ready) {
            return;
        }
        // Truncated to int to serve as the lower bound of the search.
        float biggestPossible = (int) minTextSize;
        // Bounds are taken inside the compound paddings, which include drawables; a view 300 px
        // wide with 10 px on each side leaves 280.
        int height = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        availableWidth = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        targetBounds.right = availableWidth;
        targetBounds.bottom = height;
        int biggest = findMaxTextSize((int) biggestPossible, (int) baseTextSize, sizeTester,
                targetBounds);
        // Goes to super with pixels, because this class's setTextSize overrides only change
        // baseTextSize and would start another resize.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, biggest);
        // Pixels divided by scaledDensity give the fitted size in sp.
        adjustScaleY((biggest / getResources().getDisplayMetrics().scaledDensity));
    }

    private String getTransformedText() {
        CharSequence text = getText();
        if (text != null) {
            TransformationMethod transformationMethod = getTransformationMethod();
            if (transformationMethod != null) {
                text = transformationMethod.getTransformation(text, this);
            }
        }
        if (text == null)
            return null;
        return text.toString();
    }

    public void adjustScaleY(float textScale) {
        // Only modes 0 and 1 change scaleY; the larger the fitted text, the smaller the vertical
        // scale.
        switch (mode) {
            case 0:
                // With baseScale 30 and a fit of 60 px at scaledDensity 2, that is 30 sp, so
                // scaleY is 30 / 30 * 0.59 = 0.59.
                super.setScaleY((baseScale/textScale) * 0.59f);
                break;
            case 1:
                super.setScaleY((baseScale/textScale) * 0.617f);
                break;
        }
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Marks the view as measured before any resize; the cache is cleared because its sizes
        // were found for the old bounds.
        ready = true;
        /* Clear the cache. */
        cache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        // The search is skipped when neither dimension changed.
        if (w != oldw || h != oldh) {
            resizeText();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        resizeText();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the next StaticLayout probe; this clears no cache and starts no resize.
        lineSpacingMult = mult;
        lineSpacingExtra = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        resizeText();
    }
    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        resizeText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        resizeText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        // false maps to -1, the marker for no limit.
        maxLines = singleLine ? 1 : -1;
        resizeText();
    }

    @Override
    public void setTextSize(float size) {
        // The one-argument form is read as sp; the cache is cleared because cached sizes were
        // capped by the old base size.
        baseTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        cache.clear();
        resizeText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        // Falls back to the system display metrics when there is no context.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        baseTextSize = TypedValue.applyDimension(unit, size,
                r.getDisplayMetrics());
        cache.clear();
        resizeText();
    }
}
