package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sap.mcm.android.R;
import com.sap.mcm.android.ui.activity.sorting.SortController;
import com.sap.mcm.android.ui.activity.sorting.SortState;
import com.sap.mcm.android.ui.activity.sorting.SortingCriteriaEnum;

public class SortDialog extends BaseDialog {

	private SortController sortOperation;

	public static void show(Activity activity, SortController sortOperationInstance) {
		Bundle args = new Bundle();
		SortDialog dialog = new SortDialog();
		dialog.setArguments(args);
		// The controller is kept in a field, not in the arguments Bundle, so an instance recreated
		// by the system has a null sortOperation and closes in onCreate.
		dialog.sortOperation = sortOperationInstance;
		dialog.show(activity.getFragmentManager(), SortDialog.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system restores has no controller to sort with, so it closes.
		if (sortOperation == null) {
			setShowsDialog(false);
			dismissFromAsyncTask();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setNegativeButton(android.R.string.cancel, null);
		final CharSequence[] sortTypes = getSortTypeOptions(sortOperation);
		builder.setItems(sortTypes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// which is the index into the options from getSortTypeOptions, so performSort
				// receives a position in that same array.
				sortOperation.performSort(which);
			}
		});
		final AlertDialog dialog = builder.create();

		initializeDialog(dialog, R.string.sortByTitle, true);
		return dialog;
	}

	/**
	 * The offered options depend on the current sort type and direction, as supplied by the
	 * controller.
	 */
	private CharSequence[] getSortTypeOptions(SortController sortOperation) {
		SortState sortState = sortOperation.getSortState();
		Boolean isAscending = sortState.getSortOrderIsAscending();
		SortingCriteriaEnum currentSortCriteria = sortState.getSortType();

		return sortOperation.getPossibleSortCriteriaToSwitchTo(currentSortCriteria,
				isAscending);
	}
}
