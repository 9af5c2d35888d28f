/*
 * Holds a schedule rule's start time and weekday list, formats them for display, converts them to
 * and from a JSON string, and fills a ContextRule. The time stays at -1/-1 until setTime runs.
 * Days are kept as a Day array and use two numeric encodings. JSON and setDays(int[]) use 0 for
 * Sunday through 6 for Saturday. The context service uses 1 for Sunday through 7 for Saturday. The
 * display helpers check whether the array covers the whole week, all weekdays or the weekend to
 * choose a phrase.
 */
package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.contextualization.ContextRule;

import org.json.JSONObject;

public class RuleDataTime implements IRuleData {
	
	public static final String TAG = "ChameleonDebug.RuleDataTime";

	public static enum Day {
		SUNDAY,
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY
	}
	
	public static class Time {
		/**
		 * -1 marks an unset time; setTime clamps its input, so only the initial state holds -1.
		 */
		public int hours = -1;
		public int minutes = -1;
	}
	
	/**
	 * Read only by decorateRuleTitle to choose between 12- and 24-hour text.
	 */
	private boolean Is24HourFormat = false;
	private Time time = new Time();
	/**
	 * Starts empty, and isValid requires at least one day; the order given is kept and duplicates
	 * are not removed.
	 */
	private Day[] days = new Day[0];

	public boolean isNew() { return time.hours == -1 || time.minutes == -1; }

	public boolean isValid() {
		boolean r = false;
		if(!isNew() && this.days.length != 0)
			r = true;
		return r;
	}

	public void setTime(int hours, int minutes) {

		// Out-of-range input is clamped rather than rejected, so (25, 70) becomes 23:59 and (-3,
		// 5) becomes 0:05.
		if(hours < 0) hours = 0;
		if(hours > 23) hours = 23;
		if(minutes < 0) minutes = 0;
		if(minutes > 59) minutes = 59;

		this.time.hours = hours;
		this.time.minutes = minutes;
	}

	public void setIs24Hourformat(boolean value) {
		this.Is24HourFormat = value;
	}

	public boolean getIs24HourFormat() { return this.Is24HourFormat; }
	
	public int getHours() { return this.time.hours; }
	
	public int getMinutes() { return this.time.minutes; }
	
	public String timeToString() {
		// Hours are unpadded and minutes padded, so 7 and 5 give "7:05", the form
		// parseTimeStringIntoRule reads back. An unset time gives "-1:-1", which reloads as 0:00
		// after clamping.
		String hours = String.valueOf(this.getHours());
		String mins = String.valueOf(this.getMinutes());
		if(mins.length() == 1) mins = "0" + mins;
		String r = hours + ":" + mins;
		return r;
	}

	public String getTrailingDays(int count, Day[] days) {
		String r = "";
		int len = days.length;
		boolean ismore = false;
		// Only the first count days are listed, with an ellipsis if any were cut; for example
		// count 2 with [MON, WED, FRI] gives "Mon, Wed...".
		if(count < len) {
			len = count;
			ismore = true;
		}
		for(int i = 0; i < len; i++) {
			r = r + getDayAbbrFor(days[i]);
			if(i < len-1)
				r = r + ", ";
		}
		if(ismore)
			r = r + "...";

		return r;
	}

	public String getTrailingDays() { return this.getTrailingDays(this.days.length,this.days); }
	public String getTrailingDays(int count) { return this.getTrailingDays(count,this.days); }

