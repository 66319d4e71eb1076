/*
 * Animates a row of tab TextViews and an indicator view while a ViewPager scrolls. The tab being
 * left moves toward the unselected size and color while the tab being entered moves toward the
 * selected ones. The indicator slides between the two tab centres, narrowing and then widening
 * again. onPageScrolled tracks the drag direction in transitionState and calls applyScrollOffset
 * with the two tabs and a fraction from 0 to 1. When a page settles or the direction flips,
 * resetTabStyle sets both tabs' final styles and moveIndicator snaps the indicator under the new
 * tab, clearing the per-scroll width state.
 */
package app.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.model.Callback;
import club.bradelix.dianjian.base.DYApplication;

import java.util.ArrayList;
import java.util.Arrays;

public final class TabTextIndicator implements ViewPager.OnPageChangeListener {
    public TextPaint paint;
    public TextView tabs[];
    /**
     * Selected minus unselected color for each channel (A, R, G, B), scaled by the fraction during
     * a scroll.
     */
    public int[] deltaArgb;
    public float selectedSize, unselectedSize;
    public float sizeDelta;
    /**
     * Colors are four ints in Color.argb order: alpha, red, green, blue.
     */
    public int[] selectedColor;
    public int[] unselectedColor;
    public View indicator;
    public int baseLeftMargin;
    public int baseWidth;
    public boolean wrapText;
    /**
     * Target indicator width for the current scroll; -1 means not yet computed, and moveIndicator
     * sets it back to -1.
     */
    public int cachedTextWidth;
    public boolean colorChanged;
    /**
     * Narrowest width of the shrink-then-grow animation. It starts at 5dp and is replaced by the
     * width actually reached at the midpoint.
     */
    public float baseIndicatorWidth;
    /**
     * -1 means idle, 0 means scrolling toward the next tab, 1 means scrolling back toward an
     * earlier tab.
     */
    public int transitionState;
    /**
     * The tab to settle on during a backward scroll; -1 while unset.
     */
    public int pendingPage;
    public boolean ignoreFirstScroll;
    public int currentPage;
    public boolean widthSaved;
    public float defaultIndicatorWidth;

    public Callback<Integer> pageListener;

