/*
 * Draws one month as a calendar grid of eight rows: the month title, a bar of weekday names, then
 * six rows of seven day cells that begin at the week holding the 1st, so leading and trailing days
 * of nearby months fill the grid. setMonth builds monthCalendar, and initialize calls it once so a
 * grid start exists before the first draw. onDraw derives cell size from the view size and
 * padding, picks one text size for all text paints, then draws header bars, the background
 * drawable, title, weekday names, day cells and grid lines in that order. setEventsFlags supplies
 * per-cell flags that drawDays turns into a filled rounded cell and bold numbers.
 */
package com.priralor.android.calendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.fragments.WeekViewFragment;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ThemeManager;

import java.util.GregorianCalendar;

/**
 * Month grid view; colors come from the MonthView styleable when inflated from XML, otherwise from
 * the DEFAULT_* constants.
 */
public class MonthView extends View
{
    /**
     * Upper bound applied by computeTextSize, so large cells never get day numbers bigger than 30.
     */
    private final static int MAX_TEXT_SIZE = 30;

    /**
     * Month indices match GregorianCalendar.MONTH, which counts from 0, so they can be compared
     * directly with calendar fields.
     */
    public final static int APRIL = 3;

    public final static int AUGUST = 7;
    
    /**
     * Share of a cell's height or width that the measured text may fill in computeTextSize.
     */
    private final static float TEXT_SIZE_FACTOR = 0.7f;
    
    /**
     * Six rows hold any month: a 31-day month whose 1st falls in the last column spans 1 + 7*4 + 2
     * days, which is six weeks.
     */
    private final static int MONTH_ROWS = 6;
    
    private final static int DAYS_IN_WEEK = 7;

    public final static int DECEMBER = 11;

    /**
     * Used by onMeasure, with padding added, when the parent does not fix the width exactly.
     */
    private final static int DEFAULT_WIDTH = 148;

    /**
     * With no padding this default gives 20 px cells: (169 - 9) / 8 = 20 in onDraw.
     */
    private final static int DEFAULT_HEIGHT = 169;
    
    public final static int FEBRUARY = 1;
    
    /**
     * Static and reloaded by every constructor, so all instances share the array last loaded; it
     * is indexed by month.
     */
    private static String[] MONTH_NAMES;
    
    /**
     * Also static and shared; drawWeekdayNames draws index 0 first in one layout and last in the
     * Monday-first layout.
     */
    private static String[] DAY_NAMES;
    
    public final static int JANUARY = 0;
    
    public final static int JULY = 6;
    
    public final static int JUNE = 5;
    
    public final static int MARCH = 2;
    
    public final static int MAY = 4;
    
    public final static int NOVEMBER = 10;
    
    public final static int OCTOBER = 9;
    
    public final static int SEPTEMBER = 8;
    
    /**
     * Two-digit string whose measured width and height size and center the day numbers.
     */
    private final static String SAMPLE_TEXT = "00";
    
    /**
     * Lower bound of the text size and also the step size of the interpolation in computeTextSize
     * (size 50 = 5 * (9 + 1)).
     */
    private final static int MIN_TEXT_SIZE = 5;

    /** Month title text color. */
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    
    /** Weekday names text color. */
    private static final int DEFAULT_WEEKDAY_COLOR = Color.BLACK;
    
    /** Weekend colored weekday names text color. */
    private static final int DEFAULT_WEEKEND_HEADER_COLOR = Color.BLACK;
    
    /** Day number color. */
    private static final int DEFAULT_DAY_COLOR = Color.BLACK;
    
    /** Weekend colored daynumber color. */
    private static final int DEFAULT_WEEKEND_DAY_COLOR = Color.BLACK;
    
    /** Another month day number color. */
    private static final int DEFAULT_OTHER_MONTH_DAY_COLOR = 0xFF888888;
    
    /** Another month weekend colored day number color. */
    private static final int DEFAULT_OTHER_MONTH_WEEKEND_DAY_COLOR = 0xFF888888;
    
    /** Background color of the weekday names bar. */
    private static final int DEFAULT_HEADER_BACKGROUNDCOLOR = 0xFFCCCCCC;
    
