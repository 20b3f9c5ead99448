/*
 * Names four time ranges that all end at the end of today. They start at the start of today, or,
 * through DateUtil, at the start of last week, last month or last year. Each constant carries a
 * position from 0 to 3, which callers can read in normal or reversed order and map back to a
 * constant with get.
 */
package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

public enum DayWeekMonthYear {
	DAY(0) {
		@Override
		public Date getStartDate() {
			Date todayStart = DateUtil.startOfDay(new Date());
			return todayStart;
		}
	},
	WEEK(1) {
		@Override
		public Date getStartDate() {
			return DateUtil.startOfLastWeek();
		}
	},
	MONTH(2) {
		@Override
		public Date getStartDate() {
			return DateUtil.startOfLastMonth();
		}
	},
	YEAR(3) {
		@Override
		public Date getStartDate() {
			return DateUtil.startOfLastYear();
		}
	};
	
	/**
	 * Shared by all four constants; each call computes the end of the current day afresh.
	 */
	public Date getEndDate() {
		Date todayEnd = DateUtil.endOfDay(new Date());
		return todayEnd;
	}
	
	private int _position;
	
	DayWeekMonthYear(int position) {
		_position = position;
	}
	
	/**
	 * Reversing maps 0..3 onto 3..0, so YEAR gives 0 and DAY gives 3.
	 */
	public int getPosition(boolean reverse) {
		int position = _position;
		if (reverse)
			position = 3 - position;
		return position;
	}
	public abstract Date getStartDate();
	
	public static DayWeekMonthYear get(int position, boolean reverse) {
		for (DayWeekMonthYear v : DayWeekMonthYear.values()) {
			if (v.getPosition(reverse) == position) {
				return v;
			}
		}
		// Any position outside 0..3 falls back to MONTH.
		return DayWeekMonthYear.MONTH;
	}
}
