/*
 * Draws a row of page-indicator rectangles, one per page, with the active page painted in a
 * different colour. Callers feed state through setPages, setActivePage and setAlignment, each of
 * which only calls invalidate when the value changes. onDraw then lays out the row from the static
 * pixel sizes and the two paints that init builds in the constructor.
 */
package com.garvivex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class GarvivexSwipeListIndicatorView extends View {

	public static final int RECTANGLE_HEIGHT_DIP = 3;
	public static final int RECTANGLE_PADDING_DIP = 6;
	public static final int RECTANGLE_WIDTH_DIP = 8;
	
	/**
	 * Static pixel sizes read by onDraw, shared by every instance, so a value set here changes all
	 * indicators at their next draw.
	 */
	public static int RECTANGLE_HEIGHT;
	public static int RECTANGLE_WIDTH;
	public static int RECTANGLE_PADDING;
	
	private Style style = Style.RECTANGLE;
	private Alignment alignment = Alignment.CENTER;
	private int pages = 0;
	private Paint rectangle_paint_unselected;
	private Paint rectangle_paint_selected;
	/**
	 * Starts at -1, which matches no page index, so no rectangle gets the selected paint until a
	 * page is set.
	 */
	private int active_page = -1;
	private int x_padding = 0;
	
	public static enum Style {
		RECTANGLE,
	}
	
	public static enum Alignment {
		CENTER,
		CENTER_HORIZONTAL,
		CENTER_VERTICAL
	}
	
	public GarvivexSwipeListIndicatorView(Context context) {
		super(context);
		init();
	}

	public void setXPadding(int x_padding) {
		this.x_padding = x_padding;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		// With zero or one page, nothing is drawn.
		if(pages > 1) {
			final int reference_width = canvas.getWidth();
			final int reference_height = canvas.getHeight();
					
			// Each rectangle is drawn twice RECTANGLE_WIDTH wide.
			final int total_width_of_rectangle = RECTANGLE_WIDTH * 2;
			
			// Example: 3 pages, width 8, padding 6 gives 3*16 + 2*6 = 60; on a 100-pixel canvas
			// x_pos = round(40*0.5) = 20.
			final int graphics_width = (pages * total_width_of_rectangle) + ((pages -1) * RECTANGLE_PADDING);
			
			
			int x_pos = 0;
			int y_pos = 0;
	
			
			if(alignment == Alignment.CENTER || alignment == Alignment.CENTER_HORIZONTAL) {
				x_pos = Math.round((reference_width - graphics_width) * 0.5f);
			}
			// x_padding shifts the row in every alignment, including after centring.
			x_pos+=x_padding;
			if(alignment == Alignment.CENTER || alignment == Alignment.CENTER_VERTICAL) {
				// y_pos is the top edge, so the row hangs below the vertical middle.
				y_pos = Math.round(reference_height * 0.5f);
			}
			
			for(int page_index = 0; page_index < pages; page_index++) {
				
				Paint paint = (page_index == active_page)?rectangle_paint_selected:rectangle_paint_unselected;
				
				canvas.drawRect(x_pos, y_pos, x_pos + total_width_of_rectangle, y_pos + RECTANGLE_HEIGHT, paint);
				x_pos += (total_width_of_rectangle + RECTANGLE_PADDING);
			}
		}
	}
	
	public void setActivePage(int active_page) {
		// Skipping invalidate on an unchanged value avoids a redundant redraw.
		if(this.active_page != active_page) {
			this.active_page = active_page;
			invalidate();
		}
	}
	
	public void setPages(int pages) {
		if(this.pages!= pages) {
			this.pages = pages;
			invalidate();
		}
	}
	
	public void setStyle(Style style) {
		if(this.style != style) {
			this.style = style;
			invalidate();
		}
	}
	
	public void setAlignment(Alignment alignment) {
		if(this.alignment != alignment) {
			this.alignment = alignment;
			invalidate();
		}
	}

	private void init() {
		
		rectangle_paint_unselected = new Paint(Paint.ANTI_ALIAS_FLAG);
		rectangle_paint_unselected.setStyle(Paint.Style.FILL);
		rectangle_paint_unselected.setColor(0x66ffffff);
		
		rectangle_paint_selected = new Paint(Paint.ANTI_ALIAS_FLAG);
		rectangle_paint_selected.setStyle(Paint.Style.FILL);
		rectangle_paint_selected.setColor(0xff33b5e5);
		
	}
}
