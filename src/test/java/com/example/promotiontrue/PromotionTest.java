/*
 * Tests the promotion screen under Robolectric against a MockWebServer whose dispatcher answers
 * the getPromotion.jsp path with the promotions response and every other path with the registPush
 * response. A test may swap those fields before launching. Each launch waits in Launch.finish
 * until no progress dialog shows, so the assertions see the finished screen. The tests cover the
 * list and its detail screen, list failures, the registration id being shown and posted, and a
 * failed registration.
 */
package com.example.promotiontrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * The toast the app must show when the promotion list can't be used, both on an error status
     * and on a body that lacks a field.
     */
    static final String SERVER_TOAST = "ไม่สามารถเชื่อมต่อกับ server";

    MockWebServer server = new MockWebServer();
    MockResponse promotions = new MockResponse().setBody(
            "[{\"p_id\":\"1\",\"p_name\":\"A\",\"p_price\":\"10\",\"p_detail\":\"a\",\"p_info\":\"i\"},"
            + "{\"p_id\":\"2\",\"p_name\":\"B\",\"p_price\":\"20\",\"p_detail\":\"b\",\"p_info\":\"j\"}]");
    MockResponse registPush = new MockResponse();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The fields are read at each request, so reassigning promotions or registPush
                // before a launch changes what the server answers.
                return request.getPath().endsWith("getPromotion.jsp") ? promotions : registPush;
            }
        });
        server.start();
        // Points the app at this mock server through the same property that Launch takes on the
        // command line.
        System.setProperty("promotiontrue.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    Promotion launch(ActivityController<Promotion> controller) throws Exception {
        controller.setup();
        Launch.finish();
        return controller.get();
    }

    @Test
    public void listShowsPromotionsAndTapShowsDetail() throws Exception {
        Promotion promotion = launch(Robolectric.buildActivity(Promotion.class));
        ListView list = promotion.findViewById(R.id.listView);

        assertEquals(2, list.getCount());
        // Each row puts the name in brackets and the price on the next line: name A and price 10
        // give "[ A ]\n10".
        assertEquals("[ A ]\n10", list.getItemAtPosition(0));
        assertEquals("[ B ]\n20", list.getItemAtPosition(1));

        // Position 1 is the second promotion, so the detail screen must show p_id 2, name B, price
        // 20, detail b and info j.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(promotion).getNextStartedActivity();
        assertEquals(DetailPromotion.class.getName(), intent.getComponent().getClassName());
        DetailPromotion detail = Robolectric.buildActivity(DetailPromotion.class, intent).setup().get();
        int[] ids = {R.id.p_id, R.id.p_name, R.id.p_price, R.id.p_detail, R.id.p_info};
        String[] values = {"2", "B", "20", "b", "j"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], ((TextView) detail.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void listFailuresToastServer() throws Exception {
        promotions = new MockResponse().setResponseCode(500);
        ListView list = launch(Robolectric.buildActivity(Promotion.class)).findViewById(R.id.listView);
        assertTrue(ShadowToast.showedToast(SERVER_TOAST));
        assertEquals(0, list.getCount());

        // Clearing the earlier toasts makes the second check see only what the second launch
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
        // This body lacks p_info, so one missing field must also give the toast and leave the list
        // empty instead of showing a partial row.
        promotions = new MockResponse().setBody("[{\"p_id\":\"1\",\"p_name\":\"A\",\"p_price\":\"10\",\"p_detail\":\"a\"}]");
        list = launch(Robolectric.buildActivity(Promotion.class)).findViewById(R.id.listView);
        assertTrue(ShadowToast.showedToast(SERVER_TOAST));
        assertEquals(0, list.getCount());
    }

    @Test
    public void registrationIdIsShownAndPostedWithUserId() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Promotion.class).putExtra("id", "u7");
        Promotion promotion = launch(Robolectric.buildActivity(Promotion.class, intent));
        String regId = ((EditText) promotion.findViewById(R.id.editText)).getText().toString();

        assertTrue(regId.length() > 0);
        assertTrue(ShadowToast.showedToast("app_id=" + regId));
        // The list fetch comes first and the registration post second, as the order of the
        // takeRequest calls below checks.
        assertEquals(2, server.getRequestCount());
        assertEquals("/PromotionTrue/JsonService/getPromotion.jsp", server.takeRequest().getPath());
        RecordedRequest post = server.takeRequest();
        assertEquals("/PromotionTrue/JsonService/registPush.jsp", post.getPath());
        assertEquals("app_id=" + regId + "&user_id=u7", post.getBody().readUtf8());
        assertTrue(ShadowToast.showedToast("POST result = success\n app id=" + regId + "\nuser id =u7"));

        // The second launch has no id extra, so the user id in the toast is empty, and the same
        // registration id is expected again.
        registPush = new MockResponse().setResponseCode(500);
        launch(Robolectric.buildActivity(Promotion.class));
        assertTrue(ShadowToast.showedToast("POST result = error\n app id=" + regId + "\nuser id ="));
        // The second launch adds its own list fetch and post, which brings the total to four.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void failedRegistrationToastsAndPostsNothing() throws Exception {
        ActivityController<Promotion> controller = Robolectric.buildActivity(Promotion.class);
        // Set before setup, an empty project number is the sender id that the registration stub
        // rejects, so registration fails before any post is made.
        controller.get().PROJECT_NUMBER = "";
        Promotion promotion = launch(controller);

        assertTrue(ShadowToast.showedToast("ไม่สามารถ เชื่อมต่อกับ GCM กรุณาตรวจสอบการเชื่อมต่อ Internet..."));
        assertEquals("", ((EditText) promotion.findViewById(R.id.editText)).getText().toString());
        // Only the list fetch reaches the server, because without a registration id nothing is
        // posted.
        assertEquals(1, server.getRequestCount());
    }
}
