/*
 * Draws a translucent dark disc with a colored outline and a centered, multi-line label inside it.
 * setCircleParams stores the center and outline color, picks a text size, splits the message into
 * lines with createUsernamerArray, measures them and derives the radius. onDraw then lays out the
 * same lines from that shared state. nameArray stays null until setCircleParams runs, so it has to
 * be called before the view is first drawn. The view starts with alpha 0 and stays invisible until
 * its alpha is raised.
 */
package com.garvivex.android.chameleon.shoutouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserCircleView extends View {

	private Paint stroke_paint;
	private Paint fill_paint;
	private Paint message_paint;
	/**
	 * Holds the default text size set in init. The fontSize parameter of setCircleParams shadows
	 * this field, so the field stays 24 and onDraw still uses it for line padding.
	 */
	private float fontSize = 24f;
	private float center_x = 200.0f;
	private float center_y = 200.0f;
	private float radius = 100.0f;
	private String[] nameArray;
	private float namesHeight = 0f;
	private float namesHeightCenter = 0f;
	private float totalTextHeight = 0f;
	private Rect bounds;
	private Path path;
	
	public UserCircleView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		init();
	}

	public UserCircleView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		init();
	}

	public UserCircleView(Context context) {
		
		super(context);
		
		init();
	}
	
	private void init()
	{
		// Starts fully transparent, and nothing in this class raises the alpha again.
		this.setAlpha(0.0f);
		
		stroke_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke_paint.setAntiAlias(true);
		stroke_paint.setColor(Color.RED);
		stroke_paint.setStrokeWidth(ChameleonActivity.convertFromDipToPixels(3));
		stroke_paint.setStyle(Style.STROKE);
		
		fill_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill_paint.setAntiAlias(true);
		fill_paint.setColor(Color.BLACK);
		fill_paint.setStyle(Style.FILL);
		
		message_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		message_paint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",this.getContext()));
		// The color value is white with zero alpha, and the following setAlpha(200) replaces that
		// alpha, which leaves a mostly opaque white.
		message_paint.setColor(0x00FFFFFF);
		message_paint.setAlpha(200);
		message_paint.setTextSize(fontSize);
		bounds = new Rect();
		
	}
	
	public void setCircleParams(float center_x,float center_y,int color,String message,float fontSize)
	{

		stroke_paint.setColor(color);
		this.center_x = center_x;
		this.center_y = center_y;

		float useFontSize;
		
		// Passing -1 asks for a random size: (int)(Math.random() * 14) gives 0 to 13, so the size
		// is 10 to 23 dip before conversion to pixels.
		if (fontSize == -1){
			
			//random font size
			
			useFontSize = ChameleonActivity.convertFromDipToPixels( 10 + (int)(Math.random() * (24 - 10)));
					
		}else{
			
			useFontSize = ChameleonActivity.convertFromDipToPixels(fontSize);
			
		}
		
		message_paint.setTextSize(useFontSize);
		
		nameArray = createUsernamerArray(message);
		
		namesHeight = 0;
		namesHeightCenter = 0f;
		float longestStringLen = 0;
		
		// Measures each line: the widest bound becomes longestStringLen, and the bound heights add
		// up to namesHeight, which onDraw later spreads across the lines.
		for(int i=0;i<nameArray.length;i++)
		{
			message_paint.getTextBounds(nameArray[i], 0, nameArray[i].length(), bounds);
			
			float fontHeight = ChameleonActivity.convertFromDipToPixels(Math.abs(message_paint.ascent()) + Math.abs(message_paint.descent()));
			float boundWidth = ChameleonActivity.convertFromDipToPixels(bounds.width());
			
			if (boundWidth > longestStringLen)
				longestStringLen = boundWidth;
			
			namesHeight += bounds.height();
		}
		
		namesHeightCenter = namesHeight / (nameArray.length+1);
		this.totalTextHeight = namesHeight;
		// The radius is the larger of a width term and a height term, so a wide single word and a
		// tall stack of lines both fit. The width term divides by the pixel value of one dip,
		// after longestStringLen was itself converted. The height term is 1.7 times the converted
		// summed line height.
		this.radius = Math.max((0.8f / ChameleonActivity.convertFromDipToPixels(1f)) * longestStringLen,ChameleonActivity.convertFromDipToPixels(totalTextHeight) * 1.7f);
		
		
	}

	/**
	 * Joins two arrays into a new one: all of A's entries followed by all of B's, with duplicates
	 * and order kept.
	 */
	String[] concatArrays(String[] A,String[] B) {
	    List<String> both = new ArrayList<String>(A.length + B.length);
	    Collections.addAll(both, A);
	    Collections.addAll(both, B);
	    return both.toArray(new String[both.size()]);
	}
	
	public void setCircleParams(float center_x,float center_y,int color,String message)
	{
		this.setCircleParams(center_x, center_y, color, message,-1);
	}

	public float getRadius()
	{
		return radius;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		
		// Style, color and alpha are reset on every draw. Alpha 96 of 255 gives the disc a
		// see-through dark fill, and the outline is then drawn over its edge in the color from
		// setCircleParams.
		fill_paint.setStyle(Paint.Style.FILL);
		fill_paint.setColor(Color.BLACK);
		fill_paint.setAlpha(96);
		
		canvas.drawCircle(center_x, center_y, radius, fill_paint);
		
		stroke_paint.setStyle(Style.STROKE);
		
		canvas.drawCircle(center_x, center_y, radius, stroke_paint);		
		
		float nameBottomPadding = ChameleonActivity.convertFromDipToPixels(fontSize / 4);
		
		// This is the average line height, and together with textMiddle it centers the text block
		// vertically. Example: three lines summing to 60 px with 6 px padding give a step of 20
		// and a textMiddle of 36, so the baselines land at center_y - 16, center_y + 10 and
		// center_y + 36.
		float initiatlIncrementor = totalTextHeight / (float)nameArray.length;
		float incrementor = initiatlIncrementor;
		
		for(int i=0;i<nameArray.length;i++)
		{
			message_paint.getTextBounds(nameArray[i], 0, nameArray[i].length(), bounds);
			
			float boundWidth = bounds.width();
			float boundHeight = bounds.height();
			
			float fontHeight = Math.abs(message_paint.ascent()) + Math.abs(message_paint.descent());
			
			float textMiddle = (totalTextHeight + ((nameArray.length-1) * nameBottomPadding)) / 2f;
			
			// Centers each line horizontally on center_x using its measured width.
			float x_pos = center_x - boundWidth/2f;
			float y_pos = (center_y - textMiddle) + incrementor;
			incrementor += initiatlIncrementor + nameBottomPadding;
			
			// Empty entries, which the split leaves when the message had runs of three or more
			// spaces, are skipped but still advance the baseline.
			if (nameArray[i].length() > 0)
				canvas.drawText(nameArray[i], x_pos, y_pos, message_paint);
		}
		
	}
  
	
	/**
	 * Splits a message into display lines. The text is trimmed and double spaces are collapsed.
	 * When a "(" appears after the first character and a ")" follows it, the span from the first
	 * "(" to the last ")" stays one line, and the words before and after it each become a line, so
	 * "alpha beta (gamma delta) omega" yields "alpha", "beta", "(gamma delta)" and "omega".
	 * Otherwise each single-space-separated word is a line.
	 */
	protected String[] createUsernamerArray(String userName)
	{
		String[] userNameArray = null;
		
		userName = userName.trim().replaceAll("  ", " ");
		
		if (userName.indexOf("(") > 0 && userName.lastIndexOf(")") > userName.indexOf("("))
		{
			
			int start = userName.indexOf("(");
			int end = userName.lastIndexOf(")");
			String quotedText = userName.substring(start, end+1);
			String namePre = userName.substring(0, start).trim();
			String namePost = userName.substring(end+1, userName.length()).trim();
			
			String[] namePreArray = null;
			String[] namePostArray = null;
			
			// One slot for the parenthesized span, plus one per word before it and one per word
			// after it.
			int arrayLen = 1;
			
			if (namePre.length() > 0)
			{
				namePreArray = namePre.split(" ");
				if (namePreArray.length > 0)
				{
					for(int i=0;i<namePreArray.length;i++)
						arrayLen++;
				}
			}
			
			if (namePost.length() > 0 && namePost.length() > 0)
			{
				namePostArray = namePost.split(" ");
				if (namePostArray.length > 0)
				{
					for(int i=0;i<namePostArray.length;i++)
						arrayLen++;
				}
			}
			
			userNameArray = new String[arrayLen];
			
			if (quotedText.length() > 0 && namePre.length() == 0 && namePost.length() == 0 )
			{
				
				userNameArray[0] = quotedText;
				
			}else if (quotedText.length() > 0 && namePre.length() > 0 && namePost.length() == 0 )
			{
				if (namePreArray.length > 0)
				{
					int index = 0;
					for(int i=0;i<namePreArray.length;i++)
					{
						userNameArray[index] = namePreArray[i];
						index++;
					}
					userNameArray[index] = quotedText;
				}

				
			}else if (quotedText.length() > 0 && namePre.length() > 0 && namePost.length() > 0 )
			{

				// After the words before the span are written, index points at the span's slot, so
				// each word after it is written one slot further on.
				int index = 0;
				
				if (namePreArray.length > 0)
				{
					for(int i=0;i<namePreArray.length;i++)
					{
						userNameArray[index] = namePreArray[i];
						index++;
					}
					userNameArray[index] = quotedText;
				}
				
				if (namePostArray.length > 0)
				{
					for(int i=0;i<namePostArray.length;i++)
					{
						index++;
						userNameArray[index] = namePostArray[i];
					}
				}
			}
			
		}else
		{
			
			userNameArray = userName.split(" ");
			
		}
		
		return userNameArray;		
		
	}
	
}