	public String timeToReadableString(boolean is24HourFormat) {
		int hours_int = this.getHours();
		String time_half = "";
		// 12-hour conversion maps 0 to 12 AM, 12 to 12 PM and 13 to 1 PM. In 24-hour mode the
		// suffix is empty.
		if(!is24HourFormat) {
			time_half = "AM";
			if(hours_int >= 12) time_half = "PM";
			hours_int = hours_int % 12;
			if(hours_int == 0) hours_int = 12;
		}
		String hours = String.valueOf(hours_int);
		String mins = String.valueOf(this.getMinutes());
		if(mins.length() == 1) mins = "0" + mins;
		String r = hours + ":" + mins + " " + time_half;
		boolean alldays = this.containsAllDays();
		boolean weekdays = this.containsAllWeekdays();
		boolean weekends = this.containsAllWeekendDays();
		// All days is checked first because a full week also satisfies the weekday and weekend
		// tests. For example Sat, Sun, Mon and Tue give "Weekends,Mon...", and the weekdays plus
		// Saturday give "Weekdays,Sat".
		if(alldays) {
			r = r + " Every Day";
		} else if(weekdays) {
			r = r + " Weekdays";
			Day[] otherdays = this.getDaysOtherThanWeekdays();
			if(otherdays != null && otherdays.length > 0)
				r = r + "," + this.getTrailingDays(1,otherdays);

		} else if(weekends) {
			r = r + " Weekends";
			Day[] otherdays = this.getDaysOtherThanWeekends();
			if(otherdays != null && otherdays.length > 0)
				r = r + "," + this.getTrailingDays(1,otherdays);

		} else {
			r = r + " " + this.getTrailingDays();
		}
		return r;
	}
	
	public String daysToString() {
		// Produces comma-separated 0–6 numbers with no spaces, for example [MON, FRI] gives "1,5".
		String r = "";
		for(int i = 0; i < this.days.length; i++) {
			r = r + getStringForDay(this.days[i]);
			if(i < this.days.length - 1) {
				r = r + ",";
			}
		}
		return r;
	}

	public void setDays(int[] days) {
		// Integers outside 1–6 become SUNDAY through getDayForInt.
		Day[] apply_days = new Day[days.length];
		for(int i=0;i<days.length;i++) {
			apply_days[i] = getDayForInt(days[i]);
		}
		this.setDays(apply_days);
	}
	
	public void setDays(Day[] days) {
		// Stores the caller's array itself, so later changes to that array show through here.
		this.days = days;
	}
	
	public Day[] getDays() { return this.days; }

	public int[] getDaysAsInt() {
		Day[] days = this.getDays();
		int[] r = new int[days.length];
		for(int i=0;i<days.length;i++) {
			r[i] = getIntForDay(days[i]);
		}
		return r;
	}
	
	public void setWeekdays() {
		this.days = new Day[]{Day.MONDAY,Day.TUESDAY,Day.WEDNESDAY,Day.THURSDAY,Day.FRIDAY};
	}
	
	public void setWeekends() {
		this.days = new Day[]{Day.SATURDAY,Day.SUNDAY};
	}

	public boolean containsAllWeekdays() {
		boolean r = false;
		boolean monday = false;
		boolean tuesday = false;
		boolean wednesday = false;
		boolean thursday = false;
		boolean friday = false;
		
		// Order and duplicates do not matter; each weekday only needs to appear at least once.
		for(Day day : this.days) {
			if(day == Day.MONDAY)
				monday = true;
			else if(day == Day.TUESDAY)
				tuesday = true;
			else if(day == Day.WEDNESDAY)
				wednesday = true;
			else if(day == Day.THURSDAY)
				thursday = true;
			else if(day == Day.FRIDAY)
				friday = true;
		}
		
		if(monday && tuesday && wednesday && thursday && friday)
			r = true;
			

		return r;
	}
	
	public Day[] getDaysOtherThanWeekdays() {
		Day[] r;
		int count = 0;
		boolean saturday = false;
		boolean sunday = false;
		
		for(Day day : this.days) {
			if(day == Day.SATURDAY) {
				saturday = true;
				count++;
			}
			else if(day == Day.SUNDAY) {
				sunday = true;
				count++;
			}
		}
		
		// Weekend days come back as Saturday then Sunday whatever their stored order, and each
		// appears once even if duplicated.
		r = new Day[count];
		int i = 0;
		if(saturday) r[i++] = Day.SATURDAY;
		if(sunday) r[i++] = Day.SUNDAY;

		return r;
	}
	
