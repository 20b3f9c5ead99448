package epic.mychart.android.library.trackmyhealth;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.graphics.ArraySeries;
import epic.mychart.android.library.graphics.DataPoint;
import epic.mychart.android.library.graphics.DataSeries;
import epic.mychart.android.library.graphics.MergedSeries;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A class to assist with rendering the data portions of the flowsheet detail charts.
 */
public final class FlowsheetChartBuilder {
	/**
	 * Compile data for a bar graph series, summing all of the readings in a day into one series.
	 *
	 * @param rowWithReadings The compilation of Flowsheet readings for this row.
	 * @param startDate The date we want to start graphing from.
	 * @return the compiled ArraySeries.
	 */
	public static ArraySeries createBarGraph(FlowsheetRowWithReadings rowWithReadings, Date startDate) {
		String title = rowWithReadings.getName();
		String category = rowWithReadings.getCategory();

		ArraySeries.ArraySeriesBuilder builder;

		Date currentDate = new Date();
		int maxDays;
		// With no start date the graph spans from the last reading, so readings must be non-empty
		// and in newest-first order.
		if (startDate == null) {
			Date lastDate = rowWithReadings.getReadings().get(rowWithReadings.getReadings().size() - 1).getInstantTaken();
			maxDays = DateUtil.countDaysBetween(lastDate, currentDate);
		}
		else {
			maxDays = DateUtil.countDaysBetween(startDate, currentDate);
		}

		// One slot per day, both ends counted; e.g. a start 7 days ago gives 8 slots, and a reading
		// from today lands at the last index.
		double[] array = new double[maxDays + 1];
		for (FlowsheetReading reading : rowWithReadings.getReadings()) {
			Date readingDate = reading.getInstantTaken();
			// Readings are newest first, so the first one before startDate ends the loop.
			if (startDate != null && readingDate.before(startDate)) {
				break;
			}

			// A reading taken maxDays back maps to index 0, and one taken today to the last index;
			// same-day readings add up.
			array[array.length - 1 - (DateUtil.countDaysBetween(reading.getInstantTaken(), currentDate))] += reading.getNumericValue();
		}

		builder = new ArraySeries.ArraySeriesBuilder(title, array, rowWithReadings.getSortOrder());

		if (!StringUtils.isNullOrWhiteSpace(category)) {
			builder.withName(category);
		}

		if (rowWithReadings.isSummary()) {
			builder.withMin(rowWithReadings.getMinValue());
		}

		if (rowWithReadings.isMultiValue()) {
			builder.withMax(rowWithReadings.getMaxValue());
		}
		return builder.build();
	}

