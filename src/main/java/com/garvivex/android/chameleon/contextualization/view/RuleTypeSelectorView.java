/*
 * Draws one slot background per rule type with the type's icon centred on it. The slots form a
 * centred row when that fits the view's width, and a centred column otherwise. A tap, meaning a
 * press and release on the same slot, is reported to the listener. onDraw lazily loads the types
 * and the scaled slot bitmap, and records each slot's top-left corner in positions. getTouchedType
 * hit-tests against those corners, so touch handling relies on at least one draw having run.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.RuleType;

import java.util.ArrayList;

public class RuleTypeSelectorView extends View {

    public interface Listener {

        public void onRequestSelectRuleType(RuleType type);

    }

    private Listener listener;
    private ArrayList<RuleType> rule_types;
    private ArrayList<Point> positions;
    private Bitmap slot_bmp;
    public void setListener(Listener value){
        listener = value;
    }
    private void dispatchRequestSelectRuleType(RuleType type){
        if(listener != null){
            listener.onRequestSelectRuleType(type);
        }
    }

    /**
     * The type under the finger at ACTION_DOWN, or null if the press missed every slot. It is
     * compared with the type under the release point.
     */
    private RuleType touched_rule;

    public static int SLOT_PADDING;
    public static final int SLOT_PADDING_DIP = 20;

    public RuleTypeSelectorView(Context context) {
        super(context);
    }

    public void destroy(){
        if(positions != null){
            positions.clear();
            positions = null;
        }
        if(rule_types != null){
            rule_types = null;
        }
        if(slot_bmp != null) {
            slot_bmp.recycle();
            slot_bmp = null;
        }
        listener = null;
        touched_rule = null;
    }

    /**
     * Always returns true so that the view keeps receiving the rest of the gesture after
     * ACTION_DOWN. If the release lands on a different slot, nothing is dispatched, and the next
     * ACTION_DOWN overwrites touched_rule.
     */
    public boolean onTouchEvent(MotionEvent e) {
        final int motionEventType = e.getAction() & MotionEvent.ACTION_MASK;
        switch (motionEventType) {
            case MotionEvent.ACTION_DOWN: {
                touched_rule = getTouchedType(new Point((int)e.getX(),(int)e.getY()));
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            case MotionEvent.ACTION_UP: {
                if(touched_rule != null){
                    RuleType touched_rule_up = getTouchedType(new Point((int)e.getX(),(int)e.getY()));
                    // Identity comparison is enough because both values come from the same
                    // rule_types list.
                    if(touched_rule_up == touched_rule){
                        dispatchRequestSelectRuleType(touched_rule);
                        touched_rule = null;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE: {
                break;
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas){
        if(rule_types == null){
            rule_types = RuleType.getTypes();
        }
        if(positions == null){
            positions = new ArrayList<Point>();
        }
        if(slot_bmp == null){
            slot_bmp = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(),R.drawable.context_rule_grid_slot),ContextRulesIconGrid.ICON_BACKGROUND_SIZE,ContextRulesIconGrid.ICON_BACKGROUND_SIZE,true);
        }
        // Rebuilt on every draw so that hit testing matches the current size and orientation.
        positions.clear();

        int w = getWidth();
        int h = getHeight();

        //check if can fit grid as horizontal list
        int num_icons = rule_types.size();
        // The cell is slightly larger than the icon: an ICON_DRAW_SIZE of 90 gives (int)
        // 100.000008 = 100.
        int bmp_size = (int)((float)ContextRulesIconGrid.ICON_DRAW_SIZE*1.1111112f);
        // Example: 3 icons, a 100 cell and 20 padding give 340. In a 300-wide view, bmp_x =
        // round(-20) = -20, which is below 0, so the column layout is used.
        int total_w = bmp_size * num_icons + ContextRulesIconGrid.SLOT_PADDING*(num_icons-1);
        int total_h = bmp_size;

        int bmp_x = Math.round(((float)w - (float)total_w)*0.5f);
        int bmp_y = Math.round(((float)h - (float)total_h)*0.5f);

        boolean can_fit_horizontal = (bmp_x >= 0);
        if(can_fit_horizontal == false){
            total_w = bmp_size;
            total_h = bmp_size * num_icons + ContextRulesIconGrid.SLOT_PADDING*(num_icons-1);

            bmp_x = Math.round(((float)w - (float)total_w)*0.5f);
            bmp_y = Math.round(((float)h - (float)total_h)*0.5f);
        }

        // An identity matrix draws the slot at the canvas origin, which the translate calls move
        // in step with bmp_x and bmp_y. The recorded positions are therefore in view coordinates.
        Matrix m = new Matrix();
        canvas.translate(bmp_x, bmp_y);
        for(int i=0;i<num_icons;i++){
            positions.add(new Point(bmp_x,bmp_y));
            RuleType type = rule_types.get(i);
            Bitmap icon = type.getIcon(getContext(), ContextRulesIconGrid.ICON_DRAW_SIZE, ContextRulesIconGrid.ICON_DRAW_SIZE);
            // Centres the icon inside the cell: a 90 icon in a 100 cell sits at offset 5.
            int icon_x = Math.round(((float)bmp_size - (float)icon.getWidth())*0.5f);
            int icon_y = Math.round(((float)bmp_size - (float)icon.getHeight())*0.5f);
            canvas.drawBitmap(slot_bmp,m,null);
            canvas.drawBitmap(icon,icon_x,icon_y,null);
            if(can_fit_horizontal) {
                bmp_x += bmp_size + ContextRulesIconGrid.SLOT_PADDING;
                canvas.translate(bmp_size + ContextRulesIconGrid.SLOT_PADDING, 0);
            }else{
                bmp_y += bmp_size + ContextRulesIconGrid.SLOT_PADDING;
                canvas.translate(0, bmp_size + ContextRulesIconGrid.SLOT_PADDING);
            }
        }
    }

    /**
     * Returns the first slot whose rectangle contains p, with edges inclusive and sized by
     * slot_bmp, or null if none does.
     */
    private RuleType getTouchedType(Point p){
        RuleType type = null;
        for(int i=0;i<positions.size();i++){
            Point pos = positions.get(i);
            int bmp_w = slot_bmp.getWidth();
            int bmp_h = slot_bmp.getHeight();
            if(p.x >= pos.x && p.x <= (pos.x+bmp_w)){
                if(p.y >= pos.y && p.y <= (pos.y+bmp_h)){
                    type = rule_types.get(i);
                    break;
                }
            }
        }
        return type;
    }

}