	public Day[] getDaysOtherThanWeekends() {
		Day[] r;
		int count = 0;
		boolean monday = false;
		boolean tuesday = false;
		boolean wednesday = false;
		boolean thursday = false;
		boolean friday = false;
		
		for(Day day : this.days) {
			if(day == Day.MONDAY) {
				monday = true;
				count++;
			}
			else if(day == Day.TUESDAY) {
				tuesday = true;
				count++;
			}
			else if(day == Day.WEDNESDAY) {
				wednesday = true;
				count++;
			}
			else if(day == Day.THURSDAY) {
				thursday = true;
				count++;
			}
			else if(day == Day.FRIDAY) {
				friday = true;
				count++;
			}
		}
		
		// Weekdays come back in Monday-to-Friday order with duplicates collapsed, sized by the
		// distinct count.
		r = new Day[count];
		int i = 0;
		if(monday) r[i++] = Day.MONDAY;
		if(tuesday) r[i++] = Day.TUESDAY;
		if(wednesday) r[i++] = Day.WEDNESDAY;
		if(thursday) r[i++] = Day.THURSDAY;
		if(friday) r[i++] = Day.FRIDAY;

		return r;
	}
	
	public boolean containsAllWeekendDays() {
		boolean r = false;
		boolean saturday = false;
		boolean sunday = false;
		
		for(Day day : this.days) {
			if(day ==Day.SATURDAY)
				saturday = true;
			else if(day == Day.SUNDAY)
				sunday = true;
		}
		
		if(sunday && saturday)
			r = true;
			

		return r;
	}

	public boolean containsAllDays() {
		boolean r = false;
		boolean sunday = false;
		boolean monday = false;
		boolean tuesday = false;
		boolean wednesday = false;
		boolean thursday = false;
		boolean friday = false;
		boolean saturday = false;
		
		for(Day day : this.days) {
			if(day == Day.MONDAY)
				monday = true;
			else if(day == Day.TUESDAY)
				tuesday = true;
			else if(day == Day.WEDNESDAY)
				wednesday = true;
			else if(day == Day.THURSDAY)
				thursday = true;
			else if(day == Day.FRIDAY)
				friday = true;
			else if(day == Day.SATURDAY)
				saturday = true;
			else if(day == Day.SUNDAY)
				sunday = true;
		}
		
		if(sunday && monday && tuesday && wednesday && thursday && friday && saturday)
			r = true;

		return r;
	}
	
	public static void parseTimeStringIntoRule(RuleDataTime rule,String string) {
		// Expects "H:M". A missing colon or non-numeric part throws, and the values are clamped by
		// setTime.
		String[] str_split = string.split(":");
		int hours = Integer.parseInt(str_split[0]);
		int mins = Integer.parseInt(str_split[1]);
		rule.setTime(hours, mins);
	}
	
	static String getDayNameFor(Day day) {
		String r = "";
		if(day == Day.SUNDAY) r = "Sunday";
		else if(day == Day.MONDAY) r = "Monday";
		else if(day == Day.TUESDAY) r = "Tuesday";
		else if(day == Day.WEDNESDAY) r = "Wednesday";
		else if(day == Day.THURSDAY) r = "Thursday";
		else if(day == Day.FRIDAY) r = "Friday";
		else if(day == Day.SATURDAY) r = "Saturday";
		return r;
	}
	
	static String getDayAbbrFor(Day day) {
		String r = "";
		if(day == Day.SUNDAY) r = "Sun";
		else if(day == Day.MONDAY) r = "Mon";
		else if(day == Day.TUESDAY) r = "Tue";
		else if(day == Day.WEDNESDAY) r = "Wed";
		else if(day == Day.THURSDAY) r = "Thu";
		else if(day == Day.FRIDAY) r = "Fri";
		else if(day == Day.SATURDAY) r = "Sat";
		return r;
	}
	
	public static Day getDayForString(String str) {
		Day day = Day.SUNDAY;
		// Throws NumberFormatException on non-numeric text; any number outside 1–6 yields SUNDAY.
		int day_int = Integer.parseInt(str);
		day = getDayForInt(day_int);
		return day;
	}
	
