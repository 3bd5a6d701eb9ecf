/*
 * Copies five string extras of the starting intent into the text views with matching ids, showing
 * one promotion.
 */
package com.example.promotiontrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class DetailPromotion extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_promotion);

        // getExtras gives null for an intent with no extras, so this screen must be started with
        // them or the first getString fails.
        Bundle bundle = getIntent().getExtras();
        ((TextView) findViewById(R.id.p_id)).setText(bundle.getString("p_id"));
        ((TextView) findViewById(R.id.p_name)).setText(bundle.getString("p_name"));
        ((TextView) findViewById(R.id.p_price)).setText(bundle.getString("p_price"));
        ((TextView) findViewById(R.id.p_detail)).setText(bundle.getString("p_detail"));
        ((TextView) findViewById(R.id.p_info)).setText(bundle.getString("p_info"));
    }
}
