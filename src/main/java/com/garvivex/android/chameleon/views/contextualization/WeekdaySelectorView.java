/*
 * Builds a vertical panel of day-of-week toggles, with a top row of two group toggles (weekdays,
 * weekends) and a second row of seven day toggles from Monday to Sunday. Two check listeners keep
 * the rows in step. A group toggle sets all of its days, and any day change works out again
 * whether each group is complete, using two flags so that the group update does not cascade back
 * into the days. Callers read or write the selection either as button ids or as day numbers 0–6,
 * and each listener and setter ends by recoloring the labels. onDestroy drops every reference and
 * must be the last call.
 */
package com.garvivex.android.chameleon.views.contextualization;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

import java.util.ArrayList;

public class WeekdaySelectorView extends LinearLayout{
	
	  /**
	   * Holds the seven day toggles in order Monday to Sunday, followed by the weekdays and
	   * weekends toggles; that order sets the order of every array and list this class returns.
	   */
	  private ArrayList<ToggleButton> buttonList = null;
	  
	  /**
	   * These values are set as the view ids of the toggles and are how the listeners and the
	   * id-based getters and setters tell the buttons apart.
	   */
	  public static final int WEEKDAYS = 999;
	  public static final int WEEKENDS = 1000;
	  public static final int MONDAY = 1001;
	  public static final int TUESDAY = 1002;
	  public static final int WEDNESDAY = 1003;
	  public static final int THURSDAY = 1004;
	  public static final int FRIDAY = 1005;
	  public static final int SATURDAY = 1006;
	  public static final int SUNDAY = 1007;
	  
	  public ToggleButton weekdays;
      public ToggleButton weekends;
      public ToggleButton monday;
      public ToggleButton tuesday;
      public ToggleButton wednesday;
      public ToggleButton thursday;
      public ToggleButton friday;
      public ToggleButton saturday;
      public ToggleButton sunday;
      
