/*
 * Lets the user pick which installed apps bypass the VPN. onCreate loads the package name, label
 * and icon of each installed package, lists apps that are already excluded first, and hides this
 * app from the rest. It passes that list and the current exclusions to PerAppAdapter, which holds
 * the working selection, while a search listener filters the rows. saveSelectedApps copies the
 * adapter's selection into AppConfig and the "per_apps" preference, and back navigation calls it
 * before returning RESULT_OK.
 */
package com.velnerix.vpn.perApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AppConfig;

import androidx.appcompat.app.AppCompatActivity;

import ui.ClickListener;
import util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class PerAppActivity extends AppCompatActivity {
   public static final int NO_FLAGS = 0;
   public final JSONArray selectedApps = new JSONArray();
   public TextView notFoundView;
   public PerAppAdapter appAdapter;
   public ArrayList installedApps;
   public String ownPackageName;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_per_app);
      LinearLayout save = this.findViewById(R.id.perpAppSaveData);
      this.notFoundView = this.findViewById(R.id.notfound);
      save.setOnClickListener(new ClickListener(5, this));
      SearchView filterSearch = this.findViewById(R.id.filter_rows);
      filterSearch.setOnQueryTextListener(new AppSearchListener(this));
      RecyclerView recyclerView = this.findViewById(R.id.perAppView);
      recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
      ArrayList displayableApps = new ArrayList();

      ArrayList tempList = new ArrayList();
      PackageAppInfo appInfo;
      PackageManager pm = this.getPackageManager();

      // With no flags only basic package data is requested; the list is whatever installed
      // packages the package manager returns, system ones included.
      for (PackageInfo packageInfo : pm.getInstalledPackages(NO_FLAGS)) {
         appInfo = new PackageAppInfo();

         appInfo.packageName = packageInfo.packageName;
         appInfo.label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
         appInfo.icon = pm.getApplicationIcon(packageInfo.applicationInfo);

         tempList.add(appInfo);
      }
      this.installedApps = tempList;
      this.ownPackageName = this.getPackageName();
      ArrayList disallowedPackages = AppConfig.getInstance(this).getDisallowedApps();

      // Already disallowed apps are listed first, then the remaining ones (excluding this app).
      int i;
      // Two passes keep the installed order within each group: excluded apps first, then the rest.
      for(i = 0; i < this.installedApps.size(); ++i) {
         if (disallowedPackages.contains(((PackageAppInfo)this.installedApps.get(i)).packageName)) {
            displayableApps.add((PackageAppInfo)this.installedApps.get(i));
         }
      }

      for(i = 0; i < this.installedApps.size(); ++i) {
         // This app is dropped only in this pass, so it still appears if already excluded.
         // Example: installed [a, b, own] with excluded [b] gives [b, a].
         if (!this.ownPackageName.equals(((PackageAppInfo)this.installedApps.get(i)).packageName) && !disallowedPackages.contains(((PackageAppInfo)this.installedApps.get(i)).packageName)) {
            displayableApps.add((PackageAppInfo)this.installedApps.get(i));
         }
      }

      this.appAdapter = new PerAppAdapter(this, displayableApps, disallowedPackages, new AppSearchListener(this));
      recyclerView.setAdapter(this.appAdapter);
   }

   public final void saveSelectedApps() {
      // The selection is written twice, to AppConfig and as the list's string form under
      // "per_apps", so both stay in step.
      AppConfig.getInstance(this).setDisallowedApps(this.appAdapter.selected);
      AppConfig.getInstance(this).configPrefs.edit().putString("per_apps", this.appAdapter.selected.toString()).apply();
   }

   @Override
   public final void attachBaseContext(Context context) {
      // A null context skips the locale wrap because AppConfig needs a context to read
      // isLanguageFa.
      if (context != null) {
         Boolean isFA = AppConfig.getInstance(context).isLanguageFa();
         super.attachBaseContext(AppUtils.wrapWithLocale(context, isFA));
      } else {
         super.attachBaseContext(context);
      }

   }

   @Override
   public final void onBackPressed() {
      // The selection is saved and the result set before super finishes, so leaving by back
      // keeps the changes and returns RESULT_OK.
      this.saveSelectedApps();
      Intent returnIntent = new Intent();
      this.setResult(RESULT_OK, returnIntent);
      super.onBackPressed();
      this.finish();
      // Called after finish so the slide animation applies to this screen's exit.
      this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
   }

}
