/*
 * Shows a version list with a row for the container app, one row for each installed or updatable
 * app, and a final privacy-policy row. onCreate builds the rows, wraps them in an adapter, and
 * binds the same list to the item-click handler. Tapping the link row opens its URL in a modal web
 * view, and the back button finishes the activity.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.AppInfoAdapter;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppInfoRowModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.util.ArrayList;

public class AppInfoActivity extends AutoLogoutActivity {
    /**
     * Reads the app-wide list once, when the activity instance is constructed.
     */
    private AppListDataModel mAppList = AWContainerApp.mAppsListData;

    private ImageButton backButton() {
        return findViewById(R.id.appinfo_back_button);
    }

    void bindListView(ListView listView, AppInfoAdapter adapter, final ArrayList<AppInfoRowModel> rows) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same rows list handed to the adapter, so the two must
                // stay in the same order.
                AppInfoRowModel item = rows.get(position);

                // Only LINK rows react to a tap; APP rows are display only.
                if(item.getAppInfoType() == AppInfoController.AppInfoType.LINK) {
                    showPrivacyPolicy(item.getAppDisplayName(), item.getLink());
                }
            }
        });
    }

    AppInfoAdapter getAdapter(ArrayList<AppInfoRowModel> items) {
        return new AppInfoAdapter(this, items);
    }

    /**
     * The row order is fixed: container first, then apps in list order, then the privacy link. For
     * example, a list of three apps where one is neither installed nor updatable gives four rows.
     */
    ArrayList<AppInfoRowModel> getListItems(AppListDataModel appList) {
        ArrayList<AppInfoRowModel> settingItems = new ArrayList<>();
        // AW container App
        settingItems.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP, getString(R.string.general_build_properties_app_launcher_text),
                                                              getString(R.string.android_config_app_version_name)));
        // Installed apps
        for(int i = 0; i < appList.size(); ++i) {
            AppDataModel appData = appList.getByIndex(i);

            // The literal is on the left, so a null installStatus simply fails the test and the
            // app is skipped.
            if("installed".equals(appData.installStatus) ||
                    "updatable".equals(appData.installStatus)) {
                settingItems.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP, appData.displayName, appData.version));
            }
        }

        String privacyTitle = getString(R.string.settings_privacy_policy);
        String privacyLink = getString(R.string.general_build_properties_privacy_policy_url);
        settingItems.add(new AppInfoRowModel(AppInfoController.AppInfoType.LINK, privacyTitle, privacyLink));

        return settingItems;
    }

    ListView getListView()  {
        return findViewById(R.id.settings_app_info_list_view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_app_info);

        // Settings list
        ListView listView = getListView();
        // Adapter
        ArrayList<AppInfoRowModel> settingItems = getListItems(mAppList);
        AppInfoAdapter adapter = getAdapter(settingItems);
        // Bind listener
        bindListView(listView, adapter, settingItems);

        // Back button
        backButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The web view activity reads the page title and address from the "title" and "url" extras.
     */
    void showPrivacyPolicy(String appName, String policyUrl) {
        Intent modalWebview = new Intent(this, ModalExternalWebviewActivity.class);
        modalWebview.putExtra("title", appName);
        modalWebview.putExtra("url", policyUrl);
        startActivity(modalWebview);
    }
}
