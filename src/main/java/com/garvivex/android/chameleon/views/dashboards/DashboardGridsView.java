/*
 * Draws a dashboard grid overlay as filled 1-pixel rectangles. On each layout pass, onLayout reads
 * the column and row counts from DashboardLayout, derives the cell sizes, and rebuilds two lists.
 * One holds faint grid lines plus the border. The other holds short full-opacity marks that
 * brighten the lines where they cross. onDraw fills the line list first and the mark list over it,
 * so the marks read as crosses at each intersection.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.garvivex.android.chameleon.views.DashboardLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class DashboardGridsView extends View {

    /**
     * This length is static, so every instance shares it. calculateGridLines bumps an even value
     * to the next odd one, so a mark extends the same distance on both sides of its line; for
     * example, 6 becomes 7.
     */
    public static int CROSS_SIZE;
    public static final int CROSS_SIZE_DIP = 7;

    private int columns = 1;
    private int rows = 1;
    private int columnWidth = 0;
    private int rowHeight = 0;
    private int height = 0;
    private int width = 0;

    private ArrayList<Rect> gridLines;
    private ArrayList<Rect> gridHashes;

    private Paint gridLinesPaint;
    private Paint gridHashesPaint;

    public DashboardGridsView(Context context) {
        super(context);
        init();
    }

    private void init() {

        gridLines = new ArrayList<Rect>();
        gridHashes = new ArrayList<Rect>();

        gridLinesPaint = new Paint();
        gridLinesPaint.setStyle(Paint.Style.FILL);
        gridLinesPaint.setColor(Color.WHITE);
        // An alpha of 50 out of 255 keeps the lines faint. The marks, drawn later at 255, stand
        // out where they overlap the lines.
        gridLinesPaint.setAlpha(50);

        gridHashesPaint = new Paint();
        gridHashesPaint.setStyle(Paint.Style.FILL);
        gridHashesPaint.setColor(Color.WHITE);
        gridHashesPaint.setAlpha(255);

    }

    @Override
    public void onDraw(Canvas canvas) {
        Iterator<Rect> iterator = gridLines.iterator();
        while (iterator.hasNext()) {
            Rect gridLine = iterator.next();
            canvas.drawRect(gridLine, gridLinesPaint);
        }
        iterator = gridHashes.iterator();
        while (iterator.hasNext()) {
            Rect gridHash = iterator.next();
            canvas.drawRect(gridHash, gridHashesPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = right-left;
        height = bottom-top;

        Point cols_rows = DashboardLayout.getNumColumnsRows();
        columns = cols_rows.x;
        rows = cols_rows.y;

        // The cell size is rounded. For example, a width of 1000 with 3 columns gives 333, so the
        // lines fall at 333 and 666, and the last column is 334 wide.
        columnWidth =  Math.round((float)width / columns);
        rowHeight = Math.round((float)height / rows);

        calculateGridLines();

    }

    private void calculateGridLines(){

        // Both lists are cleared so that repeated layout passes replace the shapes instead of
        // adding to them.
        gridLines.clear();
        gridHashes.clear();

        if(CROSS_SIZE%2 == 0)
            CROSS_SIZE++;

        // With a mark length of 7, the offset is 3, so a mark spans from 3 pixels before the
        // crossing to 3 pixels after it.
        int crossOffset = (CROSS_SIZE/2);

        //Draw Vertical Lines
        for(int i=1;i<columns;i++){
            Rect gridLineRect = new Rect();
            gridLineRect.left = columnWidth * i;
            gridLineRect.top = 0;
            gridLineRect.right = gridLineRect.left + 1;
            gridLineRect.bottom = height;
            gridLines.add(gridLineRect);

            //For every column draw a hash for every grid row
            for(int j=0;j<=rows;j++){
                int yPos = (rowHeight * j) - crossOffset;
                int yPosEnd = yPos + CROSS_SIZE;
                yPos = Math.max(yPos, 0);
                yPosEnd = Math.min(height, yPosEnd);

                // Example with height 600, rowHeight 200 and a mark length of 7. At j=3 the mark
                // runs 597 to 604, is clipped to end at 600, and then starts at 596. That gives 4
                // pixels, the same length as the top mark, which runs 0 to 4 after clipping.
                if(yPosEnd == height)
                    yPos--;

                Rect gridHashRect = new Rect();
                // Each mark is 1 pixel wide and lies on the vertical line itself, repainting a
                // short stretch of the line at full opacity.
                gridHashRect.left = columnWidth * i;
                gridHashRect.top = yPos;
                gridHashRect.right = gridHashRect.left + 1;
                gridHashRect.bottom = yPosEnd;
                gridHashes.add(gridHashRect);
            }
        }

        //Draw Horizontal Lines
        for(int i=1;i<rows;i++){
            Rect gridLineRect = new Rect();
            gridLineRect.left = 0;
            gridLineRect.top = rowHeight * i;
            gridLineRect.right = width;
            gridLineRect.bottom = gridLineRect.top + 1;
            gridLines.add(gridLineRect);

            //For every row draw a hash for every grid column
            for(int j=0;j<=columns;j++){
                int xPos = (columnWidth * j) - crossOffset;
                int xPosEnd = xPos + CROSS_SIZE;
                xPos = Math.max(xPos, 0);
                xPosEnd = Math.min(width,xPosEnd);

                if(xPosEnd == width)
                    xPos--;

                Rect gridHashRect = new Rect();
                gridHashRect.left = xPos;
                gridHashRect.top = rowHeight * i;
                gridHashRect.right = xPosEnd;
                gridHashRect.bottom = gridHashRect.top + 1;
                gridHashes.add(gridHashRect);
            }
        }

        //Outline
        Rect outlineRect = new Rect(0,0,width,1);
        // The top and bottom border rows span the full width. The side columns run only from 1 to
        // height-1, so the translucent corners are not painted twice, which would make them
        // brighter.
        gridLines.add(outlineRect);
        outlineRect = new Rect(0,height-1,width,height);
        gridLines.add(outlineRect);
        outlineRect = new Rect(0,1,1,height-1);
        gridLines.add(outlineRect);
        outlineRect = new Rect(width-1,1,width,height-1);
        gridLines.add(outlineRect);

    }

}
