/*
 * Marks calendar days with a small dot in one color. The constructor copies the days into a
 * HashSet. The calendar calls shouldDecorate for each day as a set lookup, and decorate adds a
 * radius-5 DotSpan to the matching days.
 */
package com.peldetia.android.cafe.v1.setup;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * Decorate several days with a dot
 */
public class EventDecorator implements DayViewDecorator {

	private final int color;
	private final HashSet<CalendarDay> dates;

	public EventDecorator(int color, Collection<CalendarDay> dates) {
		this.color = color;
		// The copy keeps later changes to the caller's collection from affecting which days are
		// marked.
		this.dates = new HashSet<>(dates);
	}

	@Override
	public boolean shouldDecorate(CalendarDay day) {
		return dates.contains(day);
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.addSpan(new DotSpan(5, color));
	}
}