    /** Background color of the left and right side bars. */
    private static final int DEFAULT_SIDEBAR_COLOR = 0xFFCCCCCC;
    
    /** Fill color of the area under the left and right side bars. */
    private static final int DEFAULT_SIDEBAR_TRANSPARENT = 0x00000000;
    
    /** Color of the horizontal and vertical lines of the grid. */
    private static final int DEFAULT_LINE_COLOR = 0xFF444444;
    
    /** Color of the days with events (background behind daynumber). */
    private static final int DEFAULT_DAYS_WITH_EVENTS_COLOR = 0xFFCCCCCC;

    /** Month index. Acceptable values are JANUARY .. DECEMBER. */
    private int month = 0;
    
    /** Years used to determine leap year calculations. */
    private int year = 2000;

    /** GregorianCalendar containing the first day of the displayed month. */
    private GregorianCalendar monthCalendar;

    /** Width of day cell in pixels. */
    private float cellWidth;
    
    /** Height of day cell in pixels. */
    private float cellHeight;
    
    /**
     * Recomputed on every onDraw from the current cell size; the title uses this size plus 4.
     */
    private int textSize;
    
    /** Array is initialized to "false", true means "has events". */
    private boolean[] eventsFlags = new boolean[6*7];

    /** shows/hides draw row lines */
    private boolean showRowLines = true;

    /** shows/hides draw column lines */
    private boolean showColumnLines = true;

    /** Paint for pre-measuring tasks. */
    private Paint measurePaint;

    /** Title paint. */
    private Paint titlePaint;

    /** Weekday names paint. */
    private Paint weekdayPaint;
    
    /** Weekday names paint for Sat-Sun days. */
    private Paint weekendHeaderPaint;
    
    /** Day number paint. */
    private Paint dayPaint;
    
    /** Weekend colored day number paint. */
    private Paint weekendDayPaint;

    /** Days of another month paint. */
    private Paint otherMonthDayPaint;
    
    /** Weekend colored days of another month paint. */
    private Paint otherMonthWeekendPaint;

    /** Header paint. */
    private Paint headerBackgroundPaint;
    
    /** Side bar paint. */
    private Paint sideBarPaint;
    
    /** Transparent paint. */
    private Paint transparentPaint;
    
    /** Grid paint. */
    private Paint gridPaint;
    
    /** Paint for days that have some events. */
    private Paint selectedPaint;

    /** id color for MonthView background */
    private int backgroundColor;

    /** background drawable of view */
    private Drawable backgroundDrawable;

    /**
     * Constructor for views created in code; all colors are the DEFAULT_* constants and row and
     * column lines keep their field default of shown.
     */
    public MonthView(Context context)
    {
        super(context);
        // Overwrites the shared static arrays; this constructor loads the short day names.
        MONTH_NAMES = context.getResources().getStringArray(R.array.month_names);
        DAY_NAMES = context.getResources().getStringArray(R.array.short_day_names);

        // Initialize paints with defaults

        titlePaint = createPaint(DEFAULT_TEXT_COLOR);
        // Every paint must exist before initialize runs, because initialize sets alignment and
        // style on them.
        weekdayPaint = createPaint(DEFAULT_WEEKDAY_COLOR);
        weekendHeaderPaint = createPaint(DEFAULT_WEEKEND_HEADER_COLOR);
        dayPaint = createPaint(DEFAULT_DAY_COLOR);
        weekendDayPaint = createPaint(DEFAULT_WEEKEND_DAY_COLOR);
        otherMonthDayPaint = createPaint(DEFAULT_OTHER_MONTH_DAY_COLOR);
        otherMonthWeekendPaint = createPaint(DEFAULT_OTHER_MONTH_WEEKEND_DAY_COLOR);
        headerBackgroundPaint = createPaint(DEFAULT_HEADER_BACKGROUNDCOLOR);
        sideBarPaint = createPaint(DEFAULT_SIDEBAR_COLOR);
        transparentPaint = createPaint(DEFAULT_SIDEBAR_TRANSPARENT);
        gridPaint = createPaint(DEFAULT_LINE_COLOR);
        selectedPaint = createPaint(DEFAULT_DAYS_WITH_EVENTS_COLOR);
        backgroundColor = Color.WHITE;
        // The background drawable is read from the theme attribute mv_background; recycle returns
        // the TypedArray, which must not be used afterwards.
        int []attrs = {R.attr.mv_background};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        backgroundDrawable = ta.getDrawable(0);
        ta.recycle();
        initialize();
    }

