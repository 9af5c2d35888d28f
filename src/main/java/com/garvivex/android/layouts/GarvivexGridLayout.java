/*
 * Lays out child widgets on a grid of columns by rows, where each WidgetLayout child's
 * LayoutParams give its cell position and span. Cell sizes are rounded from the available pixels.
 * The leftover, which can be negative, is added to cells that reach the right or bottom edge so
 * the grid fills the area exactly. onMeasure takes sizes from the measure specs until a layout
 * pass has run, after which doLayoutChange sets them. Hit-test helpers map a pixel point to a cell
 * and a cell back to its pixel rectangle.
 */
package com.garvivex.android.layouts;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.garvivex.android.chameleon.model.WidgetInstanceLayout;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;

public class GarvivexGridLayout extends FrameLayout
{	
	protected int columns 		= 1;
	protected int rows 			= 1;
	protected int columnOffset	= 0;
	protected int rowOffset		= 0;
	
	/**
	 * Cell size in pixels, rounded to nearest; e.g. 1000 px over 3 columns gives 333.
	 */
	protected int columnWidth;
	protected int rowHeight;
	/**
	 * Pixels left after columnWidth*columns: 1000 over 3 leaves 1, while 1000 over 6 gives 167 per
	 * cell and -2, shrinking the edge cell.
	 */
	protected int columnWidthRemainder;
	protected int rowHeightRemainder;
	
	/**
	 * Null until the first layout; once set, onMeasure keeps the layout-computed sizes.
	 */
	protected Rect dimensions;	

	
	public GarvivexGridLayout(Context context)
	{
		super(context);
		init();
	}
	
	private void init()
	{
	}
	
	/**
	 * Returns a 0-based column. An x left of the grid clamps to 0, and an x at or past
	 * columnWidth*columns, such as the remainder strip, clamps to the last column. E.g. with width
	 * 100, x 250 gives column 2; a null point gives -1.
	 */
	public int getTouchedColumn(PointF touchPoint)
	{
		if(touchPoint != null)
		{
			int column = -1;
						
			// Cells are checked with 1-based i and reported 0-based. Before the first measure
			// columnWidth is 0, so every x >= 0 falls through to the clamp below.
			for(int i=1; i<=columns; i++)
			{
				if(touchPoint.x >= (columnWidth*(i-1)) && touchPoint.x < (columnWidth*(i)))
				{
					column = i-1;
					break;
				}
			}
			
			if(column == -1)
			{
				if(touchPoint.x < 0)
					column = 0;
				else if(touchPoint.x >= (columnWidth*columns))
					column = columns-1;
			}
			
			return column;
		}
		
		return -1;
	}
	
	/**
	 * Same scheme as getTouchedColumn, applied to y and rowHeight.
	 */
	public int getTouchedRow(PointF touchPoint)
	{
		if(touchPoint != null)
		{
			int row = -1;
			
			for(int i=1; i<=rows; i++)
			{
				if(touchPoint.y >= (rowHeight*(i-1)) && touchPoint.y < (rowHeight*(i)) )
				{
					row = i-1;
					break;
				}
			}
			
			if(row == -1 )
			{
				if(touchPoint.y < 0)
					row = 0;
				else if(touchPoint.y >= (rowHeight*rows))
					row = rows-1;
			}
			
			return row;
		}
		
		return -1;
	}
	
	public Point getLocationOfGridAt(float x, float y)
	{
		return getLocationOfGridAt(new PointF(x, y));
	}

	public Point getLocationOfGridAt(Point point)
	{
		PointF touchPointF = new PointF(point);
		return new Point(getTouchedColumn(touchPointF), getTouchedRow(touchPointF));
	}

	/**
	 * Returns (column, row) for a pixel point measured from this layout's origin.
	 */
	public Point getLocationOfGridAt(PointF point)
	{
		return new Point(getTouchedColumn(point), getTouchedRow(point));
	}
	
	/**
	 * Casting truncates fractional cell coordinates toward zero.
	 */
	public Rect getGridBlockRect(float x, float y)
	{
		return getGridBlockRect(new Point((int)x, (int)y));
	}

	/**
	 * Takes a cell coordinate, not pixels, and returns that cell's pixel bounds without the edge
	 * remainder; e.g. cell (2,1) with 100 by 80 cells gives (200,80,300,160).
	 */
	public Rect getGridBlockRect(Point point)
	{
		int l, t, r, b;
		
		l = point.x*columnWidth;
		r = l+columnWidth;
		
		t = point.y*rowHeight;
		b = t+rowHeight;
		
		Rect rect = new Rect(l, t, r, b);
		
		return rect;
	}
	