	public static Day getDayForInt(int day_int) {
		Day day = Day.SUNDAY;
		// 0, and any value not 1–6, falls through to SUNDAY.
		if(day_int == 1)
			day = Day.MONDAY;
		else if(day_int == 2)
			day = Day.TUESDAY;
		else if(day_int == 3)
			day = Day.WEDNESDAY;
		else if(day_int == 4)
			day = Day.THURSDAY;
		else if(day_int == 5)
			day = Day.FRIDAY;
		else if(day_int == 6)
			day = Day.SATURDAY;
		return day;
	}
	
	public static String getStringForDay(Day day) {
		int day_int = getIntForDay(day);
		return String.valueOf(day_int);
	}

	public static int getIntForDay(Day day) {
		// Inverse of getDayForInt, so SUNDAY and null both give 0.
		int r = 0;
		if(day == Day.MONDAY)
			r = 1;
		else if(day == Day.TUESDAY)
			r = 2;
		else if(day == Day.WEDNESDAY)
			r = 3;
		else if(day == Day.THURSDAY)
			r = 4;
		else if(day == Day.FRIDAY)
			r = 5;
		else if(day == Day.SATURDAY)
			r = 6;
		return r;
	}

	// Day numbers as the context service expects them (Sunday = 1 ... Saturday = 7)
	public static String getDaysForContextService(Day[] days) {
		String calendarDays = "";
		for(int i=0;i<days.length;i++) {
			Day day = days[i];
			int calendarDay = -1;
			if(day == Day.SUNDAY)
				calendarDay = 1;
			else if(day == Day.MONDAY)
				calendarDay = 2;
			else if(day == Day.TUESDAY)
				calendarDay = 3;
			else if(day == Day.WEDNESDAY)
				calendarDay = 4;
			else if(day == Day.THURSDAY)
				calendarDay = 5;
			else if(day == Day.FRIDAY)
				calendarDay = 6;
			else if(day == Day.SATURDAY)
				calendarDay = 7;
			// Only null entries stay at -1 and are skipped; for example [MON, FRI] gives "2,6".
			if(calendarDay != -1) {
				calendarDays += String.valueOf(calendarDay);
				if(i<days.length-1) calendarDays += ",";
			}
		}
		return calendarDays;
	}
	
	public static void parseDaysStringIntoRule(RuleDataTime rule,String string) {
		// Splitting "" yields one empty part whose parse throws, so fromJSONString skips empty
		// strings before calling this.
		String[] str_split = string.split(",");
		Day[] days = new Day[str_split.length];

		for(int i=0;i<str_split.length;i++) {
			days[i] = getDayForString(str_split[i]);
		}
		
		rule.setDays(days);
	}
	
	public String toJSONString() {
		JSONObject object = new JSONObject();
		try {
			object.put("time", this.timeToString());
			object.put("days", this.daysToString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	public static RuleDataTime fromJSONString(String jsonString) {
		RuleDataTime r = new RuleDataTime();
		try {
			JSONObject object = new JSONObject(jsonString);
			String timeString = object.getString("time");
			RuleDataTime.parseTimeStringIntoRule(r, timeString);
			String daysString = object.getString("days");
			// An empty days string leaves the day array empty, so the rule is not valid.
			if(!daysString.contentEquals(""))
				RuleDataTime.parseDaysStringIntoRule(r, daysString);
		} catch (Exception e) {
			// On failure the fields parsed before the error are kept; for example a missing "days"
			// key leaves the time set.
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void decorateRuleTitle(Rule rule) {
		rule.setTitle(this.timeToReadableString(this.getIs24HourFormat()));
	}

	@Override
	public void populateContextRule(ContextRule rule) {
		rule.put("ruleScheduleDayList",getDaysForContextService(this.getDays()));
		// Hours go out in 24-hour form whatever the display flag, and an unset time sends -1.
		rule.put("ruleScheduleStartHours24",this.getHours());
		rule.put("ruleScheduleStartMinutes",this.getMinutes());
	}
	
}
