/*
 * Builds month labels and date ranges around the current business day. Each method takes
 * TimeServiceHelper.today() and converts it to a LocalDate in the JVM's default time zone. It then
 * derives its result from that date alone, and nothing is shared between calls. Ranges come back
 * as two-element java.sql.Date arrays, start first and end second, both whole days.
 */
package kd.occ.ocpos.business.commonhelper;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.TimeServiceHelper;

import org.joda.time.DateTime;

public class DateHelper {
	
	/**
	 * 获取当前月/去年当前月年月文本
	 * 
	 * @return 0：去年当前月，如2022年4月 1：当前月，如2023年4月
	 */
	public static String[] getMonthOfYearText() {
		Date todayTime = TimeServiceHelper.today();
		Instant instant = todayTime.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		LocalDate today = localDateTime.toLocalDate();

		// Chinese locales join year and month with the localized year and month resources; every
		// other language uses the English branch.
		Lang lang = RequestContext.get().getLang();
		if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			
			// Example: today 2023-04-10 gives 2023年4月, and the last-year text gives 2022年4月 using
			// the same month value.
			String monthOfYearText = today.getYear()
					+ ResManager.loadKDString("年", "DateHelper_0", "occ-ocpos-business")
					+ today.getMonthValue() 
					+ ResManager.loadKDString("月", "DateHelper_1", "occ-ocpos-business");

			String monthOfLastYearText = today.minusYears(1L).getYear()
					+ ResManager.loadKDString("年", "DateHelper_0", "occ-ocpos-business")
					+ today.getMonthValue() 
					+ ResManager.loadKDString("月", "DateHelper_1", "occ-ocpos-business");

			// Index 0 is last year and index 1 this year in both branches.
			String[] years = {monthOfLastYearText, monthOfYearText,};
			return years;
		}else {
			DateTime today1 = new DateTime(todayTime);
			// Example: today 2023-04-10 gives Apr 2023 and Apr 2022; Locale.ENGLISH fixes the
			// month abbreviation whatever the request language.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
			String thisYear = sdf.format(today1.toDate());
			DateTime time2 = today1.minusYears(1);
			String lastYear = sdf.format(time2.toDate());
			String[] years = {lastYear, thisYear,};
			return years;
		}
		
	}
	
	/**
	 * 获取当前月起止日期
	 * 
	 * @return sql.date
	 */
	public static java.sql.Date[] getCurrentMonthRange() {
		Date todayTime = TimeServiceHelper.today();
		Instant instant = todayTime.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		LocalDate today = localDateTime.toLocalDate();
		// 当前月第一天
		LocalDate firstDayOfThisMonth = today.with(TemporalAdjusters.firstDayOfMonth());
		// 当前月最后一天
		LocalDate lastDayOfThisMonth = today.with(TemporalAdjusters.lastDayOfMonth());
		
		// valueOf gives each date at local midnight, so the end value marks the start of the last
		// day, not its end.
		java.sql.Date firstDateOfThisMonth = java.sql.Date.valueOf(firstDayOfThisMonth);
		java.sql.Date lastDateOfThisMonth = java.sql.Date.valueOf(lastDayOfThisMonth);
		return new java.sql.Date[]{firstDateOfThisMonth, lastDateOfThisMonth,};
	}
	
	/**
	 * 获取当前季度起止日期
	 * 
	 * @return sql.date
	 */
	public static java.sql.Date[] getCurrentQuarterRange() {
		Date todayTime = TimeServiceHelper.today();
		Instant instant = todayTime.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		LocalDate today = localDateTime.toLocalDate();
		int month = today.getMonth().getValue();
		/*
		 * 按当前月在季度中的位置，推算本季度首月月初到末月月底
		 */
		LocalDate firstDayOfThisQuarter;
		LocalDate lastDayOfThisQuarter;
		// Example: May gives 5 % 3 == 2, so the quarter runs from 1 April to 30 June; June (0) and
		// April (1) give the same range.
		if(month % 3 == 0) {
			// 季度末月：往前两月月初到当月月底
			firstDayOfThisQuarter = today.plusMonths(-2).with(TemporalAdjusters.firstDayOfMonth());
			lastDayOfThisQuarter = today.with(TemporalAdjusters.lastDayOfMonth());
			
		}else if(month % 3 == 1) {
			// 季度首月：当月月初到往后两月月底
			firstDayOfThisQuarter = today.with(TemporalAdjusters.firstDayOfMonth());
			lastDayOfThisQuarter = today.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
			
		}else {
			// 季度中月：往前一月月初到往后一月月底
			firstDayOfThisQuarter = today.plusMonths(-1).with(TemporalAdjusters.firstDayOfMonth());
			// Example: on 31 May, plusMonths(-1) clamps to 30 April before firstDayOfMonth, and
			// plusMonths(1) gives 30 June; only the month is kept, so clamping cannot shift the
			// range.
			lastDayOfThisQuarter = today.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
			
		}
		
		
		java.sql.Date firstDateOfThisQuarter = java.sql.Date.valueOf(firstDayOfThisQuarter);
		java.sql.Date lastDateOfThisQuarter = java.sql.Date.valueOf(lastDayOfThisQuarter);
		return new java.sql.Date[]{firstDateOfThisQuarter, lastDateOfThisQuarter,};
	}
	
	/**
	 * 获取当前年度起止日期
	 * 
	 * @return sql.date
	 */
	public static java.sql.Date[] getCurrentYearRange() {
		Date todayTime = TimeServiceHelper.today();
		Instant instant = todayTime.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		LocalDate today = localDateTime.toLocalDate();
		// 当年第一天
		LocalDate firstDayOfThisYear = today.with(TemporalAdjusters.firstDayOfYear());
		// 当年最后一天
		LocalDate lastDayOfThisYear = today.with(TemporalAdjusters.lastDayOfYear());
		
		// Example: any day in 2023 gives 2023-01-01 to 2023-12-31.
		java.sql.Date firstDateOfThisYear = java.sql.Date.valueOf(firstDayOfThisYear);
		java.sql.Date lastDateOfThisYear = java.sql.Date.valueOf(lastDayOfThisYear);
		return new java.sql.Date[]{firstDateOfThisYear, lastDateOfThisYear,};
	}
	
	/**
	 * 获取去年当前月份起止日期
	 * 
	 * @return sql.date
	 */
	public static java.sql.Date[] getCurrentMonthRangeLastYear() {
		Date todayTime = TimeServiceHelper.today();
		Instant instant = todayTime.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		LocalDate today = localDateTime.toLocalDate();
		// 去年当前月第一天
		LocalDate firstDayOfThisMonthLastYear = today.minusYears(1L).with(TemporalAdjusters.firstDayOfMonth());
		// 去年当前月最后一天
		LocalDate lastDayOfThisMonthLastYear = today.minusYears(1L).with(TemporalAdjusters.lastDayOfMonth());
		
		// minusYears clamps 29 February to 28 February, which stays in February, so a leap day
		// gives 1 to 28 February of the previous year.
		java.sql.Date firstDateOfThisMonthLastYear = java.sql.Date.valueOf(firstDayOfThisMonthLastYear);
		java.sql.Date lastDateOfThisMonthLastYear = java.sql.Date.valueOf(lastDayOfThisMonthLastYear);
		return new java.sql.Date[]{firstDateOfThisMonthLastYear, lastDateOfThisMonthLastYear,};
	}

}