    /**
     * first moves from the selected style to the unselected one, and second the other way, as
     * fraction runs from 0 to 1. direction 0 slides the indicator right; any other value slides it
     * left.
     */
    public void applyScrollOffset(int direction, TextView first, TextView second, float fraction) {
        if (sizeDelta > 0.0f) {
            float delta = sizeDelta * fraction;
            first.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedSize - delta);
            second.setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedSize + delta);
        }

        if (colorChanged) {
            // E.g. with alpha 255 selected and 128 unselected, the delta is 127. At fraction 0.5
            // the first tab gets 255-63 = 192 and the second 128+63 = 191.
            int deltaA = (int) ((float) deltaArgb[0] * fraction);
            int deltaR = (int) ((float) deltaArgb[1] * fraction);
            int deltaG = (int) ((float) deltaArgb[2] * fraction);
            int deltaB = (int) ((float) deltaArgb[3] * fraction);
            
            first.setTextColor(Color.argb(selectedColor[0] - deltaA, selectedColor[1] - deltaR,
                    selectedColor[2] - deltaG, selectedColor[3] - deltaB));
            second.setTextColor(Color.argb(unselectedColor[0] + deltaA, unselectedColor[1] + deltaR,
                    unselectedColor[2] + deltaG, unselectedColor[3] + deltaB));
        }

        int textWidth = 0;
        // Computed once per scroll: the measured text of the incoming tab when wrapText is set,
        // otherwise baseWidth.
        if (wrapText && cachedTextWidth == -1) {
            textWidth = (int) paint.measureText(second.getText().toString());
            cachedTextWidth = textWidth;
        } else if (cachedTextWidth == -1) {
            textWidth = baseWidth;
            cachedTextWidth = textWidth;
        }

        if (indicator != null) {
            int x;
            // Moves by the distance between the tab centres plus half the width change. E.g. first
            // at 0..100, second at 100..200, no width change, fraction 0.3: (300-100)/2 * 0.3 =
            // 30px to the right.
            if (direction == 0) {
                x = (int) (((second.getLeft() + second.getRight() - first.getRight() - first.getLeft()) / 2.0f +
                        (baseWidth - cachedTextWidth) / 2.0f) * fraction);
            } else {
                // Mirror case with first on the right: first's centre minus second's centre is
                // positive, so the result is negated to move left.
                x = -(int) (((cachedTextWidth - baseWidth) / 2.0f +
                        (first.getLeft() + first.getRight() - second.getRight() - second.getLeft()) / 2.0f) * fraction);
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
            // Each frame is an offset from baseLeftMargin, the spot set by the last moveIndicator,
            // so offsets do not pile up across frames.
            params.leftMargin = baseLeftMargin + x;
            
            // first half of the scroll shrinks the indicator, second half grows it to the target width
            if (fraction < 0.5) {
                // Shrinks linearly toward baseIndicatorWidth and reaches it at 0.5. E.g. baseWidth
                // 60, target 10 (5dp at density 2), fraction 0.25: 60 - 25 = 35.
                params.width = baseWidth - (int) ((baseWidth - baseIndicatorWidth) * fraction * 2.0f);
            } else {
                // The first frame past the midpoint records the width actually reached, so growth
                // starts from there even when no frame landed on 0.5.
                if (!widthSaved) {
                    baseIndicatorWidth = params.width;
                    widthSaved = true;
                }
                // Grows from the recorded width to cachedTextWidth; e.g. from 12 toward 60 at
                // fraction 0.75 gives 12 + 24 = 36.
                params.width = (int) (baseIndicatorWidth + (int) ((fraction - 0.5) * 2.0 * (cachedTextWidth - baseIndicatorWidth)));
            }
            indicator.setLayoutParams(params);
        }
    }

    /**
     * Sizes are in pixels, since they are applied with COMPLEX_UNIT_PX. The indicator must already
     * carry MarginLayoutParams, whose margin and width become the base values.
     */
    public TabTextIndicator(ViewPager pager, TextView[] tabs, float selectedSize, float unselectedSize,
                            int[] selectedColor, int[] unselectedColor, View indicator, int initialPage) {
        paint = new TextPaint();
        deltaArgb = new int[4];
        cachedTextWidth = -1;
        colorChanged = true;
        transitionState = -1;
        pendingPage = -1;
        ignoreFirstScroll = true;
        widthSaved = false;

        this.tabs = tabs;
        this.selectedSize = selectedSize;
        this.unselectedSize = unselectedSize;
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        this.indicator = indicator;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
        baseLeftMargin = params.leftMargin;
        baseWidth = params.width;
        wrapText = false;
        
        paint.setTextSize(this.selectedSize);
        
        // 5dp in pixels, using the application's display density.
        defaultIndicatorWidth = DYApplication.appContext.getResources().getDisplayMetrics().density * 5.0f;
        baseIndicatorWidth = defaultIndicatorWidth;

        sizeDelta = this.selectedSize - this.unselectedSize;
        
        deltaArgb[0] = this.selectedColor[0] - this.unselectedColor[0];
        deltaArgb[1] = this.selectedColor[1] - this.unselectedColor[1];
        deltaArgb[2] = this.selectedColor[2] - this.unselectedColor[2];
        deltaArgb[3] = this.selectedColor[3] - this.unselectedColor[3];

        // When the two color arrays are identical, color interpolation is switched off entirely.
        if (Arrays.equals(this.selectedColor, this.unselectedColor)) {
            colorChanged = false;
        }

        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setOnClickListener(new TabClickListener(pager, i));
        }

        pager.addOnPageChangeListener(this);
        
        // currentPage is set before setCurrentItem, so any scroll callbacks that call triggers
        // compare against the initial page.
        currentPage = initialPage;
        pager.setCurrentItem(initialPage);
    }

    /**
     * Centres the indicator under target: e.g. a target at 100..200 with width 40 gives leftMargin
     * 150 - 20 = 130. Tab edges are relative to the tab's parent, so this lines up only when the
     * indicator's margins use that same frame.
     */
    public void moveIndicator(TextView target) {
        if (indicator == null) {
            return;
        }
        
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
        float textWidth = baseWidth;
        
        // With wrapText, the indicator takes the measured label width, which also becomes the new
        // baseWidth.
        if (wrapText) {
            textWidth = paint.measureText(target.getText().toString());
            params.width = baseWidth = (int) textWidth;
        }
        
        params.leftMargin = (int) ((target.getLeft() + target.getRight()) / 2.0f - textWidth / 2.0f);
        baseLeftMargin = params.leftMargin;
        indicator.setLayoutParams(params);
        
        // Resetting these makes the next applyScrollOffset compute a new target width and start a
        // new shrink-and-grow cycle.
        cachedTextWidth = -1;
        widthSaved = false;
        baseIndicatorWidth = defaultIndicatorWidth;
    }

    public void resetTabStyle(TextView active, TextView inactive) {
        active.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedSize);
        inactive.setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedSize);
        active.setTextColor(Color.argb(selectedColor[0], selectedColor[1], selectedColor[2], selectedColor[3]));
        inactive.setTextColor(Color.argb(unselectedColor[0], unselectedColor[1], unselectedColor[2], unselectedColor[3]));
    }

    /**
     * ViewPager reports position as the left page of the visible pair and offset as progress
     * toward the next page. A backward drag from page 2 therefore reports position 1, with offset
     * falling from 1 toward 0.
     */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (ignoreFirstScroll) {
            ignoreFirstScroll = false;
            return;
        }

        // Picks a direction when idle. A position different from currentPage means backward (1).
        // The same position means forward (0), except on the first page, or the last page, with
        // offset exactly 0, where nothing moves.
        if (transitionState == -1) {
            if (currentPage != position) {
                transitionState = 1;
            } else if (position == 0 && Float.compare(offset, 0.0f) == 0) {
                transitionState = -1;
                return;
            } else if (position != tabs.length - 1 || Float.compare(offset, 0.0f) != 0) {
                transitionState = 0;
            } else {
                transitionState = -1;
                return;
            }
        }

        if (transitionState == 0) {
            if (position < tabs.length - 1) {
                applyScrollOffset(transitionState, tabs[position], tabs[position + 1], offset);
            }
            
            // The drag has gone back past the starting page: switch to backward mode, aim at the
            // previous tab and snap to currentPage.
            if (currentPage > position) {
                transitionState = 1;
                pendingPage = currentPage - 1;
                resetTabStyle(tabs[currentPage], tabs[currentPage + 1]);
                moveIndicator(tabs[currentPage]);
            }
            
            // The position moved ahead, so the next page has been reached; it becomes current,
            // with its style and indicator fixed.
            if (currentPage < position) {
                currentPage = position;
                transitionState = -1;
                pendingPage = position - 1;
                resetTabStyle(tabs[position], tabs[position - 1]);
                moveIndicator(tabs[position]);
            } else if (currentPage == position && Float.compare(offset, 0.0f) == 0) {
                transitionState = -1;
                pendingPage = currentPage - 1;
                
                if (position < tabs.length - 1) {
                    resetTabStyle(tabs[currentPage], tabs[currentPage + 1]);
                }
                
                moveIndicator(tabs[currentPage]);
            }
        } else {
            if (position < tabs.length - 1) {
                // Backward mode swaps the roles: the right-hand tab fades out, and the fraction is
                // 1 - offset (offset 0.3 gives 0.7).
                applyScrollOffset(transitionState, tabs[position + 1], tabs[position], 1.0f - offset);
            }
            
            // The drag has reversed toward a later page; it continues in forward mode only while
            // offset is above 0.
            if (currentPage < position) {
                transitionState = (offset > 0.0f) ? 0 : -1;
                resetTabStyle(tabs[position], tabs[position - 1]);
                moveIndicator(tabs[position]);
            }
            
            // With no target yet, the current left page becomes the tab to settle on.
            if (pendingPage == -1) {
                pendingPage = position;
            }
            
            // Either the drag settled exactly on the target, or it passed below it. In both cases
            // that tab is fixed and the indicator snapped; then the transition either ends, or the
            // target moves down to the new position.
            if ((Float.compare(offset, 0.0f) == 0 && position == pendingPage) || position < pendingPage) {
                resetTabStyle(tabs[pendingPage], tabs[pendingPage + 1]);
                moveIndicator(tabs[pendingPage]);
                
                if (Float.compare(offset, 0.0f) == 0 && position == pendingPage) {
                    pendingPage = position - 1;
                    transitionState = -1;
                } else if (position < pendingPage) {
                    pendingPage = position;
                }
            }
        }
        
        if (currentPage != position) {
            currentPage = position;
        }
        
        // Any offset of exactly 0 ends the transition, whichever branch ran.
        if (Float.compare(offset, 0.0f) == 0) {
            transitionState = -1;
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pageListener != null) {
            pageListener.accept(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
}
