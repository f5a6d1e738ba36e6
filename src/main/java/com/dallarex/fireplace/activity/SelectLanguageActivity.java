/*
 * Lists the app's supported display languages and marks the one saved under "display_language",
 * which falls back to the system language code. A tap saves the chosen language code, applies it
 * to the application context, recreates this screen and sends a local "recreate" broadcast so
 * other listeners can rebuild.
 */
package com.dallarex.fireplace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.adapter.LanguageAdapter;
import com.dallarex.fireplace.bean.LanguageInfo;
import com.dallarex.fireplace.util.LocaleUtils;
import com.dallarex.fireplace.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLanguageActivity extends BaseActivity implements LanguageAdapter.OnItemClickListener {

    private LanguageAdapter languageAdapter;

    /**
     * Names and locales are paired by index, so R.array.language and LocaleUtils.supportedLocales
     * must be in the same order, with at least as many locales as names. A row is marked when its
     * locale's language code equals the saved code, for example "en".
     */
    private void loadLanguages() {
        List<LanguageInfo> languages = new ArrayList<>();
        String[] languageNames = getResources().getStringArray(R.array.language);
        ArrayList<Locale> locales = LocaleUtils.supportedLocales;
        String currentLanguage = (String) PreferenceUtils.get(activity, "display_language", Locale.getDefault().getLanguage());
        int size = languageNames.length;
        for (int i = 0; i < size; i++) {
            Locale locale = locales.get(i);
            LanguageInfo language = new LanguageInfo(languageNames[i], locale);
            if (TextUtils.equals(locale.getLanguage(), currentLanguage)) {
                language.setEnabled(true);
            }
            languages.add(language);
        }
        languageAdapter.setItems(languages);
    }

    private void initView() {
        setTitleWithBack(getString(R.string.title_select_language));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        languageAdapter = new LanguageAdapter();
        languageAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(languageAdapter);
    }

    /**
     * Exactly the tapped row ends up enabled and every other row is disabled. For example, tapping
     * position 1 in a three-row list saves and applies row 1's language and clears rows 0 and 2.
     */
    @Override
    public void onItemClick(int position, View view) {
        List<LanguageInfo> languages = languageAdapter.getItems();
        int size = languages.size();
        for (int i = 0; i < size; i++) {
            LanguageInfo language = languages.get(i);
            if (position == i) {
                language.setEnabled(true);
                PreferenceUtils.put(activity, "display_language", language.getLocale().getLanguage());
                //设置语言
                LocaleUtils.applyLocale(getApplicationContext(), language.getLocale().getLanguage());
                // Recreating rebuilds this screen under the new locale, and the broadcast tells
                // receivers registered for "recreate" to do the same.
                recreate();
                Intent intent = new Intent("recreate");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            } else {
                language.setEnabled(false);
            }
        }
        languageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);
        initView();
        // initView must run first, because loadLanguages hands its items to the adapter created
        // there.
        loadLanguages();
    }


}
