/*
 * Activity that puts a single BillDetailFragment into the fragment container of the shared main
 * layout.
 */
package com.company.pes.meterOnline.data;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.company.pes.meterOnline.R;

/**
 * Shows the current bill.
 */
public class BillGenerationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment already shown, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new BillDetailFragment()).commit();
        }
    }
}
