package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.RepositoryMenuFragment.RepositoryMenuType;

/**
 * The entries of the repository menu. One row per menu type with its icon and name; the selected
 * row is highlighted, the pushed entry shows the number of unread pushed documents and the My
 * Surroundings entry the number of documents nearby. A row view handed back to {@link #getView}
 * is bound again in place, which is what {@code UiUtility.refreshListViewRow} relies on.
 */
public class RepositoryMenuAdapter extends ArrayAdapter<RepositoryMenuType> {

	private static final int VIEW_TYPE_REPOSITORY = 0;
	private static final int VIEW_TYPE_MY_SURROUNDINGS = 1;

	private final LayoutInflater inflater;

	private int selectedPosition;

	private int surroundingsCount;

	public RepositoryMenuAdapter(Context context, int selectedPosition) {
		// Rows are inflated by getView itself.
		super(context, 0);
		this.selectedPosition = selectedPosition;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * @return the selected row, -1 for none
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) == RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS ? VIEW_TYPE_MY_SURROUNDINGS
				: VIEW_TYPE_REPOSITORY;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RepositoryMenuType menuType = getItem(position);
		boolean isMySurroundings = menuType == RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS;

		View view = convertView;
		RowHolder holder = view == null ? null : (RowHolder) view.getTag();
		// A row of the other kind is not reused, so the My Surroundings row always carries its
		// SurroundingsDataHolder.
		if (holder == null || (holder instanceof SurroundingsDataHolder) != isMySurroundings) {
			view = inflater.inflate(R.layout.item_save_attachments_choose_destination_folder, parent, false);
			holder = isMySurroundings ? new SurroundingsDataHolder(view) : new RowHolder(view);
			view.setTag(holder);
		}

		holder.nameTextView.setText(getName(menuType));
		holder.imageView.setImageResource(getIcon(menuType));
		if (position == selectedPosition) {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.repository_menu_selected_row));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		BrandingManager.getInstance().brandView(view);
		return view;
	}

	/**
	 * The row text: the entry's name, followed by its count where one applies and is above zero.
	 */
	private String getName(RepositoryMenuType menuType) {
		Context context = getContext();
		McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
		String name;
		int count = 0;
		switch (menuType) {
			case REPOSITORY_MENU_MY_DOCUMENTS:
				name = repositories.getByType(McmRepositoryType.MyDocuments).getDisplayNameShort();
				break;
			case REPOSITORY_MENU_CORPORATE_DOCUMENTS:
				name = context.getString(R.string.repository_type_corporate_documents_short);
				break;
			case REPOSITORY_MENU_PUBLIC_DOCUMENTS:
				name = repositories.getByType(McmRepositoryType.PublicDocuments).getDisplayNameShort();
				break;
			case REPOSITORY_MENU_SHARED_DOCUMENTS:
				name = context.getString(R.string.repository_type_shared_documents_short);
				break;
			case REPOSITORY_MENU_PUSHED_DOCUMENTS:
				name = context.getString(R.string.repository_type_pushed_documents_short);
				for (McmRepository repository : repositories.getAllByType(McmRepositoryType.CorporateDocuments)) {
					if (repository.isPushed()) {
						count += repository.getUnreadDocumentsCount();
					}
				}
				break;
			case REPOSITORY_MENU_SYNCED_DOCUMENTS:
				name = context.getString(R.string.repository_type_synced_documents_long);
				break;
			case REPOSITORY_MENU_MY_SURROUNDINGS:
				name = context.getString(R.string.repository_type_mysurroundings_short);
				count = surroundingsCount;
				break;
			default:
				name = menuType.name();
				break;
		}
		if (count > 0) {
			name = name + " (" + count + ")";
		}
		return name;
	}

	private int getIcon(RepositoryMenuType menuType) {
		switch (menuType) {
			case REPOSITORY_MENU_MY_DOCUMENTS:
				return R.drawable.ic_repository_mydocs;
			case REPOSITORY_MENU_CORPORATE_DOCUMENTS:
				return R.drawable.ic_repository_corpdocs;
			case REPOSITORY_MENU_PUSHED_DOCUMENTS:
				return R.drawable.file_folder_pushed;
			case REPOSITORY_MENU_SYNCED_DOCUMENTS:
				return R.drawable.ic_menu_foldertype_status_saved;
			case REPOSITORY_MENU_MY_SURROUNDINGS:
				return R.drawable.icon_ibeacon_near;
			default:
				return R.drawable.ic_repository_shared;
		}
	}

	/**
	 * The views of one row.
	 */
	private static class RowHolder {
		final ImageView imageView;
		final TextView nameTextView;

		RowHolder(View view) {
			imageView = (ImageView) view.findViewById(R.id.image_folder);
			nameTextView = (TextView) view.findViewById(R.id.text_folder_name);
		}
	}

	/**
	 * The tag of the My Surroundings row; shows the number of documents nearby.
	 */
	public class SurroundingsDataHolder extends RowHolder {

		SurroundingsDataHolder(View view) {
			super(view);
		}

		/**
		 * Shows a new number of nearby documents in the row.
		 *
		 * @param count the number of documents in the visible regions
		 */
		public void update(int count) {
			surroundingsCount = count;
			nameTextView.setText(getName(RepositoryMenuType.REPOSITORY_MENU_MY_SURROUNDINGS));
		}
	}
}
