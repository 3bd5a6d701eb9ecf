/*
 * Runs the promotion list activity against the server named by the promotiontrue.server property
 * and prints what a user would see: each list row, the registration text field and every toast. An
 * optional id property becomes the intent's id extra. When the list has rows, it taps the first
 * row and prints the five fields of the detail screen that the tap opens.
 */
package com.example.promotiontrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, with Robolectric as its host:
 * mvn -q test -Dtest=Launch -Dpromotiontrue.server=http://127.0.0.1:8080 [-Did=user id]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Lets the background work finish as on a device: idles the main looper until no progress dialog shows. */
    static void finish() throws InterruptedException {
        // Gives up after 30 seconds, so a request that never finishes ends the wait with whatever
        // the screen then holds.
        long end = System.currentTimeMillis() + 30000;
        boolean showing = true;
        while (showing && System.currentTimeMillis() < end) {
            // The short sleep lets background threads post their results before the main looper
            // runs what they queued.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The flag is rebuilt each pass from every dialog shown so far; if no dialog was ever
            // shown, the loop ends after one pass.
            showing = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                showing |= dialog.isShowing();
            }
        }
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Promotion.class);
        if (System.getProperty("id") != null) {
            intent.putExtra("id", System.getProperty("id"));
        }
        Promotion promotion = Robolectric.buildActivity(Promotion.class, intent).setup().get();
        finish();

        ListView list = promotion.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("row " + i + ": " + list.getItemAtPosition(i));
        }
        System.out.println("editText: " + ((TextView) promotion.findViewById(R.id.editText)).getText());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }

        if (list.getCount() > 0) {
            shadowOf(list).performItemClick(0);
            // The click only records the intent to start; the detail activity is built from that
            // intent here, because Robolectric does not launch it.
            Activity detail = Robolectric.buildActivity(DetailPromotion.class,
                    shadowOf(promotion).getNextStartedActivity()).setup().get();
            for (int id : new int[] {R.id.p_id, R.id.p_name, R.id.p_price, R.id.p_detail, R.id.p_info}) {
                System.out.println("detail: " + ((TextView) detail.findViewById(id)).getText());
            }
        }
    }
}