    /**
     * Constructor used on XML inflation; each color falls back to its default when the attribute
     * is absent, and this one loads the long day names.
     */
    public MonthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        MONTH_NAMES = getResources().getStringArray(R.array.month_names);
        DAY_NAMES = getResources().getStringArray(R.array.day_names_long);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MonthView);
        titlePaint = createPaint(ta.getColor(R.styleable.MonthView_mv_title_color, DEFAULT_TEXT_COLOR));
        weekdayPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_weekday_color, DEFAULT_WEEKDAY_COLOR));
        weekendHeaderPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_weekend_header_color, DEFAULT_WEEKEND_HEADER_COLOR));
        dayPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_day_color, DEFAULT_DAY_COLOR));
        weekendDayPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_weekend_day_color, DEFAULT_WEEKEND_DAY_COLOR));
        // The fallback for other-month colors here is 0xFFCCCCCC, while the code-only constructor
        // uses 0xFF888888.
        otherMonthDayPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_another_month_day_color, 0xFFCCCCCC));
        otherMonthWeekendPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_another_month_weekend_color, 0xFFCCCCCC));
        // Line visibility is configurable only through XML; drawRowLines and drawColumnLines are
        // skipped in onDraw when these are false.
        showRowLines = ta.getBoolean(R.styleable.MonthView_mv_show_row_lines, true);
        showColumnLines = ta.getBoolean(R.styleable.MonthView_mv_show_column_lines, true);
        headerBackgroundPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_header_background_color, DEFAULT_HEADER_BACKGROUNDCOLOR));
        sideBarPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_sidebar_color, DEFAULT_SIDEBAR_COLOR));
        transparentPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_sidebar_transparent, DEFAULT_SIDEBAR_TRANSPARENT));
        gridPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_grid_color, DEFAULT_LINE_COLOR));
        selectedPaint = createPaint(ta.getColor(R.styleable.MonthView_mv_selected_color, DEFAULT_DAYS_WITH_EVENTS_COLOR));
        backgroundColor = ta.getColor(R.styleable.MonthView_mv_background_color, Color.WHITE);
        ta.recycle();

        // A second TypedArray for the theme drawable; ta is reused only after the first one was
        // recycled.
        int []attrs1 = {R.attr.mv_background};
        ta = context.getTheme().obtainStyledAttributes(attrs1);
        backgroundDrawable = ta.getDrawable(0);
        ta.recycle();

        initialize();
    }

    /**
     * Measures the title height and the width of "00" at sizes 5 and 50, then interpolates
     * linearly: size = 5 * (1 + 9 * (target - m5) / (m50 - m5)), which yields 5 at m5 and 50 at
     * m50. Example: title heights 4 and 40, cellHeight 30 gives target 21 and size 26; widths 5.5
     * and 55, cellWidth 20 gives target 14 and size 12; the smaller, 12, is returned. Needs
     * measurePaint from initialize.
     */
    private int computeTextSize(float cellWidth, float cellHeight)
    {
        int textSize = 0;
        
        measurePaint.setTextSize(MIN_TEXT_SIZE);
        
        Rect rect = new Rect();
        // Height is judged by the current month name, so a different month can change the chosen
        // size slightly.
        measurePaint.getTextBounds(MONTH_NAMES[month], 0, MONTH_NAMES[month].length(), rect);
        float titleHeight = rect.bottom - rect.top;
        
        float minTextWidth = measurePaint.measureText(SAMPLE_TEXT);
        
        measurePaint.setTextSize(50);
        
        rect = new Rect();
        measurePaint.getTextBounds(MONTH_NAMES[month], 0, MONTH_NAMES[month].length(), rect);
        float maxTitleHeight = rect.bottom - rect.top;
        
        float maxTextWidth = measurePaint.measureText(SAMPLE_TEXT);
        
        // Interpolate linearly between the measurements taken at sizes 5 and 50
        int textSizeByHeight = (int) ((((cellHeight * TEXT_SIZE_FACTOR - titleHeight) * 9 / (maxTitleHeight - titleHeight)) + 1) * MIN_TEXT_SIZE);
        int textSizeByWidth = (int) (((9 * (cellWidth * TEXT_SIZE_FACTOR - minTextWidth) / (maxTextWidth - minTextWidth)) + 1) * MIN_TEXT_SIZE);
        
        // The tighter of the two limits wins, then the result is clamped to 5..30; a tiny view
        // with negative targets therefore still gets size 5.
        textSize = Math.min(textSizeByHeight, textSizeByWidth);
        textSize = Math.min(textSize, MAX_TEXT_SIZE);
        textSize = Math.max(textSize, MIN_TEXT_SIZE);
        
        return textSize;
    }
    
    /** Header bars are not drawn if fill color is transparent. */
    private void drawHeaderBars(Canvas canvas, int width, int height)
    {
        // fill the background
        canvas.drawColor(backgroundColor);
        
        // Paddings
        int pL = getPaddingLeft();
        int pT = getPaddingTop();
        int pR = getPaddingRight();
        int pB = getPaddingBottom();

        // Inner left and right edges, one pixel inside the padding.
        float fx0 = 1 + pL;
        float fx1 = width - 1 - pR;
        
        // Draw header background
        canvas.drawRect(1 + pL, 2 + pT + cellHeight, width - 1 - pR, 3 + pT + cellHeight + cellHeight, headerBackgroundPaint);
        
        // With Monday first, the weekend is the last two columns, so one double-width bar is drawn
        // on the right; otherwise the weekend sits in the first and last columns and gets one bar
        // on each side.
        if (CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY)
        {
            // Draw right side bar
            canvas.drawRect((width - pR - 2) - 2 * cellWidth, 2 + pT + cellHeight, width - 1 - pR, 3 + pT + cellHeight + cellHeight, sideBarPaint);
            
            // Draw transparent under right side bar
            canvas.drawRect((width - pR - 2) - 2 * cellWidth, 3 + pT + 2 * cellHeight, fx1, height - pB - 1, transparentPaint);
        }
        else
        {
            // Draw left side bar
            canvas.drawRect(fx0, 2 + pT + cellHeight, 2 + pL + cellWidth, 3 + pT + cellHeight + cellHeight, sideBarPaint);
            
            // Draw right side bar
            canvas.drawRect(fx1 - cellWidth, 2 + pT + cellHeight, width - 1 - pR, 3 + pT + cellHeight + cellHeight, sideBarPaint);
            
            // Draw transparent under left side bar
            canvas.drawRect(fx0, 3 + pT + 2 * cellHeight, 2 + pL + cellWidth, height - pB - 1, transparentPaint);
            
            // Draw transparent under right side bar
            canvas.drawRect(fx1 - cellWidth, 3 + pT + 2 * cellHeight, width - 1 - pR, height - pB - 1, transparentPaint);
        }
    }
    
    /** Draws the day cells, today's highlight and the day numbers. */
    private void drawDays(Canvas canvas, int width, int height)
    {
        // Measuring "00" once gives the offset that vertically centers every day number in its
        // cell.
        Rect rect = new Rect();
        dayPaint.getTextBounds(SAMPLE_TEXT, 0, SAMPLE_TEXT.length(), rect);
        float textHeight = rect.bottom - rect.top;
        float textRowOffset = rect.bottom + (cellHeight - textHeight) / 2;
        
        // Paddings
        int pL = getPaddingLeft();
        int pT = getPaddingTop();

        // Left, top and padding for mid cell
        float fx0 = 2 + pL;
        float fy0 = 3 + pT;
        float spacing = 1;

        float centerX = fx0 + cellWidth * 0.5f;
        // Baseline of the first day row; that row is the third grid row because title and weekday
        // names take the first two.
        float centerY = pT + cellHeight * 3 - textRowOffset + 4;
        
        // Works on a copy so monthCalendar, the grid start, stays unchanged across redraws.
        GregorianCalendar gc = (GregorianCalendar)monthCalendar.clone();
        // Moves the cursor to one hour past the start of the day before stepping day by day.
        gc.add(GregorianCalendar.HOUR_OF_DAY, 1);

        GregorianCalendar todayGC = new GregorianCalendar();
        Paint currDayPaint;

        for (int row = 0; row < MONTH_ROWS; row++)
        {
            for (int column = 0; column < DAYS_IN_WEEK; column++)
            {
                // Today is highlighted only when it falls in the displayed month, not in the
                // leading or trailing days from nearby months.
                if (EEvent.isOneday(gc, todayGC) && gc.get(GregorianCalendar.MONTH) == month) {
                    // Fill color depends on the ThemeManager theme; new paints are created for the
                    // today cell on every draw.
                    currDayPaint = (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT)?
                            createPaint(getContext().getResources().getColor(R.color.lightBlue)) :
                                createPaint(getContext().getResources().getColor(R.color.darkBlue));

                    // A 2 px stroke border is drawn over the fill with the same bounds.
                    Paint p = createPaint(getContext().getResources().getColor(R.color.border));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2);

                    // Cell bounds: x starts at fx0 + (cellWidth + 1) * column, so with pL 0 and
                    // cellWidth 20, column 3 spans 65..84; y uses row + 2 to skip the title and
                    // weekday rows.
                    canvas.drawRect(fx0 + (cellWidth + spacing) * column,
                            fy0 - 1 + (cellHeight + spacing) * (row + 2),
                            fx0 + cellWidth - 1 + (cellWidth + spacing) * column,
                            fy0 - 1 + cellHeight - 1 + (cellHeight + spacing) * (row + 2),
                            currDayPaint);

                    canvas.drawRect(fx0 + (cellWidth + spacing) * column,
                            fy0 - 1 + (cellHeight + spacing) * (row + 2),
                            fx0 + cellWidth - 1 + (cellWidth + spacing) * column,
                            fy0 - 1 + cellHeight - 1 + (cellHeight + spacing) * (row + 2),
                            p);
                }
                // Index row * 7 + column walks the 42 cells in drawing order; the rounded rect is
                // inset one pixel on each side of the today rect, so on today only a thin edge of
                // its fill and the border stay visible.
                if (eventsFlags[row*7 + column] && gc.get(GregorianCalendar.MONTH) == month)
                {
                    canvas.drawRoundRect(
                            new RectF(fx0 + 1 + (cellWidth + spacing) * column,
                                    fy0 + (cellHeight + spacing) * (row + 2),
                                    fx0 + 1 + cellWidth - 3 + (cellWidth + spacing) * column,
                                    fy0 + cellHeight - 3 + (cellHeight + spacing) * (row + 2)),
                                    2,
                                    2,
                            selectedPaint);
                }
                else
                {
                    // Cells without events in the displayed month, including all other-month
                    // cells, are repainted with the background color.
                    canvas.drawRoundRect(
                            new RectF(fx0 + 1 + (cellWidth + spacing) * column,
                                    fy0 + (cellHeight + spacing) * (row + 2),
                                    fx0 + 1 + cellWidth - 3 + (cellWidth + spacing) * column,
                                    fy0 + cellHeight - 3 + (cellHeight + spacing) * (row + 2)),
                                    2,
                                    2,
                            createPaint(backgroundColor));

                }

                // Weekend is decided from the real day of week, so the coloring is right for both
                // week start settings.
                if (gc.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY
                  ||gc.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY)
                {
                    Paint dp;
                    if (gc.get(GregorianCalendar.MONTH) == month)
                    {
                        dp = weekendDayPaint;
                    }
                    else
                    {
                        dp = otherMonthWeekendPaint;
                    }

                    //Change font style, if there're some events for this day
                    if (eventsFlags[row*7 + column] && gc.get(GregorianCalendar.MONTH) == month)
                    {
                        // Bold is set on a shared paint, so it must be reset after drawing or
                        // later cells would also turn bold.
                        dp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    }
                    // x is the cell center because initialize aligns day paints to CENTER.
                    canvas.drawText("" + gc.get(GregorianCalendar.DAY_OF_MONTH),
                            centerX + column * (cellWidth + spacing),
                            centerY + row * (cellHeight + spacing),
                            dp);
                    dp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));            
                }
                else
                {
                    Paint dp;
                    if (gc.get(GregorianCalendar.MONTH) == month)
                    {
                        dp = dayPaint;
                    }
                    else
                    {
                        dp = otherMonthDayPaint;
                    }
                    
                    //Change font style, if there're some events for this day
                    if (eventsFlags[row*7 + column] && gc.get(GregorianCalendar.MONTH) == month)
                    {
                        dp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    }
                    
                    canvas.drawText("" + gc.get(GregorianCalendar.DAY_OF_MONTH),
                            centerX + column * (cellWidth + spacing),
                            centerY + row * (cellHeight + spacing), dp);
                    dp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                }
                // Advances exactly one day per cell, covering 42 consecutive days.
                gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
            }
        }
    }
    
    /**
     * Draws seven full-width horizontal lines at y = pT + 1 + (i + 1) * (cellHeight + 1): below
     * the title, below the weekday names and between the six day rows; the bottom edge of the last
     * row gets none. With pT 0 and cellHeight 20 they fall at 22, 43, ..., 148.
     */
    private void drawRowLines(Canvas canvas, int width, int height)
    {
        // We have to draw 7 lines
        float[] pts = new float[2 * 2 * 7];   // 2[points] * 2[coords] * 7

        // Paddings
        int pL = getPaddingLeft();
        int pT = getPaddingTop();
        int pR = getPaddingRight();

        // x0 for first  line and x1 for last line
        float fx0 = 1 + pL;
        float fx1 = width - 1 - pR;

        // Add lines
        for (int i = 0; i < 7; i++)
        {
            pts[i * 4] = fx0;
            pts[i * 4 + 1] = pT + 1 + (i + 1) * (cellHeight + 1);
            pts[i * 4 + 2] = fx1;
            pts[i * 4 + 3] = pT + 1 + (i + 1) * (cellHeight + 1);
        }

        // Draw lines
        canvas.drawLines(pts, gridPaint);
    }
    
    private void drawMonthTitle(Canvas canvas, int width, int height)
    {
        // Horizontal center of the content area; the half width is computed with integer division.
        float x = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2;
        
        Rect rect = new Rect();
        titlePaint.getTextBounds(MONTH_NAMES[month], 0, MONTH_NAMES[month].length(), rect);
        float textHeight = rect.bottom - rect.top;
        float textRowOffset = rect.bottom + (cellHeight - textHeight) / 2;
        // Baseline that centers the title vertically in the first row.
        float y = getPaddingTop() + cellHeight + 2 - textRowOffset;
        
        canvas.drawText(MONTH_NAMES[month], x, y, titlePaint);
    }
    
    /**
     * Draws six vertical separators between the seven columns at x = pL + 1 + (i + 1) * (cellWidth
     * + 1), from the top of the weekday row to the bottom edge; with pL 0 and cellWidth 20 they
     * fall at 22, 43, ..., 127.
     */
    private void drawColumnLines(Canvas canvas, int width, int height)
    {
        // We have to draw 6 lines
        float[] pts = new float[2 * 2 * 6];   // 2[points] * 2[coords] * 6

        // Paddings
        int pL = getPaddingLeft();
        int pT = getPaddingTop();
        int pB = getPaddingBottom();

        // Add column lines
        for (int i = 0; i < 6; i++)
        {
            pts[4 * i] = pL + 1 + (i + 1) * (cellWidth + 1);
            pts[4 * i + 1] = pT + 2 + cellHeight;
            pts[4 * i + 2] = pts[4 * i];
            pts[4 * i + 3] = height - pB - 1;
        }

        // Draw column lines
        canvas.drawLines(pts, gridPaint);
    }
    
    private void drawWeekdayNames(Canvas canvas, int width, int height)
    {
        float px0 = getPaddingLeft();

        Rect rect = new Rect();
        // The first name measured fixes the baseline for every name in the row.
        weekdayPaint.getTextBounds(DAY_NAMES[0], 0, DAY_NAMES[0].length(), rect);
        float textHeight = rect.bottom - rect.top;
        float textRowOffset = rect.bottom + (cellHeight - textHeight) / 2;
        float y = getPaddingTop() + cellHeight * 2 + 2 - textRowOffset;

        
        // Monday-first layout draws names 1..n-1, then name 0 last; the last name in the loop and
        // name 0 use the weekend paint, which with seven names colors the final two columns.
        if (CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY)
        {
            float x = px0 + 1 + cellWidth * 0.5f;
            
            for (int i = 0; i < DAY_NAMES.length - 1; i++)
            {
                if (i < DAY_NAMES.length - 2)
                {
                    canvas.drawText(DAY_NAMES[i + 1], x, y, weekdayPaint);
                }
                else
                {
                    canvas.drawText(DAY_NAMES[i + 1], x, y, weekendHeaderPaint);
                }
                
                x += cellWidth + 1;
            }
            
            canvas.drawText(DAY_NAMES[0], x, y, weekendHeaderPaint);
        }
        else
        {
            // Otherwise names are drawn in array order, with the first and last in the weekend
            // paint.
            float x = px0 + 1 + cellWidth * 0.5f;
            
            for (int i = 0; i < DAY_NAMES.length; i++)
            {
                if (i > 0 && i < DAY_NAMES.length - 1)
                {
                    canvas.drawText(DAY_NAMES[i], x, y, weekdayPaint);
                }
                else
                {
                    canvas.drawText(DAY_NAMES[i], x, y, weekendHeaderPaint);
                }
                
                x += cellWidth + 1;
            }
        }
    }

    /**
     * Runs last in both constructors; it needs every paint created and leaves measurePaint and
     * monthCalendar ready for the first onDraw.
     */
    @SuppressWarnings("deprecation")
    private void initialize()
    {
        // Initialize paints. Invisible properties are not initialized here.
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // CENTER alignment makes every drawText x coordinate the text center rather than its left
        // edge.
        weekdayPaint.setTextAlign(Paint.Align.CENTER);
        weekendHeaderPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        weekendDayPaint.setTextAlign(Paint.Align.CENTER);
        otherMonthDayPaint.setTextAlign(Paint.Align.CENTER);
        otherMonthWeekendPaint.setTextAlign(Paint.Align.CENTER);
        // Grid lines are 1 px, unsmoothed strokes, matching the one-pixel gaps reserved between
        // cells.
        gridPaint.setAntiAlias(false);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1.0f);
        selectedPaint.setStyle(Paint.Style.FILL);

        // Use this paint only for measurements
        measurePaint = new Paint();

        // MonthView inherits the clickable property from the View class
        setClickable(true);

        // MonthView inherits the focusable property from the View class
        setFocusable(true);
        
        // A view has a single background, so the drawable set next replaces this color background.
        setBackgroundColor(backgroundColor);
        setBackgroundDrawable(backgroundDrawable);

        GregorianCalendar gc = new GregorianCalendar();
        // Shows the current month until a caller chooses another; drawDays clones monthCalendar,
        // so it must be set before drawing.
        setMonth(gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.YEAR));
    }

    private Paint createPaint(int fillColor) {
        // Anti-aliased paint with the default fill style; text size is set later in onDraw.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(fillColor);
        return p;
    }

    /**
     * Returns the spec size for EXACTLY, the smaller of default and spec for AT_MOST (e.g. 100
     * against 148 gives 100), and the default otherwise.
     */
    private int measureDimension(int measureSpec, int defaultValue)
    {
        int result = 0;
        int wantedValue = defaultValue;
        int specModeWidth = MeasureSpec.getMode(measureSpec);
        int width = MeasureSpec.getSize(measureSpec);

        if (specModeWidth == MeasureSpec.EXACTLY)
        {
            // We will take up all the available space
            result = width;
        }
        else if (specModeWidth == MeasureSpec.AT_MOST)
        {
            // Can't be bigger than the width we wanted, but can be smaller
            result = Math.min(wantedValue, width);
        }
        else
        {
            // Take up exactly the space we measure
            result = wantedValue;
        }
        return result;
    }
    
    /**
     * Returns the month index of the month currently shown in this view.
     * Acceptable values are JANUARY .. DECEMBER.
     * @return the month index
     */
    public int getMonth() {
      return month;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Sizes
        int w = getWidth();
        int h = getHeight();

        // Paddings
        int pL = getPaddingLeft();
        int pT = getPaddingTop();
        int pR = getPaddingRight();
        int pB = getPaddingBottom();

        // Content width minus 2 border pixels and 6 one-pixel gaps, split over 7 columns; 148 px
        // with no padding gives (148 - 2 - 6) / 7 = 20.
        cellWidth = (float)(w - pL - pR - 2 - (DAYS_IN_WEEK - 1))/DAYS_IN_WEEK;
        // Eight rows share the height (title, weekday names, six day rows), less 9 px of borders
        // and gaps.
        cellHeight = (float)(h - pT - pB - 2 - MONTH_ROWS - 1)/(MONTH_ROWS + 2);
        
        // Every text paint is resized on each draw, so a size change of the view takes effect on
        // the next frame.
        textSize = computeTextSize(cellWidth, cellHeight);
        
        dayPaint.setTextSize(textSize);
        weekendDayPaint.setTextSize(textSize);
        otherMonthDayPaint.setTextSize(textSize);
        otherMonthWeekendPaint.setTextSize(textSize);
        titlePaint.setTextSize(textSize + 4);
        weekdayPaint.setTextSize(textSize);
        weekendHeaderPaint.setTextSize(textSize);
        
        // Drawn first because it clears the whole canvas with drawColor; later steps paint over
        // it.
        drawHeaderBars(canvas, w, h);
        
        // The background set in initialize is drawn again on top of the header bars, inside
        // save/restore.
        Drawable background = getBackground();
        canvas.save();
        background.draw(canvas);
        canvas.restore();

        drawMonthTitle(canvas, w, h);
        
        drawWeekdayNames(canvas, w, h);
        
        drawDays(canvas, w, h);
        
        // With row lines hidden, the single line below the title is still drawn.
        if (showRowLines)
            drawRowLines(canvas, w, h);
        else {
            canvas.drawLine(getPaddingLeft() + 1,
                    getPaddingTop() + 2 + cellHeight, w - getPaddingRight() - 1,
                    getPaddingTop() + 2 + cellHeight, gridPaint);
        }
        
        if (showColumnLines) {
            drawColumnLines(canvas, w, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Default size is 148 x 169 plus padding whenever the parent does not impose an exact
        // size.
        setMeasuredDimension(measureDimension(widthMeasureSpec, getPaddingLeft() + DEFAULT_WIDTH + getPaddingRight()),
                                measureDimension(heightMeasureSpec, getPaddingTop() + DEFAULT_HEIGHT + getPaddingBottom()));
    }

    /**
     * Sets an array that indicates which cells of the 6x7 day grid contain some events.
     * Index is row * 7 + column.
     *
     * @param withEvents the array contains "true" for days with events and "false" for all other days
     */
    public void setEventsFlags(boolean[] withEvents) {
        // Stores the caller's array itself; it needs at least 42 entries, and the new flags appear
        // only on the next draw because nothing here requests one.
        this.eventsFlags = withEvents;
    }

    /**
     * month must be 0..11: it indexes MONTH_NAMES and is compared with GregorianCalendar.MONTH in
     * drawDays.
     */
    public void setMonth(int month, int year) {
        this.month = month;
        this.year = year;
        this.monthCalendar = new GregorianCalendar(year, month, 1);
        // The grid starts at the first day of the week holding the 1st, as WeekViewFragment
        // computes it; no redraw is requested here.
        this.monthCalendar = WeekViewFragment.roolBackToFirstDayOfWeek(getContext(), this.monthCalendar);
    }

}
