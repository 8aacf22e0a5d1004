/*
 * Shows a list of repositories and tells a documents fragment which entry the user picked. show()
 * passes the list and the fragment through setters rather than the arguments, so both are held
 * only in fields. onCreateDialog builds an adapter that draws each repository with a type-specific
 * folder icon and its name. Selecting a row calls navigateToRepositoryTitle with that row's
 * position in the list.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.ui.activity.BaseDocumentsFragment;

import java.util.ArrayList;

public class RepositoryNavigatorDialog extends BaseDialog {

  /**
   * Null after the system recreates the dialog, in which case item clicks are ignored.
   */
  private BaseDocumentsFragment listner;
  private ArrayList<McmRepository> repoList;

  /**
   * Shows RepositoryNavigate UI using BaseDocumentsFragment fragment
   * 
   * @param activity
   * @param fileBrowserFragment
   */
  public static void show(Activity activity, ArrayList<McmRepository> repoList, BaseDocumentsFragment fileBrowserFragment) {
    Bundle argument = new Bundle();
    RepositoryNavigatorDialog dialog = new RepositoryNavigatorDialog();
    dialog.setListner(fileBrowserFragment);
    dialog.setRepositoryList(repoList);
    dialog.setArguments(argument);
    dialog.show(activity.getFragmentManager(), RepositoryNavigatorDialog.class.getName());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = getActivity();
    if (repoList == null) {
      // The list is not restored when the dialog is recreated; show an empty list instead.
      repoList = new ArrayList<McmRepository>();
    }
    ListAdapter adapter = new ArrayAdapter<McmRepository>(context,
      android.R.layout.select_dialog_item, android.R.id.text1, repoList) {

      public View getView(int position, View convertView, ViewGroup parent) {
        // Use super class to create the View
        View v = super.getView(position, convertView, parent);
        // The text is set from getName below, replacing the text ArrayAdapter derived from the
        // item.
        McmRepository mcmRepository = repoList.get(position);

        TextView tv = (TextView)v.findViewById(android.R.id.text1);
        // add the icon
        int icon = R.drawable.file_folder_corp; // default corporate
        switch (mcmRepository.getRepositoryType()) {
        case MyDocuments:
          icon = R.drawable.file_folder;
          break;
				case CorporateDocuments:
					if (mcmRepository.isPushed())
						icon = R.drawable.file_folder_pushed;
					break;
				
        case PublicDocuments:
          // Public repositories use a different icon depending on whether the connected server is
          // older than 1.2.
          if (ApplicationManager.getInstance().isConnectedToServerOlderThan1_2())
        	icon = R.drawable.file_folder_publish;
          else
        	icon = R.drawable.file_folder_share;	
          break;
        default:
          break;
        }
        tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

        // add padding between icon and text ( 10dp )
        int padding = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
        tv.setCompoundDrawablePadding(padding);
        tv.setText(mcmRepository.getName());

        return v;
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context).setNegativeButton(android.R.string.cancel, null);
    // The index passed on selection matches the position in repoList; AlertDialog closes the list
    // after an item click.
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        if (listner != null) {
          listner.navigateToRepositoryTitle(item);
        }
      }
    });

    final AlertDialog dialog = builder.create();
    initializeDialog(dialog, R.string.dialog_jump_to_title, true);

    return dialog;
  }

  public void setListner(BaseDocumentsFragment listner) {
    this.listner = listner;
  }

  public void setRepositoryList(ArrayList<McmRepository> repoList) {
    this.repoList = repoList;
  }

}
