/*
 * The launcher screen: one plain list of the store's products, each row its name and selling
 * price. ApiClient blocks, so the products load on a background thread; a failure shows the
 * exception's message in the list instead.
 */
package com.eldevio.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(rows);
        setContentView(list);
        new Thread(() -> {
            List<String> shown = new ArrayList<>();
            try {
                for (Product p : new ApiClient(this).products("per_page=20")) {
                    shown.add(p.name + "\n" + p.displaySellingOnly());
                }
            } catch (Exception e) {
                shown.add(String.valueOf(e.getMessage()));
            }
            runOnUiThread(() -> rows.addAll(shown));
        }).start();
    }
}
