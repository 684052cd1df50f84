// Stand-in for MonthAndYearPicker (com.whiteelephant:monthpicker, not served here): an AlertDialog
// with a month and a year NumberPicker. Months are limited to the builder's month range (in every
// year), years to its year range; OK calls OnDateSetListener.onDateSet(month 0-11, year) and
// dismisses, Cancel only dismisses.
package com.whiteelephant.monthpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class MonthPickerDialog extends AlertDialog {

    /** Told of the month (0 = January) and year chosen when OK is pressed. */
    public interface OnDateSetListener {
        void onDateSet(int selectedMonth, int selectedYear);
    }

    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private final OnDateSetListener listener;

    private MonthPickerDialog(Context context, OnDateSetListener listener, int minMonth, int maxMonth,
                              int minYear, int maxYear, int month, int year, String title) {
        super(context);
        this.listener = listener;

        String[] shortMonths = Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12);
        // Month and year are both picked on plain NumberPickers, with months shown by this
        // locale's short names; the library's dialog shows its own grid of month buttons and a
        // year list instead, so its layout and touch handling differ from this one.
        monthPicker = new NumberPicker(context);
        monthPicker.setDisplayedValues(null);
        monthPicker.setMinValue(minMonth);
        monthPicker.setMaxValue(maxMonth);
        monthPicker.setDisplayedValues(Arrays.copyOfRange(shortMonths, minMonth, maxMonth + 1));
        monthPicker.setValue(month);
        monthPicker.setWrapSelectorWheel(false);

        yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(year);
        yearPicker.setWrapSelectorWheel(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
        params.leftMargin = margin;
        params.rightMargin = margin;
        layout.addView(monthPicker, params);
        layout.addView(yearPicker, params);
        setView(layout);
        if (title != null) {
            setTitle(title);
        }

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MonthPickerDialog.this.listener != null) {
                    MonthPickerDialog.this.listener.onDateSet(getSelectedMonth(), getSelectedYear());
                }
                dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    /** The month now shown, 0 = January. */
    public int getSelectedMonth() {
        return monthPicker.getValue();
    }

    /** The year now shown. */
    public int getSelectedYear() {
        return yearPicker.getValue();
    }

    /** Shows the given month (clamped to the month range). */
    public void setSelectedMonth(int month) {
        monthPicker.setValue(month);
    }

    /** Shows the given year (clamped to the year range). */
    public void setSelectedYear(int year) {
        yearPicker.setValue(year);
    }

    public NumberPicker getMonthPicker() {
        return monthPicker;
    }

    public NumberPicker getYearPicker() {
        return yearPicker;
    }

    public static class Builder {
        private final Context context;
        private final OnDateSetListener listener;
        private int activatedMonth;
        private int activatedYear;
        private int minMonth = Calendar.JANUARY;
        private int maxMonth = Calendar.DECEMBER;
        private int minYear = 1900;
        private int maxYear = Calendar.getInstance().get(Calendar.YEAR);
        private String title;

        /**
         * @param year  the year first shown
         * @param month the month first shown, 0 = January
         */
        public Builder(Context context, OnDateSetListener callBack, int year, int month) {
            checkMonth(month);
            checkYear(year);
            this.context = context;
            this.listener = callBack;
            this.activatedYear = year;
            this.activatedMonth = month;
            if (year > maxYear) {
                maxYear = year;
            }
            if (year < minYear) {
                minYear = year;
            }
        }

        public Builder setActivatedMonth(int activatedMonth) {
            checkMonth(activatedMonth);
            this.activatedMonth = activatedMonth;
            return this;
        }

        public Builder setActivatedYear(int activatedYear) {
            checkYear(activatedYear);
            this.activatedYear = activatedYear;
            return this;
        }

        /** Lowest month that can be picked. */
        public Builder setMinMonth(int minMonth) {
            checkMonth(minMonth);
            this.minMonth = minMonth;
            return this;
        }

        /** Highest month that can be picked. */
        public Builder setMaxMonth(int maxMonth) {
            checkMonth(maxMonth);
            this.maxMonth = maxMonth;
            return this;
        }

        public Builder setMonthRange(int minMonth, int maxMonth) {
            checkMonth(minMonth);
            checkMonth(maxMonth);
            if (minMonth > maxMonth) {
                throw new IllegalArgumentException("Minimum month should be less than maximum month.");
            }
            this.minMonth = minMonth;
            this.maxMonth = maxMonth;
            return this;
        }

        public Builder setMinYear(int minYear) {
            checkYear(minYear);
            this.minYear = minYear;
            return this;
        }

        public Builder setMaxYear(int maxYear) {
            checkYear(maxYear);
            this.maxYear = maxYear;
            return this;
        }

        public Builder setYearRange(int minYear, int maxYear) {
            checkYear(minYear);
            checkYear(maxYear);
            if (minYear > maxYear) {
                throw new IllegalArgumentException("Minimum year should be less than maximum year.");
            }
            this.minYear = minYear;
            this.maxYear = maxYear;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** The dialog, showing the activated month and year brought into the ranges. */
        public MonthPickerDialog build() {
            if (minMonth > maxMonth) {
                throw new IllegalArgumentException("Minimum month should be less than maximum month.");
            }
            if (minYear > maxYear) {
                throw new IllegalArgumentException("Minimum year should be less than maximum year.");
            }
            int month = Math.max(minMonth, Math.min(activatedMonth, maxMonth));
            int year = Math.max(minYear, Math.min(activatedYear, maxYear));
            return new MonthPickerDialog(context, listener, minMonth, maxMonth, minYear, maxYear,
                    month, year, title);
        }

        private static void checkMonth(int month) {
            if (month < Calendar.JANUARY || month > Calendar.DECEMBER) {
                throw new IllegalArgumentException("Month range should be between 0 (Calendar.JANUARY) and 11 (Calendar.DECEMBER)");
            }
        }

        private static void checkYear(int year) {
            if (year < 1) {
                throw new IllegalArgumentException("Year should be greater than 0");
            }
        }
    }
}
