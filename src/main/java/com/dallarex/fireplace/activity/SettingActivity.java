/*
 * Settings screen that shows and edits two stored preferences, the temperature unit and the
 * display language. onCreate sets up the views, reads both values from preferences into the two
 * rows, and registers a local receiver. A tap on the unit row opens a lazily built action sheet
 * that writes the unit and updates the row right away. A tap on the language row opens
 * SelectLanguageActivity. A local "recreate" broadcast makes this screen rebuild itself so new
 * strings appear, and onDestroy unregisters that receiver.
 */
package com.dallarex.fireplace.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.util.LocaleUtils;
import com.dallarex.fireplace.util.PreferenceUtils;
import com.dallarex.fireplace.widget.ActionSheet;
import com.dallarex.fireplace.widget.ItemSettingView;

import java.util.ArrayList;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ItemSettingView unitItem, languageItem;
    private ActionSheet tempUnitDialog;


    /**
     * 注册刷新界面的receiver
     */
    final BroadcastReceiver recreateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("recreate", intent.getAction())) {
                // recreate rebuilds the activity, which runs attachBaseContext again and so picks
                // up a newly saved language.
                recreate();
            }
        }
    };

    /**
     * init,注册刷新界面的receiver
     */
    private void registerRecreateReceiver() {
        IntentFilter intentFilter = new IntentFilter("recreate");
        // Must stay paired with the unregister call in onDestroy, or the manager keeps a reference
        // to this activity.
        LocalBroadcastManager.getInstance(activity).registerReceiver(recreateReceiver, intentFilter);
    }

    /**
     * 从手机配置文件中读取“温度单位”、“显示语言”的配置项
     */
    private void refreshSettingValues() {
        // Stored value 1 shows as centigrade. Any other value, including the 2 written by the
        // Fahrenheit choice, shows as Fahrenheit. Default is 1.
        int tUnit = (int) PreferenceUtils.get(activity, "Temp_Unit", 1);
        if (tUnit == 1) {
            unitItem.setContent(getString(R.string.tv_item_centigrade));
        } else {
            unitItem.setContent(getString(R.string.tv_item_fahrenheit));
        }
        String languageCode = (String) PreferenceUtils.get(activity, "display_language", Locale.getDefault().getLanguage());
        // R.array.language is indexed by the position of the matching locale in supportedLocales,
        // so both lists must be kept in the same order.
        String[] titles = getResources().getStringArray(R.array.language);
        ArrayList<Locale> locales = LocaleUtils.supportedLocales;
        for (int i = 0, l = locales.size(); i < l; i++) {
            // Example: a stored "de" that matches the locale at index 2 shows titles[2]. If no
            // locale matches, the row keeps whatever content it already had.
            if (TextUtils.equals(languageCode, locales.get(i).getLanguage())) {
                languageItem.setContent(titles[i]);
                break;
            }
        }
    }

    private void initViews() {
        unitItem = (ItemSettingView) findViewById(R.id.mItemUnit);
        languageItem = (ItemSettingView) findViewById(R.id.mItemLanguage);
        unitItem.setOnClickListener(this);
        languageItem.setOnClickListener(this);
    }

    /**
     * 点击“温度单位”item，跳出选择框
     */
    private void showTempUnitDialog() {
        // Built once on first tap and reused, so the listeners below keep writing the same
        // preference key.
        if (tempUnitDialog == null) {
            tempUnitDialog = new ActionSheet(this)
                    .build()
                    .setTitle(getString(R.string.tv_title_temp_unit))
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .addItem(getString(R.string.tv_item_centigrade),
                            ActionSheet.SheetColor.Orange,
                            new ActionSheet.OnItemClickListener() {
                                @Override
                                public void onItemClick(int which) {
                                    // The preference is saved before the row text changes, so the
                                    // row always matches what was stored.
                                    PreferenceUtils.put(activity, "Temp_Unit", 1);
                                    unitItem.setContent(getString(R.string.tv_item_centigrade));
                                }
                            }
                    )
                    .addItem(getString(R.string.tv_item_fahrenheit),
                            ActionSheet.SheetColor.Orange,
                            new ActionSheet.OnItemClickListener() {
                                @Override
                                public void onItemClick(int which) {
                                    PreferenceUtils.put(activity, "Temp_Unit", 2);
                                    unitItem.setContent(getString(R.string.tv_item_fahrenheit));
                                }
                            }
                    )
                    .addItems();
        }
        tempUnitDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the two rows that initViews registered this
        // listener on.
        if (v == unitItem) {
            showTempUnitDialog();
        } else if (v == languageItem) {
            Intent intent = new Intent(this, SelectLanguageActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitleWithBack(getString(R.string.tv_setting));
        // initViews must run before refreshSettingValues, which writes into the rows it looks up.
        initViews();
        refreshSettingValues();
        registerRecreateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消注册的刷新界面的receiver
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(recreateReceiver);
    }

}