      /**
       * Field initializers run after super(context) and before initLayout, so both listener
       * objects already exist when initLayout attaches them to the buttons.
       */
      public WeekdaySelectorView(Context context) {
        super(context);
        initLayout();
      }
      
      
      protected void initLayout(){
    	  
	          setOrientation(LinearLayout.VERTICAL);
	          setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	          setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	          setPadding(0, 0, 0, 0);
	          
	          LinearLayout masterButtonsContainer = new LinearLayout(getContext());
	          masterButtonsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	          masterButtonsContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	          
	          // Passing true makes these group toggles, which get the wider layout and the
	          // listener that cascades to their days.
	          weekdays = getNewToggleButton(WEEKDAYS, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_weekdays), true);
	          weekends = getNewToggleButton(WEEKENDS, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_weekends), true);
	          masterButtonsContainer.addView(weekdays);
	          masterButtonsContainer.addView(weekends);

	          LinearLayout weekDaysContainer = new LinearLayout(getContext());
	          weekDaysContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	          weekDaysContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	          
	          monday = getNewToggleButton(MONDAY, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_monday), false);
	          tuesday = getNewToggleButton(TUESDAY, Resources.getString(Resources.getContext(), R.string.context_rule_tuesday), false);
	          wednesday = getNewToggleButton(WEDNESDAY, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_wednesday), false);
	          thursday = getNewToggleButton(THURSDAY, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_thursday), false);
	          friday = getNewToggleButton(FRIDAY, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_friday), false);
	          saturday = getNewToggleButton(SATURDAY, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_saturday), false);
	          sunday = getNewToggleButton(SUNDAY, Resources.getString(Resources.getContext(), R.string.context_rule_schedule_sunday), false);
	          
	     
	          // All seven days are added before the two group toggles, so id and day arrays list
	          // days Monday first and Sunday last.
	          buttonList = new ArrayList<ToggleButton>();
	          buttonList.add(monday);
	          buttonList.add(tuesday);
	          buttonList.add(wednesday);
	          buttonList.add(thursday);
	          buttonList.add(friday);
	          buttonList.add(saturday);
	          buttonList.add(sunday);
	          
	          buttonList.add(weekdays);
	          buttonList.add(weekends);
	          
	          
	          weekDaysContainer.addView(monday);
	          weekDaysContainer.addView(tuesday);
	          weekDaysContainer.addView(wednesday);
	          weekDaysContainer.addView(thursday);
	          weekDaysContainer.addView(friday);
	          weekDaysContainer.addView(saturday);
	          weekDaysContainer.addView(sunday);
	          
	          addView(masterButtonsContainer);
	          addView(weekDaysContainer);
	          
      }

	/**
	 * Creates an unchecked toggle with the given id and label and picks its size and listener by
	 * role. Group toggles are 126dp wide with 4dp side and 10dp top margins; day toggles are 32dp
	 * wide with 3dp side and 15dp top margins. The height wraps its content in both cases.
	 */
	protected ToggleButton getNewToggleButton(int id, String label, boolean master) {
		int tw;
		int th;
		int tmarginlr;
		int tmargint;
		ToggleButton toggle;
		
		int togglePadding = ChameleonActivity.convertFromDipToPixels(10);
		
		toggle = new ToggleButton(getContext());
		toggle.setBackgroundResource(R.layout.toggle_button);
		toggle.setId(id);
		toggle.setText(label);
		// The on and off texts are set to the same label, so checking a toggle changes only its
		// color, not its text.
		toggle.setTextOn(label);
		toggle.setTextOff(label);
		toggle.setPadding(togglePadding, togglePadding, togglePadding, togglePadding);
		
		if( master == true ){
			
			tw = ChameleonActivity.convertFromDipToPixels(126);
			th = ChameleonActivity.convertFromDipToPixels(46);
			tmarginlr = ChameleonActivity.convertFromDipToPixels(4);
			tmargint = ChameleonActivity.convertFromDipToPixels(10);
	          
	        toggle.setOnCheckedChangeListener(toggleMasterCheckChange);
	        LayoutParams masterToggleParams = new LinearLayout.LayoutParams(tw, LayoutParams.WRAP_CONTENT);
      	  	masterToggleParams.setMargins(tmarginlr, tmargint, tmarginlr, 0);;
	        toggle.setLayoutParams(masterToggleParams);

		}else{
	          tw = ChameleonActivity.convertFromDipToPixels(32);
	          th = ChameleonActivity.convertFromDipToPixels(32);
	          tmarginlr = ChameleonActivity.convertFromDipToPixels(3);
	          tmargint = ChameleonActivity.convertFromDipToPixels(15);
	        
	          
	          toggle.setOnCheckedChangeListener(toggleCheckChange);
	          
	          LayoutParams toggleParams = new LinearLayout.LayoutParams(tw, LayoutParams.WRAP_CONTENT);
      	  	  toggleParams.setMargins(tmarginlr, tmargint, tmarginlr, 0);
	          toggle.setLayoutParams(toggleParams);
		}
		
		return toggle;
		
   }
       
    /**
     * Handles clicks on a group toggle by copying its new state to each of its days. Each day
     * whose state actually changes then fires the day listener in turn.
     */
    private CompoundButton.OnCheckedChangeListener toggleMasterCheckChange = new CompoundButton.OnCheckedChangeListener() {
    	  
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean small_checked) {

        	 // The suppress flag is true only while the day listener is setting this group toggle
        	 // itself. In that case the days are already correct and must not be overwritten.
        	 if( buttonView.getId() == WEEKDAYS && pending_weekday_change_supress == false){
     			 pending_weekday_change_supress = false;

     			 // While the days are checked one by one, the day listener may briefly uncheck the
     			 // group toggle, because only some days are on so far. Friday's change brings it
     			 // back once all five are checked.
     			 monday.setChecked(small_checked);
	          	 tuesday.setChecked(small_checked);
	          	 wednesday.setChecked(small_checked);
	          	 thursday.setChecked(small_checked);
	          	 friday.setChecked(small_checked);
     			 
     		 }else if( buttonView.getId() == WEEKENDS && pending_weekends_change_supress == false){
     			 pending_weekends_change_supress = false;
     			
	          	 saturday.setChecked(small_checked);
	          	 sunday.setChecked(small_checked);
     			
     		 }
        	 
        	// Runs even when the cascade was suppressed, so the group toggle's own color updates
        	// too.
        	updateTextColor();
      	}
        
    };
    
    /**
     * Set only inside the day listener, around its own setChecked calls on the group toggles, and
     * reset to false right after.
     */
    private boolean pending_weekday_change_supress = false; 
    private boolean pending_weekends_change_supress = false;

    private CompoundButton.OnCheckedChangeListener toggleCheckChange = new CompoundButton.OnCheckedChangeListener() {
    	
    	// Keeps the master toggles in sync with the single days without cascading back to the days
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean small_checked) {
        	 
        		
        		
        		 // Monday to Friday are counted in one variable and Saturday and Sunday in the
        		 // other. A group counts as complete only when all of its days are on.
        		 int times_checked = 0;
        		 int weekend_hits = 0;
        		

        		 if( monday.isChecked() ){
	          		times_checked+=1;
	          	 }
	          	 
	             if( tuesday.isChecked() ){
	          		times_checked+=1;
	          	 }
	          	 
	          	 if( wednesday.isChecked() ){
	          		times_checked+=1;
	          	 }
	          	 
	          	 if( thursday.isChecked() ){
	          		times_checked+=1 ;
	          	 }
	          	 
	          	 if( friday.isChecked() ){
	          		times_checked+=1;
	          	 }
	          	 
	          	 if( saturday.isChecked() ){
	          		weekend_hits+=1;
	          	 }
	          	 
	          	 if( sunday.isChecked() ){
	          		weekend_hits+=1;
	          	 }
	          	 
	          	 // For example, with Monday to Thursday already on, checking Friday gives 5, so
	          	 // weekdays_checked becomes true.
	          	 boolean weekdays_checked = times_checked>=5?true:false;
	          	 boolean weekends_checked = weekend_hits>=2?true:false;
	          	 
	          	 // A flag is raised only when the group toggle will really change, because
	          	 // setChecked fires its listener only on a change. If the state is unchanged, no
	          	 // listener runs to clear the flag.
	          	 if( weekdays_checked != weekdays.isChecked()){
	          		pending_weekday_change_supress = true;
	          	 }
	          	 if( weekends_checked != weekends.isChecked()){
	          		pending_weekends_change_supress = true;
	          	 }
	          	 
	          	 
	          	 weekdays.setChecked(weekdays_checked);
	          	 weekends.setChecked(weekends_checked);
	
	          	 // Reset after both setChecked calls, because the group listener has already run
	          	 // synchronously by this point.
	          	 pending_weekday_change_supress = false;
	          	 pending_weekends_change_supress = false;
     			 
     			
     		
        	
        	updateTextColor();
      	}
        
    };
    
    
    
    
    /**
     * Colors every toggle in the list, groups included: white when checked and dark gray
     * otherwise.
     */
    protected void updateTextColor() {
		
		for( int i = 0; i < getToggleButtonList().size(); i++ ){

	          ToggleButton but = getToggleButtonList().get(i);
	          
	          if( but.isChecked() == true ){
	        	  but.setTextColor(Color.WHITE);
	          }else{
	        	  but.setTextColor(Color.DKGRAY);
	          }
		}
		
	  }
      
      public ArrayList<ToggleButton> getToggleButtonList(){
        return buttonList;
      }
      
      /**
       * Returns a new list that includes checked group toggles as well as checked days.
       */
      public ArrayList<ToggleButton> getCheckedOnToggleButtons(){
         ArrayList<ToggleButton> ret = new ArrayList<ToggleButton>();
         for( ToggleButton tog : buttonList ){
           if( tog.isChecked() )
             ret.add(tog);
         }
        
         return ret;
        
      }
      
      
      /**
       * Matches each id against all nine buttons, so group ids are accepted too. Setting a group
       * id cascades through the group listener to its days, and ids that match no button are
       * ignored.
       */
      public void setCheckedButtonState(int buttonIds[], boolean on){
    	  for( int i = 0; i < buttonIds.length; i++){
	          for( ToggleButton tog : buttonList ){
	        	if( tog.getId() == buttonIds[i] ){
	        		tog.setChecked(on);
	        	}
	          }
    	  }
          updateTextColor();
         
      }
       
       /**
        * Works in two passes, first counting the checked day toggles to size the array and then
        * filling it. Group toggles are left out, so with Monday and Saturday on the result is
        * {MONDAY, SATURDAY}, that is, {1001, 1006}.
        */
       public int[] getCheckedOnButtonState(){
         int itemCount = 0;
         for( ToggleButton tog : buttonList ){
           if( tog.isChecked() && tog != weekdays && tog != weekends)
             itemCount++;
         }
         
         int ids[] = new int[itemCount];
         int index = 0;
         for( int i = 0; i < buttonList.size(); i++) {
           ToggleButton but = buttonList.get(i);
           if( but.isChecked() && but != weekdays && but != weekends ){
             ids[index] = buttonList.get(i).getId();
             index++;
           }
         }
         
         return ids;
       }
       

       /**
        * Maps each id one by one, so the output follows button order rather than day number.
        * Monday and Sunday checked gives {1, 0}.
        */
       public int[] getSelectedDays() {
			//Day numbers start at zero for sunday
			
			
			int ids[] = getCheckedOnButtonState();
			int[] days = new int[ids.length];
			
			for( int i = 0; i < ids.length; ++i ){
				
				if( ids[i] == WeekdaySelectorView.SUNDAY ){
					
					days[i] = 0;
					
				}else if( ids[i] == WeekdaySelectorView.MONDAY ){
					
					days[i] = 1;
					
				}else if( ids[i] == WeekdaySelectorView.TUESDAY ){
					
					days[i] = 2;
					
				}else if( ids[i] == WeekdaySelectorView.WEDNESDAY ){
					
					days[i] = 3;
					
				}else if( ids[i] == WeekdaySelectorView.THURSDAY ){
					
					days[i] = 4;
					
				}else if( ids[i] == WeekdaySelectorView.FRIDAY ){
					
					days[i] = 5;
					
				}else if( ids[i] == WeekdaySelectorView.SATURDAY ){
					
					days[i] = 6;
					
				}
				
			}
			return days;
		}
       
       public void setSelectedDays(int[] days) {
    	   //Day numbers start at zero for sunday
			for( ToggleButton tog : buttonList ){
				// Clearing every button first means the result reflects only the given days. Each
				// of these changes can fire the listeners.
				tog.setChecked(false);
			}
			// A null array leaves everything unchecked but still refreshes the colors.
			if( days == null ){
				updateTextColor();
				return;
			}
			// Values outside 0–6 match no branch; they check nothing and are not counted.
			int weekdays_checked = 0;
			int weekends_checked = 0;
			for( int i = 0; i < days.length; i++ ){
				
				int day = days[i];
				
				if( day == 0 ){
					
					sunday.setChecked(true);
					weekends_checked+=1;
					
				}else if( day == 1 ){
					
					monday.setChecked(true);
					weekdays_checked+=1;
					
				}else if( day == 2 ){
					
					tuesday.setChecked(true);
					weekdays_checked+=1;
					
				}else if( day == 3 ){
					
					wednesday.setChecked(true);
					weekdays_checked+=1;
					
				}else if( day == 4 ){
					
					thursday.setChecked(true);
					weekdays_checked+=1;
					
				}else if( day == 5 ){
					
					friday.setChecked(true);
					weekdays_checked+=1;
					
				}else if( day == 6 ){
					
					saturday.setChecked(true);
					weekends_checked+=1;
					
				}
				
			}
			
			// With distinct day values, the day listener has already set the group toggles to
			// these same states while the days were checked. These calls then change nothing and
			// fire no listener.
			weekdays.setChecked(weekdays_checked >= 5 ? true : false);
			weekends.setChecked(weekends_checked >= 2 ? true : false);
			
			updateTextColor();
			
		}
       
       
       /**
        * Clears the list and nulls every button and listener field. After this, updateTextColor,
        * the getters and the setters would throw NullPointerException, so no other method may be
        * called.
        */
       public void onDestroy(){
    	   if( buttonList != null ){
    		   buttonList.clear();
    		   buttonList = null;
    	   }
      
    	   toggleCheckChange = null;
    	   toggleMasterCheckChange = null;
    	   
    	   weekdays  = null;
    	   weekends  = null;
    	   monday= null;
    	   tuesday = null;
    	   wednesday = null;
    	   thursday = null;
    	   friday = null;
    	   saturday = null;
    	   sunday = null;
       }
       
      
}
