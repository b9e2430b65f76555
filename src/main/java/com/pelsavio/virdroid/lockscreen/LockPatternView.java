/*
 * Turns a drag across a 3x3 grid into an ordered list of cells and draws dots, rings on used cells
 * and a line through them. onTouchEvent passes each touch point, batched ones included, through
 * handleMove to detectAndAddHit, which finds the cell with getRowHit and getColumnHit and records
 * it in both pattern and patternDrawLookup before telling the listener. Hit testing and drawing
 * both depend on squareWidth and squareHeight, which onSizeChanged sets, so nothing can be hit
 * before the first layout. After a lift the host can judge the pattern and then call
 * setDisplayMode, clearPattern or disableInput.
 */
package com.pelsavio.virdroid.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of dots; the user draws a pattern by dragging across them. Every cell touched is
 * added once, and a straight jump over an unused cell (for example from a corner to the opposite
 * corner of a row) adds the cell in between too.
 */
public class LockPatternView extends View {

  /**
   * One dot of the grid, row and column 0 to 2.
   */
  public static final class Cell {
    /**
     * The constructor is private and these are the only nine instances, so of() hands out the same
     * object for a position and cells can be compared by reference (Cell does not override
     * equals).
     */
    private static final Cell[][] CELLS = new Cell[3][3];