	public int getColumns()
	{
		return columns;
	}
	
	/**
	 * Requests layout only on a real change; the new cell sizes appear after the next layout pass.
	 */
	public void setColumns(int value)
	{
		if(value != columns)
		{
			columns = value;
			requestLayout();
		}
	}
	
	public int getRows()
	{
		return rows;
	}
	
	public void setRows(int value)
	{
		if(value != rows)
		{
			rows = value;
			requestLayout();
		}
	}
	
	public float getColumnWidth()
	{
		return columnWidth;
	}
	
	public float getRowHeight()
	{
		return rowHeight;
	}
	
	/**
	 * Size of one cell placed at the origin, not of the whole grid.
	 */
	public RectF getGridSize()
	{
		return new RectF(0, 0, getColumnWidth(), getRowHeight());
	}
	
	public void destroy()
	{
		removeAllViews();
	}
			

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Until the first layout the cell sizes come from the measure specs. After it, the layout
		// pass's sizes are kept, since a subclass such as DashboardPage computes them in
		// doLayoutChange from a smaller area than the specs give.
		if(dimensions == null)
		{
			int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			
			columnWidth = Math.round(measuredWidth/(float)columns);
			rowHeight = Math.round(measuredHeight/(float)rows);
			
			columnWidthRemainder = measuredWidth - (columnWidth*columns);
			rowHeightRemainder = measuredHeight - (rowHeight*rows);
		}
		