	/**
	 * Compile data for a line graph series.
	 *
	 * @param rowWithReadings The compilation of Flowsheet readings for this row.
	 * @param startDate The date we want to start graphing from.
	 * @return the compiled DataSeries.
	 */
	public static DataSeries[] createLineGraphs(FlowsheetRowWithReadings rowWithReadings, Date startDate) {
		String title = rowWithReadings.getName();
		String category = rowWithReadings.getCategory();
		// Min and max are applied only for time-series rows.
		boolean hasMinValue = rowWithReadings.isTimeSeries();

		DataSeries.DataSeriesBuilder primaryRowBuilder = new DataSeries.DataSeriesBuilder(title, rowWithReadings.getSortOrder());
		if (!StringUtils.isNullOrWhiteSpace(category)) {
			primaryRowBuilder.withName(category);
		}

		if (hasMinValue) {
			if (rowWithReadings.isSummary()) {
				primaryRowBuilder.withMin(rowWithReadings.getMinValue());
			}

			if (rowWithReadings.isMultiValue()) {
				primaryRowBuilder.withMax(rowWithReadings.getMaxValue());
			}
		}

		DataSeries primaryDataSeries = primaryRowBuilder.build();
		// Selected rows are grouped per day and summed; other rows get one point per reading.
		if (rowWithReadings.isSelected()) {
			addReadingPoints(primaryDataSeries, rowWithReadings.getReadings(), startDate, RANGE_WEEKS);
		} else {
			addReadingPointsSimple(primaryDataSeries, rowWithReadings.getReadings(), startDate);
		}

		if (rowWithReadings instanceof FlowsheetTwoRowsWithReadings) {
			FlowsheetTwoRowsWithReadings flowsheetSecondaryRow = ((FlowsheetTwoRowsWithReadings) rowWithReadings);
			title = flowsheetSecondaryRow.getRowName();
			category = flowsheetSecondaryRow.getRowCategory();
			hasMinValue = rowWithReadings.isTimeSeries();

			DataSeries.DataSeriesBuilder secondaryRowBuilder = new DataSeries.DataSeriesBuilder(title, rowWithReadings.getSortOrder());
			if (!StringUtils.isNullOrWhiteSpace(category)) {
				secondaryRowBuilder.withName(category);
			}

			if (hasMinValue) {
				// The secondary row takes its min only when it is a summary row and its max only
				// when it is a multi-value row.
				if (flowsheetSecondaryRow.isRowSummary()) {
					secondaryRowBuilder.withMin(flowsheetSecondaryRow.getRowMinValue());
				}

				if (flowsheetSecondaryRow.isRowMultiValue()) {
					secondaryRowBuilder.withMax(flowsheetSecondaryRow.getRowMaxValue());
				}
			}

			DataSeries secondaryDataSeries = secondaryRowBuilder.build();
			if (flowsheetSecondaryRow.isRowVisible()) {
				addReadingPoints(secondaryDataSeries, flowsheetSecondaryRow.getSecondaryReadings(), startDate, RANGE_WEEKS);
			} else {
				addReadingPointsSimple(secondaryDataSeries, flowsheetSecondaryRow.getSecondaryReadings(), startDate);
			}
			return new DataSeries[]{primaryDataSeries, secondaryDataSeries};
		}

		return new DataSeries[]{primaryDataSeries};
	}

	private static final String RANGE_DAYS = "2";
	private static final String RANGE_WEEKS = "3";
	private static final String RANGE_YEARS = "5";

	public static MergedSeries createInsulinGraph(FlowsheetInsulinRowWithReadings row, Date startDate) {
		DataSeries basal = new DataSeries.DataSeriesBuilder(row.getBasalReadings().getName(), row.getSortOrder()).build();

		addReadingPointsWithOffset(basal, row.getBasalReadings().getReadings(), startDate, row.getGraphRange(), true);

		DataSeries bolus = new DataSeries.DataSeriesBuilder(row.getBolusReadings().getName(), row.getSortOrder()).build();
		addReadingPointsWithOffset(bolus, row.getBolusReadings().getReadings(), startDate, row.getGraphRange(), true);

		return new MergedSeries(row.getName(), basal, bolus, row.getSortOrder());
	}

