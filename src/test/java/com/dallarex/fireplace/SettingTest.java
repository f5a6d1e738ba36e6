/*
 * Robolectric tests of SettingActivity: the temperature unit it stores and the control screen then
 * uses, and the language choice, which is stored and makes open screens come back in that
 * language.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.SelectLanguageActivity;
import com.dallarex.fireplace.activity.SettingActivity;
import com.dallarex.fireplace.util.PreferenceUtils;
import com.dallarex.fireplace.widget.ItemSettingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingTest extends AppTest {

    @Test
    public void fahrenheitIsStoredAndUsedByTheControlScreen() {
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        ItemSettingView unit = setting.findViewById(R.id.mItemUnit);
        assertEquals("℃", unit.getContent());
        unit.performClick();
        ((LinearLayout) dialog().findViewById(R.id.lLayout_content)).getChildAt(1).performClick();
        assertEquals("℉", unit.getContent());
        assertEquals(2, PreferenceUtils.get(app, "Temp_Unit", 1));

        fireplace().temperature = 200;
        MainActivity main = openMain();
        // 200 tenths is 20 °C, which is 68 °F. The number is split over a tens view and a units
        // view, so the two texts are joined.
        assertEquals("68", text(main, R.id.txt_temp_ten) + text(main, R.id.txt_temp_bit));
        assertEquals("℉", text(main, R.id.txt_temp_unit));
    }

    @Test
    public void choosingALanguageStoresItAndTheOpenScreensComeBackInIt() {
        // Kept as a controller so that get() can be read again after the language change recreates
        // the screen.
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals("English", ((ItemSettingView) setting.get().findViewById(R.id.mItemLanguage)).getContent());
        setting.get().findViewById(R.id.mItemLanguage).performClick();
        SelectLanguageActivity select = next(setting.get(), SelectLanguageActivity.class);
        RecyclerView list = select.findViewById(R.id.mRecyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out, and without
        // them findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView chinese = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        // The current language carries a drawable on the right (index 2): English at position 0
        // has one, and Chinese at position 1 does not.
        assertNull(chinese.getCompoundDrawables()[2]);
        assertTrue(((TextView) list.findViewHolderForAdapterPosition(0).itemView).getCompoundDrawables()[2] != null);

        chinese.performClick();
        idle(100);
        assertEquals("zh", PreferenceUtils.get(app, "display_language", "en"));
        SettingActivity recreated = setting.get();
        // The title and the language row are read from the screen as get() now returns it, which
        // must show the Chinese texts.
        assertEquals("设置", text(recreated, R.id.activity_title));
        assertEquals("中文", ((ItemSettingView) recreated.findViewById(R.id.mItemLanguage)).getContent());
    }
}