    static {
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          CELLS[i][j] = new Cell(i, j);
        }
      }
    }

    private final int row;
    private final int column;

    private Cell(int row, int column) {
      this.row = row;
      this.column = column;
    }

    /**
     * Any value outside 0 to 2 throws; for example of(3, 0) fails instead of reading past the
     * cache.
     */
    public static Cell of(int row, int column) {
      if (row < 0 || row > 2 || column < 0 || column > 2) {
        throw new IllegalArgumentException("row and column must be 0 to 2");
      }
      return CELLS[row][column];
    }

    public int getRow() {
      return row;
    }

    public int getColumn() {
      return column;
    }

    @Override
    public String toString() {
      return "(row=" + row + ",clmn=" + column + ")";
    }
  }

  /**
   * How the drawn pattern is shown: Correct while drawing or when accepted, Wrong in the error
   * colour, Animate like Correct.
   */
  public enum DisplayMode {
    Correct, Animate, Wrong
  }

  /**
   * onPatternStart comes on the first cell hit, onPatternCellAdded after every added cell with a
   * read-only view of the live list, onPatternDetected on lift with a copy, and onPatternCleared
   * only on a cancelled gesture.
   */
  public interface OnPatternListener {
    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List<Cell> pattern);

    void onPatternDetected(List<Cell> pattern);
  }

  // Part of a cell's size around its centre that counts as touching it.
  private static final float HIT_FACTOR = 0.6f;

  /**
   * At most nine cells, since a used cell is never added again.
   */
  private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
  /**
   * Kept in step with pattern by addCell and resetPattern; it answers "already used?" in
   * detectAndAddHit and marks which cells get a ring in onDraw.
   */
  private final boolean[][] patternDrawLookup = new boolean[3][3];
  private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path currentPath = new Path();

  private OnPatternListener onPatternListener;
  private DisplayMode patternDisplayMode = DisplayMode.Correct;
  private boolean inputEnabled = true;
  /**
   * True from the first hit until the finger lifts; while true onDraw extends the line to the
   * finger.
   */
  private boolean patternInProgress = false;
  private boolean enableHapticFeedback = true;
  /**
   * Last finger position, -1 until the first touch.
   */
  private float inProgressX = -1;
  private float inProgressY = -1;
  /**
   * One third of the content width, set in onSizeChanged; zero before then.
   */
  private float squareWidth;
  private float squareHeight;

  public LockPatternView(Context context) {
    this(context, null);
  }

  public LockPatternView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(true);
    dotPaint.setColor(Color.LTGRAY);
    dotPaint.setStyle(Paint.Style.FILL);
    circlePaint.setStyle(Paint.Style.STROKE);
    pathPaint.setStyle(Paint.Style.STROKE);
    pathPaint.setStrokeJoin(Paint.Join.ROUND);
    pathPaint.setStrokeCap(Paint.Cap.ROUND);
  }

  public void setOnPatternListener(OnPatternListener onPatternListener) {
    this.onPatternListener = onPatternListener;
  }

  public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
    enableHapticFeedback = tactileFeedbackEnabled;
  }

  /**
   * The pattern is kept; only its colour changes on the next draw.
   */
  public void setDisplayMode(DisplayMode displayMode) {
    patternDisplayMode = displayMode;
    invalidate();
  }

  /**
   * Unlike ACTION_CANCEL, this does not call onPatternCleared.
   */
  public void clearPattern() {
    resetPattern();
    invalidate();
  }

  public void enableInput() {
    inputEnabled = true;
  }

  /**
   * onTouchEvent then returns false, so touches are not consumed; a drawn pattern stays on screen.
   */
  public void disableInput() {
    inputEnabled = false;
  }

  /**
   * Does not redraw; callers invalidate themselves. Also puts the display mode back to Correct.
   */
  private void resetPattern() {
    pattern.clear();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        patternDrawLookup[i][j] = false;
      }
    }
    patternDisplayMode = DisplayMode.Correct;
    patternInProgress = false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Square, as large as the room given allows.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int side;
    // With an exact 600 by 900 spec the side is 600; if both modes are unspecified the first
    // branch wins and the side is the height size.
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      side = height;
    } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      side = width;
    } else {
      side = Math.min(width, height);
    }
    setMeasuredDimension(side, side);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // For example w = 330 with 15 padding on each side gives 100 per square.
    squareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
    squareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
  }

  private float getCenterXForColumn(int column) {
    // With 15 left padding and squares of 100, column 2 is centred at 15 + 200 + 50 = 265.
    return getPaddingLeft() + column * squareWidth + squareWidth / 2f;
  }

  private float getCenterYForRow(int row) {
    return getPaddingTop() + row * squareHeight + squareHeight / 2f;
  }

  /**
   * Only the middle 60% of each row counts. With squareHeight 100 and no padding the bands are 20
   * to 80, 120 to 180 and 220 to 280, so y = 100 returns -1 and a drag through the gap between
   * rows adds nothing.
   */
  private int getRowHit(float y) {
    float hitSize = squareHeight * HIT_FACTOR;
    float offset = getPaddingTop() + (squareHeight - hitSize) / 2f;
    for (int i = 0; i < 3; i++) {
      float hitTop = offset + squareHeight * i;
      if (y >= hitTop && y <= hitTop + hitSize) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same banding as getRowHit, across the columns.
   */
  private int getColumnHit(float x) {
    float hitSize = squareWidth * HIT_FACTOR;
    float offset = getPaddingLeft() + (squareWidth - hitSize) / 2f;
    for (int i = 0; i < 3; i++) {
      float hitLeft = offset + squareWidth * i;
      if (x >= hitLeft && x <= hitLeft + hitSize) {
        return i;
      }
    }
    return -1;
  }

  private void addCell(Cell cell) {
    patternDrawLookup[cell.getRow()][cell.getColumn()] = true;
    pattern.add(cell);
    if (onPatternListener != null) {
      // The view wraps the live list, so a listener holding it sees cells added later.
      onPatternListener.onPatternCellAdded(Collections.unmodifiableList(pattern));
    }
  }

  /**
   * Adds the cell under (x, y) if it is not used yet, with the skipped cell before it where the
   * move jumps straight over one. Returns the cell added, or null.
   */
  private Cell detectAndAddHit(float x, float y) {
    int row = getRowHit(y);
    int column = getColumnHit(x);
    // Null when the point is outside a band in either direction or the cell is already used.
    if (row < 0 || column < 0 || patternDrawLookup[row][column]) {
      return null;
    }
    Cell cell = Cell.of(row, column);
    if (!pattern.isEmpty()) {
      Cell last = pattern.get(pattern.size() - 1);
      int dRow = cell.getRow() - last.getRow();
      int dColumn = cell.getColumn() - last.getColumn();
      // Both steps must be 0 or 2 in size. (0,0) to (0,2) adds (0,1) first; (0,0) to (2,2) adds
      // (1,1); (0,0) to (2,1) has a column step of 1 and adds nothing between. The middle goes in
      // before the new cell, keeping the drawn order.
      if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
        Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
        if (!patternDrawLookup[middle.getRow()][middle.getColumn()]) {
          addCell(middle);
        }
      }
    }
    addCell(cell);
    // The two flags bypass the view and system haptic settings, so only enableHapticFeedback
    // decides.
    if (enableHapticFeedback) {
      performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
          HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
              | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
    return cell;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false leaves the touch to other views.
    if (!inputEnabled || !isEnabled()) {
      return false;
    }
    float x = event.getX();
    float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Each new touch drops the previous pattern and Wrong mode. A touch that lands between
        // cells still returns true so later moves arrive, and the pattern then starts in
        // handleMove.
        resetPattern();
        if (detectAndAddHit(x, y) != null) {
          patternInProgress = true;
          if (onPatternListener != null) {
            onPatternListener.onPatternStart();
          }
        }
        inProgressX = x;
        inProgressY = y;
        invalidate();
        return true;
      case MotionEvent.ACTION_MOVE:
        // Batched samples are replayed in order so a fast swipe does not skip cells it passed
        // between two events.
        for (int i = 0; i < event.getHistorySize(); i++) {
          handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
        }
        handleMove(x, y);
        inProgressX = x;
        inProgressY = y;
        invalidate();
        return true;
      case MotionEvent.ACTION_UP:
        // The lift point is tested once more; the pattern stays on screen until clearPattern or
        // the next touch.
        handleMove(x, y);
        patternInProgress = false;
        if (!pattern.isEmpty() && onPatternListener != null) {
          onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
        }
        invalidate();
        return true;
      case MotionEvent.ACTION_CANCEL:
        resetPattern();
        if (onPatternListener != null) {
          onPatternListener.onPatternCleared();
        }
        invalidate();
        return true;
      // Other actions, such as a second pointer, are not consumed.
      default:
        return false;
    }
  }

  private void handleMove(float x, float y) {
    // Taken before the add, so onPatternStart fires only for the first cell of a gesture that
    // began outside every cell.
    boolean wasEmpty = pattern.isEmpty();
    if (detectAndAddHit(x, y) != null && wasEmpty) {
      patternInProgress = true;
      if (onPatternListener != null) {
        onPatternListener.onPatternStart();
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Red for Wrong; Correct and Animate share one fixed colour.
    int color = patternDisplayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x33, 0xb5, 0xe5);
    // With 100-unit squares the radius is 50: ring stroke 5, line stroke 10, dots about 8.3, and
    // rings of 30, which matches half of the 60-unit hit band.
    float radius = Math.min(squareWidth, squareHeight) / 2f;
    circlePaint.setColor(color);
    circlePaint.setStrokeWidth(radius / 10f);
    pathPaint.setColor(color);
    pathPaint.setStrokeWidth(radius / 5f);

    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        float cx = getCenterXForColumn(j);
        float cy = getCenterYForRow(i);
        canvas.drawCircle(cx, cy, radius / 6f, dotPaint);
        if (patternDrawLookup[i][j]) {
          canvas.drawCircle(cx, cy, radius * HIT_FACTOR, circlePaint);
        }
      }
    }

    if (pattern.isEmpty()) {
      return;
    }
    // rewind clears the reused path while keeping its storage.
    currentPath.rewind();
    for (int i = 0; i < pattern.size(); i++) {
      Cell cell = pattern.get(i);
      float cx = getCenterXForColumn(cell.getColumn());
      float cy = getCenterYForRow(cell.getRow());
      if (i == 0) {
        currentPath.moveTo(cx, cy);
      } else {
        currentPath.lineTo(cx, cy);
      }
    }
    if (patternInProgress) {
      currentPath.lineTo(inProgressX, inProgressY);
    }
    canvas.drawPath(currentPath, pathPaint);
  }
}
