/*
 * Fetches a list of promotions as JSON from a server, shows them in a list, and registers the
 * device for push messages, then sends the registration id and a user id back to the server.
 * onCreate starts GetData, which downloads and parses the promotion array, fills the list and
 * opens DetailPromotion when a row is tapped. It then reads an optional "id" extra and runs the
 * GCM registration task. If registration yields an id, that task stores it in app_id and starts
 * PostData, which posts app_id and user_id as a form. Each task shows a progress dialog before its
 * background work and dismisses it when the result arrives on the UI thread.
 */
package com.example.promotiontrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Promotion extends AppCompatActivity {

    ListView ListViewPromotion;
    /**
     * Holds the parsed promotion rows. It is replaced as a whole only after a full parse succeeds,
     * and its indexes match the list view positions.
     */
    ArrayList<HashMap<String, String>> arrPromotion = new ArrayList<>();
    GoogleCloudMessaging gcm;
    /**
     * regid is set by the background GCM task. app_id and user_id start as empty strings, so the
     * form builder always gets non-null values even when no extra or registration id was supplied.
     */
    String regid,app_id = "",user_id = "";

    /**
     * The base URL comes from the system property promotiontrue.server, with a fallback default.
     * Both service URLs are built from it when the activity is created, so the property must be
     * set before that.
     */
    String server = System.getProperty("promotiontrue.server", "http://192.168.56.1:8080");
    String urlPost = server + "/PromotionTrue/JsonService/registPush.jsp";

    /**
     * Passed to gcm.register as the sender id.
     */
    String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";  // GCM sender id

    protected void initApp(){
        // The list view must be found before GetData starts, because GetData's onPostExecute sets
        // its adapter and click listener.
        ListViewPromotion = findViewById(R.id.listView);
        new GetData().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        initApp();

        // getExtras() returns null when the intent carries no extras. The resulting
        // NullPointerException is caught below. Registration starts once, after this block.
        Bundle bundle = getIntent().getExtras();
        try {
            if (bundle.getString("id") != null) {
                user_id = bundle.getString("id");
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // Registration starts only after user_id has been read. PostData is launched from the GCM
        // task's onPostExecute, so it always posts the user_id set above.
        getRegId();
     }

    /**
     * Returns regid as it stands when the task is launched. The task assigns regid later on a
     * background thread, so the first call returns null, the field's default.
     */
    public String getRegId() {

        class AsyncTask_GCM extends AsyncTask<Void, Void, String> {
            Context context = Promotion.this;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("กำลังลงทะเบียนเพื่อรับการแจ้งเตือน");
                progressDialog.show();
            }


            @Override
            protected String doInBackground(Void... params) {

                String msg = "";
                try {
                    // The GoogleCloudMessaging instance is created on first use and kept in the
                    // field for later registrations.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regid = gcm.register(PROJECT_NUMBER);
                    msg = "Device registered, registration ID=" + regid;
                    Log.i("GCM", msg);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }


            @Override
            protected void onPostExecute(String msg) {

                progressDialog.dismiss();
                // A non-null regid is copied into app_id before PostData starts, because PostData
                // reads app_id when it builds the form.
                if (regid != null) {

                    app_id = regid;

                    // send the registration id to registPush.jsp
                    new PostData().execute();

                    Toast.makeText(Promotion.this, "app_id=" + regid, Toast.LENGTH_SHORT).show();
                    EditText ed = findViewById(R.id.editText);
                    ed.setText(regid);
                } else {
                    Toast.makeText(Promotion.this, "ไม่สามารถ เชื่อมต่อกับ GCM กรุณาตรวจสอบการเชื่อมต่อ Internet...", Toast.LENGTH_SHORT).show();
                }

            }

        }


        new AsyncTask_GCM().execute(null, null, null);
        return regid;
    }


    private class PostData extends AsyncTask<Void,Integer,String> {
        Context context = Promotion.this;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("กำลังบันทึกข้อมูลไปยัง server ...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String strR="";

            OkHttpClient client = new OkHttpClient();

            try {
                RequestBody formBody = new FormEncodingBuilder().add("app_id", app_id).add("user_id",user_id).build();
                Request request = new Request.Builder().url(urlPost).post(formBody).build();
                Response response = client.newCall(request).execute();
                // The body is closed before the status check. isSuccessful reads only the status
                // code, so a non-2xx reply still throws below and is turned into "error".
                response.body().close();

                if (!response.isSuccessful()){
                    throw new IOException("Unexpected code " + response);
                }else{
                    strR = "success";
                }

            } catch (Exception e) {
                strR = "error";
                e.printStackTrace();
            }
            return strR;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Toast.makeText(Promotion.this, "POST result = "+result+"\n app id="+app_id+"\nuser id ="+user_id , Toast.LENGTH_SHORT).show();
        }

    }


    private class GetData extends AsyncTask<Void, Integer, String> {
        Context context = Promotion.this;
        ProgressDialog progressDialog;
        String url = server + "/PromotionTrue/JsonService/getPromotion.jsp";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Pleas Wait...");
            progressDialog.show();

        }

        @Override
        protected String doInBackground(Void... params) {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            Request request = builder.url(url).build();

            String strR = "";
            try {
                Response response = okHttpClient.newCall(request).execute();
                // A failed status or an IOException produces plain text that is not JSON. The
                // parse in onPostExecute then throws and the server-error toast is shown.
                if (response.isSuccessful()){
                    strR = response.body().string();
                }
                else{
                    strR = "Not Success - code : " + response.code();
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                strR = "Error - "+e.getMessage();
            }

            return strR;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            ArrayList<HashMap<String,String>> arrData = new ArrayList<>();
            ArrayList<String> arrProName = new ArrayList<>();
            try {
                // trim removes whitespace around the server's JSON. getString throws if any object
                // lacks one of the five keys, which abandons the whole list.
                JSONArray jsonArray = new JSONArray(result.trim());
                for (int i=0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String p_id = jsonObject.getString("p_id");
                    String p_name = jsonObject.getString("p_name");
                    String p_price = jsonObject.getString("p_price");
                    String p_detail = jsonObject.getString("p_detail");
                    String p_info = jsonObject.getString("p_info");

                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("p_id",p_id);
                    hashMap.put("p_name",p_name);
                    hashMap.put("p_price",p_price);
                    hashMap.put("p_detail",p_detail);
                    hashMap.put("p_info",p_info);

                    arrData.add(hashMap);

                    // The row label is the name in brackets with the price on the next line. For
                    // example, p_name "A" and p_price "99" give "[ A ]\n99".
                    String ProName = "[ "+p_name+" ]\n"+p_price;
                    arrProName.add(ProName);

                }

                // This runs only after every element has parsed, so a partial list never replaces
                // the previous one.
                arrPromotion = arrData;

            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(Promotion.this, "ไม่สามารถเชื่อมต่อกับ server", Toast.LENGTH_SHORT).show();

            }

            // This reference check is true only when the assignment above ran. After any parse
            // error the adapter and listener are left unchanged.
            if (arrPromotion == arrData){

                ArrayAdapter arrayAdapter = new ArrayAdapter<String>(Promotion.this, android.R.layout.simple_list_item_1,arrProName);
                ListViewPromotion.setAdapter(arrayAdapter);
                ListViewPromotion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // position indexes arrPromotion directly, because each row map and its
                            // label were appended in the same loop iteration.
                            String p_id = arrPromotion.get(position).get("p_id");
                            String p_name = arrPromotion.get(position).get("p_name");
                            String p_price = arrPromotion.get(position).get("p_price");
                            String p_detail = arrPromotion.get(position).get("p_detail");
                            String p_info = arrPromotion.get(position).get("p_info");

                            // The five row fields are passed to DetailPromotion as string extras
                            // under the same keys used in the JSON.
                            Intent intent = new Intent(Promotion.this,DetailPromotion.class);
                            intent.putExtra("p_id",p_id);
                            intent.putExtra("p_name",p_name);
                            intent.putExtra("p_price",p_price);
                            intent.putExtra("p_detail",p_detail);
                            intent.putExtra("p_info",p_info);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }

    }



}
