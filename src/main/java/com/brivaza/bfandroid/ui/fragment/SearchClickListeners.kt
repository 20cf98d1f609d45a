/*
 * Click listeners for the search form: one picks a section from a dialog, and two pick dates with
 * a date picker, each handing the result back to a SearchFragment setter. Each does nothing while
 * the fragment's isFunctionalLock returns true. The two date listeners share one abstract class,
 * and each subclass only chooses which of the fragment's dates it reads and writes.
 */
package com.brivaza.bfandroid.ui.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.view.View
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Picks the section to search in: all sections first, then each of the view model's sections.
 */
class SearchSectionClickListener(private val fragment: SearchFragment, private val viewModel: ContentViewModel) : View.OnClickListener {

    override fun onClick(view: View) {
        if (fragment.isFunctionalLock()) return
        // Position 0 is fragment.allSection, so viewModel.sections[i] sits at position i + 1; the
        // callback indexes this same combined list.
        val sections = listOf(fragment.allSection) + viewModel.sections
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(viewModel.labels.sectionLabelPlural)
            .setItems(sections.map { it.title }.toTypedArray()) { _, which -> fragment.setSelectedSection(sections[which]) }
            .show()
    }
}

/**
 * Picks a day with a date picker that opens on the day picked before, or today. The date is that day's start.
 */
abstract class SearchDateClickListener(protected val fragment: SearchFragment) : View.OnClickListener {

    abstract val pickedDate: Date?

    abstract fun onDatePicked(date: Date)

    override fun onClick(view: View) {
        if (fragment.isFunctionalLock()) return
        val calendar = Calendar.getInstance()
        // With no earlier pick the calendar stays at the current time.
        pickedDate?.let { calendar.time = it }
        // DatePickerDialog months are zero-based like GregorianCalendar's, so month passes
        // straight through.
        DatePickerDialog(fragment.requireContext(), { _, year, month, day -> onDatePicked(GregorianCalendar(year, month, day).time) },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

class SearchAfterDateClickListener(fragment: SearchFragment) : SearchDateClickListener(fragment) {
    override val pickedDate get() = fragment.afterDate
    override fun onDatePicked(date: Date) = fragment.setAfterDate(date)
}

class SearchBeforeDateClickListener(fragment: SearchFragment) : SearchDateClickListener(fragment) {
    override val pickedDate get() = fragment.beforeDate
    override fun onDatePicked(date: Date) = fragment.setBeforeDate(date)
}
