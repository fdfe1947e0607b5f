/*
 * A settings screen that lists two start-page choices, library and activity, with the current one
 * marked. A tap saves the tapped choice as the new start page and writes an audit event. onCreate
 * builds one StartPageController, the row list and the adapter, then bindListView wires clicks.
 * The same list object backs both the adapter and the click handler, so a click position indexes
 * it directly.
 */
package com.weldero.mobile.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.StartPageAdapter;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

public class StartPageActivity extends AutoLogoutActivity {

	/**
	 * The handler keeps exactly one row selected by clearing every row and then marking the
	 * clicked one.
	 */
	void bindListView(ListView listView, final StartPageAdapter adapter, final ArrayList<StartPageRowModel> items,
			final StartPageController startPageController) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// deselect all items
				for (StartPageRowModel item : items) {
					item.setSelected(false);
				}

				// select clicked item
				StartPageRowModel selectedItem = items.get(i);
				selectedItem.setSelected(true);

				// set new start page
				String oldScreenName = startPageController.getStartPage();
				startPageController.setStartScreen(selectedItem.getIdentifier());

				// Redraws the rows so the changed selection flags show.
				adapter.notifyDataSetChanged();
				// The format string is filled with the previous stored start page and the display
				// name of the new screen.
				AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate,
						String.format(getString(R.string.audit_changed_start_page), oldScreenName,
								startPageController.getScreenName(selectedItem.getIdentifier())), null, null);
			}
		});
	}

	StartPageAdapter getAdapter(ArrayList<StartPageRowModel> items) {
		StartPageAdapter adapter = new StartPageAdapter(this, items);
		return adapter;
	}

	ArrayList<StartPageRowModel> getListItems(StartPageController startPageController) {
		ArrayList<StartPageRowModel> items = new ArrayList<>();

		// A row is marked only when the stored value equals "library" or "activity" exactly. Any
		// other value leaves both rows unmarked.
		items.add(new StartPageRowModel(StartPageController.StartScreenOptions.LIBRARY,
				getString(R.string.settings_start_page_library),
				startPageController.getStartPage().equals("library")));
		items.add(new StartPageRowModel(StartPageController.StartScreenOptions.ACTIVITY,
				getString(R.string.settings_start_page_activity),
				startPageController.getStartPage().equals("activity")));
		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_start_page);

		ListView listView = getListView();
		StartPageController startPageController = new StartPageController();
		ArrayList<StartPageRowModel> items = getListItems(startPageController);
		StartPageAdapter adapter = getAdapter(items);
		bindListView(listView, adapter, items, startPageController);

		ImageButton backButton = backButton();
		// The back button only closes the screen, because each choice is already saved when it is
		// tapped.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	ListView getListView() {
		return findViewById(R.id.startpage_list_view);
	}

	private ImageButton backButton() {
		return findViewById(R.id.startpage_back_button);
	}

}