		// Measure each visible widget exactly to the size of its grid area.
		for (int i = 0; i < getChildCount(); i++) {
		
			View child = getChildAt(i);
			
			if (child instanceof WidgetLayout)
			{
				WidgetLayout wl = ((WidgetLayout)child);
				
				if(wl.getVisibility() != GONE)
				{
					// Width and height are in cells; getWidthOfGrid and getHeightOfGrid turn them
					// into pixels, including the edge remainder.
					LayoutParams glp = wl.getGridLayoutParams();
					
					int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidthOfGrid(glp), View.MeasureSpec.EXACTLY);
					int heightSpec = View.MeasureSpec.makeMeasureSpec(getHeightOfGrid(glp), View.MeasureSpec.EXACTLY);
		
					child.measure(widthSpec, heightSpec);
				}
			}
		}
		
		// Before the first layout this is the specs' size; afterwards it is the last layout's grid.
		setMeasuredDimension(resolveSize(columnWidth*columns + columnWidthRemainder, widthMeasureSpec), resolveSize(rowHeight*rows + rowHeightRemainder, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Delegates so that subclasses can override the placement step.
		doLayoutChange(l, t, r, b);		
	}
	
	protected void doLayoutChange(int l, int t, int r, int b)
	{
		final int count = getChildCount();
		
		// Only the width and height of these parent-relative bounds are used; children are placed
		// from this layout's own origin.
		dimensions = new Rect(l, t, r, b);
		
		columnWidth = Math.round(dimensions.width()/(float)columns);
		rowHeight = Math.round(dimensions.height()/(float)rows);
		
		columnWidthRemainder = dimensions.width() - (columnWidth*columns);
		rowHeightRemainder = dimensions.height() - (rowHeight*rows);		
				
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child instanceof WidgetLayout)
			{
				WidgetLayout wl = ((WidgetLayout)child);
				
				if (child.getVisibility() != GONE)
				{
					LayoutParams lp = wl.getGridLayoutParams();
					// E.g. cell (1,2) with 333 by 200 cells starts at (333,400).
					final int cl = columnWidth * lp.column;
					final int cr = cl + getWidthOfGrid(lp);
					final int ct = rowHeight * lp.row;
					final int cb = ct + getHeightOfGrid(lp);
					
					wl.getLayoutRect();
					
					Rect newLayout = new Rect(cl, ct, cr, cb);
					
					child.layout(cl, ct, cr, cb);
				}
			}
		}		
	}
	
	/**
	 * E.g. with 3 columns of 333 and remainder 1, a one-column widget at column 2 reaches the edge
	 * and gets 334 px, while one at column 0 gets 333.
	 */
	public int getWidthOfGrid(LayoutParams lp)
	{
		int width = lp.width*columnWidth;
		
		if(columnWidthRemainder != 0 && gridTouchesRightEdge(lp))
			width += columnWidthRemainder;
		
		return width;
	}
	
	public int getHeightOfGrid(LayoutParams lp)
	{
		int height = lp.height*rowHeight;
		
		if(rowHeightRemainder != 0 && gridTouchesBottomEdge(lp))
			height += rowHeightRemainder;
		
		return height;

	}
	
	/**
	 * Uses >= so that a span running past the last column still counts as touching the edge.
	 */
	protected boolean gridTouchesRightEdge(LayoutParams lp)
	{
		return ((lp.column+lp.width) >= columns);
	}
	
	protected boolean gridTouchesBottomEdge(LayoutParams lp)
	{
		return ((lp.row+lp.height) >= rows);
	}
	
	/**
	 * Position and span in grid cells; the grid layout itself never reads page, valid or
	 * orientation.
	 */
	public static class LayoutParams
	{
		public int column		= -1;
		public int	row			= -1;
		public int	width		= -1;
		public int	height		= -1;
		public int	page		= 0;
		public boolean valid	= true;
		public int orientation	= 0;

		public LayoutParams()
		{
			column = row = width = height = -1;
			page = 0;
			orientation = 0;
			valid = true;
		}
		/**
		 * Leaves page at 0 and valid true.
		 */
		public LayoutParams(int column, int row, int width, int height, int orientation)
		{
			this.column = column;
			this.row = row;
			this.width = width;
			this.height = height;
			this.orientation = orientation;
		}
		public LayoutParams(int column, int row, int width, int height, int page, int orientation)
		{
			this.column = column;
			this.row = row;
			this.width = width;
			this.height = height;
			this.page = page;
			this.orientation = orientation;
		}
		/**
		 * Takes a rect in cell units; page, orientation and valid keep their defaults.
		 */
		public LayoutParams(Rect src)
		{
			setRect(src);
		}
		
		/**
		 * Maps the model's x and y to column and row; valid stays true.
		 */
		public LayoutParams(WidgetInstanceLayout src)
		{
			this.column = src.x;
			this.row = src.y;
			this.width = src.width;
			this.height = src.height;
			this.page = src.page;
			this.orientation = src.orientation;
		}
		
		public LayoutParams(LayoutParams lp)
		{
			this.column = lp.column;
			this.row = lp.row;
			this.width = lp.width;
			this.height = lp.height;
			this.page = lp.page;
			this.valid = lp.valid;
			this.orientation = lp.orientation;
		}
		
		/**
		 * Rotates the cell placement using the dashboard's grid size, taking x of
		 * getNumColumnsRows as rows and y as columns. For case 1 with 4 rows, column 1, row 0,
		 * width 2, height 1 becomes column 3, row 1, width 1, height 2. Any other value only swaps
		 * width and height, and nothing changes when value equals the current orientation.
		 */
		public void setOrientation(int value)
		{
			if(orientation != value)
			{
				Point columnsRows = DashboardLayout.getNumColumnsRows();
				int numColumns = columnsRows.y;
				int numRows = columnsRows.x;
				int tmp;
				
				switch(value)
				{
					case 1:
					
						tmp = column;
						column = numRows - (row + height);
						row = tmp;
					
						break;
						
					case 2:
					
						tmp = row;
						row = numColumns - (column + width);
						column = tmp;
					
						break;
				}
				
				tmp = width;
				width = height;
				height = tmp;
				
				orientation = value;
			}
		}
		
		/**
		 * Right and bottom are exclusive ends, in cell units.
		 */
		public Rect getRect()
		{
			return new Rect(column, row, column + width, row + height);
		}
		
		/**
		 * Encodes only position and span; page, orientation and valid are not included.
		 */
		public String flattenToString()
		{
			return getRect().flattenToString();
		}
		
		public void setPoint(Point value)
		{
			this.column = value.x;
			this.row = value.y;
		}
		
		/**
		 * Leaves page, orientation and valid unchanged.
		 */
		public void setRect(Rect value)
		{
			this.column = value.left;
			this.row = value.top;
			this.width = value.width();
			this.height = value.height();
		}
		
		/**
		 * Compares every field except valid.
		 */
		@Override
		public boolean equals(Object object)
		{
			if(object != null)
			{
				if(object instanceof LayoutParams)
				{
					LayoutParams lp = (LayoutParams)object;
					
					return (this.column == lp.column
							&& this.row == lp.row
							&& this.width == lp.width
							&& this.height == lp.height
							&& this.page == lp.page
							&& this.orientation == lp.orientation);
				}
			}
			
			return false;
		}
		
		@Override
		public String toString()
		{
			return "column: " + column + ", row: " + row + ", width: " + width + ", height: " + height;
		}
	}	
}