	/**
	 * @return the Calendar fields that are truncated when grouping readings for the given range
	 */
	public static int[] getHoursForPeriod(String graphRange) {
		// Truncating these fields groups readings by hour, day or month; an unknown range
		// truncates only milliseconds, so nearly every reading stays its own point.
		switch(graphRange){
			case RANGE_DAYS:
				return new int[]{Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
			case RANGE_WEEKS:
				return new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
			case RANGE_YEARS:
				return new int[]{Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
			default:
				return new int[]{Calendar.MILLISECOND};
		}
	}

	private static void addReadingPoints(DataSeries result,
			List<FlowsheetReading> readings,
			Date startDate,
			String graphRange) {

		addReadingPointsWithOffset(result, readings, startDate, graphRange, false);
	}

	/**
	 * @param result Simple series object to add points to
	 * @param readings Collection of readings from ascending date to descending date
	 * @param startDate Beginning of date range to parse points for
	 * @param graphRange Time period length (days, weeks, years)
	 * @param toOffsetXPosition Whether to shift each point to the middle of its period
	 */
	private static void addReadingPointsWithOffset(DataSeries result,
												   List<FlowsheetReading> readings,
												   Date startDate,
												   String graphRange, boolean toOffsetXPosition) {
		final int skippableReadingCount = 1;

		// Readings are ordered oldest at the end, so the walk runs from startingIndex down to 0,
		// forward in time.
		int startingIndex = findIndexOnOrAfter(readings, startDate);
		if (startingIndex == -1) { // There are no configured entries after startDate
			return;
		}

		FlowsheetReading latestReading = readings.get(startingIndex);
		int[] fields = getHoursForPeriod(graphRange);
		Date xAxisDate = DateUtil.truncateToFields(latestReading.getInstantTaken(), fields);
		double sum = latestReading.getNumericValue();
		boolean abnormal = latestReading.isAbnormal();
		if (readings.size() > skippableReadingCount) {
			for (int r = startingIndex - 1; r >= 0; r--){
				if (xAxisDate != null) {
					FlowsheetReading reading = readings.get(r);
					Date nextDate = DateUtil.truncateToFields(reading.getInstantTaken(), fields);
					// Equal truncated dates mean the same period, so values are summed into one
					// point.
					if (xAxisDate.compareTo(nextDate) == 0) { // Add this reading value to the running total for this date point
						sum += reading.getNumericValue();
						abnormal |= reading.isAbnormal();
					}
					else { // This is the first reading for the next date so do the math for the previous
						long offset = 0;
						if (toOffsetXPosition){
							offset = getTimeOffsetSeconds(graphRange, xAxisDate) * 1000;
						}
						// The point is marked abnormal when any of the summed readings is abnormal.
						result.addPoint(new DataPoint(xAxisDate.getTime() + offset,
								sum,
								abnormal,
								null));

						sum = reading.getNumericValue();
						abnormal = reading.isAbnormal();
						xAxisDate = nextDate;
					}
				}
			}
		}

		if (xAxisDate != null){
			long offset = 0;
			if (toOffsetXPosition){
				offset = getTimeOffsetSeconds(graphRange, xAxisDate) * 1000;
			}

			result.addPoint(new DataPoint(xAxisDate.getTime() + offset, sum, abnormal, null));
		}
	}

	private static void addReadingPointsSimple(DataSeries result,
			List<FlowsheetReading> readings,
			Date startDate) {

		int startingIndex = findIndexOnOrAfter(readings, startDate);
		// startingIndex of -1 skips the loop, so no points are added when nothing is on or after
		// startDate.
		for (int i = startingIndex; i >= 0; i--) {
			final FlowsheetReading reading = readings.get(i);
			final double x = reading.getInstantTaken().getTime();

			if (reading.isNumeric()) {
				final double y = reading.getNumericValue();
				final boolean abnormal = reading.isAbnormal();
				result.addPoint(new DataPoint(x, y, abnormal, reading.getStrictMetadata()));
			}
			else {
				result.addPoint(new DataPoint(x, reading.isAbnormal(), reading.getStrictMetadata()));
			}
		}
	}

	private static int findIndexOnOrAfter(List<FlowsheetReading> readings, Date startDate) {
		if (startDate == null) {
			// With no start date every reading counts, starting from the oldest at the last index.
			return readings.size() - 1;
		}

		for (int i = readings.size() - 1; i >= 0; i--) {
			final FlowsheetReading reading = readings.get(i);
			if (!reading.getInstantTaken().before(startDate)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Half a period in seconds, used to centre a point in its bucket; e.g. RANGE_YEARS for a
	 * 30-day month gives 15 days, 1,296,000 seconds.
	 */
	public static long getTimeOffsetSeconds(String graphRange, Date xAxisData) {
		switch (graphRange) {
			case RANGE_DAYS:
				return MINUTES_30;
			case RANGE_WEEKS:
				return HOURS_12;
			case RANGE_YEARS:
				Calendar calendar = Calendar.getInstance(LocaleUtil.getCurrentLocale());
				calendar.setTime(xAxisData);
				calendar.add(Calendar.MONTH, +1);
				return (long) ((DateUtil.countDaysBetween(xAxisData, calendar.getTime()) / 2.0f) * DAYS_1);
			default:
				return 0;
		}
	}

	private static final int MINUTES_30 = 30 * 60;
	private static final int HOURS_12 = 12 * 60 * 60;
	private static final int DAYS_1 = 1 * 24 * 60 * 60;
}
