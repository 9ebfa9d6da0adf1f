import java.util.Calendar;

// utility class for handling difference between days and date comparison
public class DateUtil{
  /**
   * isLeapYear changes this array, so February holds the length for the last year passed to it.
   * Every method calls isLeapYear before reading it.
   */
  public final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

  // sets February's length for the given year
  public boolean isLeapYear(int year) {
    // && binds tighter than ||: divisible by 4 but not by 100, or divisible by 400. So 1900 is not
    // a leap year and 2000 is.
    if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)){
      daysInMonth[1] = 29;
      return true;
    }
    daysInMonth[1] = 28;
    return false;
  }

  // difference between current clock time and given time in days
  public int daysBetween(String timeString) {
    // past date is first and smaller, hence negative
    // time string has fixed format like dd.mm.yyyy
    Calendar calendar = Calendar.getInstance();
    int currentDay = calendar.get(Calendar.DATE);
    int currentMonth = calendar.get(Calendar.MONTH);
    int currentYear = calendar.get(Calendar.YEAR);
    // converted into numeric
    int day = Integer.parseInt(timeString.substring(0, 2));
    // Months are zero-based, to match Calendar.MONTH.
    int month = Integer.parseInt(timeString.substring(3, 5))-1;
    int year = Integer.parseInt(timeString.substring(6, 10));
    int sign=1;
    // If today is later, the dates are swapped so the earlier one comes first, and the result is
    // negated.
    if(compareDates(currentDay, currentMonth, currentYear, day, month, year)>0)
    {
      currentDay ^= day; day ^= currentDay; currentDay ^= day; //xor swap
      currentMonth ^= month; month ^= currentMonth; currentMonth ^= month;
      currentYear ^= year; year ^= currentYear; currentYear ^= year;
      sign=-1;
    }
    // diff within 1 year is simpler
    if (currentYear==year) {
      return sign*daysBetweenInYear(currentDay, currentMonth, day, month, currentYear);
    }
    else {
      // The rest of the first year, counting the last day. From December 30 to January 2 this
      // gives 1 + 1 = 2, plus 1 from line 491, for 3 days.
      int totalDays = daysBetweenInYear(currentDay, currentMonth, 31,11,currentYear)+1;
      for (int j=currentYear+1; j<year; j++) {
        totalDays += 365;
        if (isLeapYear(j)) {
          totalDays ++;
        }
      }
      isLeapYear(year);
      totalDays += daysBetweenInYear(1,0, day, month, year);
      return sign*totalDays;
    }
  }

  // days from today to a "dd.mm" date, taken in the year that puts it nearest today, so a date
  // from December read in January lies in the year before
  public int daysToNearest(String dayMonth) {
    int year = Calendar.getInstance().get(Calendar.YEAR);
    int days = daysBetween(dayMonth + "/" + year);
    if (days > 182) {
      return daysBetween(dayMonth + "/" + (year - 1));
    }
    return days < -182 ? daysBetween(dayMonth + "/" + (year + 1)) : days;
  }

  // days between two dates of the same year
  public int daysBetweenInYear(int day1, int month1, int day2, int month2, int year) {
    isLeapYear(year);
    if (month1 == month2) {
      return day2 - day1;
    }
    else {
      // The remaining days of month1, counting day1: March 30 to April 2 gives 31 - 30 + 1 + 2 - 1
      // = 3.
      int totalDays = daysInMonth[month1]-day1+1;
      for (int mon=month1+1; mon < month2; mon ++) {
        totalDays += daysInMonth[mon];
      }
      return totalDays+day2-1;
    }
  }
  
	/**
	 * Returns -1, 0 or 1, comparing year first, then month, then day.
	 */
	public int compareDates(int d1, int M1, int y1, int d2, int M2, int y2) {
		if (y1 < y2) {
			return -1;}
		if (y1 > y2) {
			return 1;}
		if (M1 < M2) {
			return -1;}
		if (M1 > M2) {
			return 1;}
		if (d1 < d2) {
			return -1;}
		if (d1 > d2) {
			return 1;}
		return 0;
	}
}
