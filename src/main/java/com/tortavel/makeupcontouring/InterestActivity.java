/*
 * Asks the user to pick at least five interest tags, then registers them with the backend and
 * returns to MainActivity. getFromAPI fetches the tag list asynchronously, and updateTags fills
 * tagsList and the chip cloud on the UI thread in the same order, so chip indices line up with
 * tagsList positions. The chip listener keeps selection in step with the chips and calls
 * updateSelectionText, which rebuilds selectTags and the prompt. On submit, selectTags is posted
 * as form field "f" on a background thread. A reply of exactly "1" stores each tag locally, sets
 * two local flags and opens MainActivity.
 */
package com.tortavel.makeupcontouring;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import eu.fiskur.chipcloud.ChipCloud;
import eu.fiskur.chipcloud.ChipListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class InterestActivity extends AppCompatActivity  {

    private static final int STOPSPLASH = 0;
    protected boolean newData = false;
    private String TAG = "InterestActivity";
    private String category = "";
    private int categoryId = 0;
    public DatabaseHandler dbHelper;
    private Config config;
    private static final long SPLASHTIME = 30;
    protected boolean VideoLanding = false;
    private String device_id;
    private String regid;
    Message splashmsg = new Message();
    private TextView process;
    private String[] localTags;
    private ChipCloud chipCloud;
    /**
     * Chip indices in the order they were selected; each one indexes into tagsList.
     */
    private ArrayList<Integer> selection;
    private TextView msg;
    private UserProfile loggedinuser;
    Context context;
    private Button submitBtn;

    private ArrayList<String> tagsList;
    /**
     * Stays null until the first selection change, and the submit check treats null as nothing
     * chosen.
     */
    private String selectTags = null;
    private ArrayList<HashMap<String, String>> rssItemList;
    private String itemID;

    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);
        loggedinuser = new UserProfile(this);
        selection = new ArrayList<Integer>();
        localTags = new String[]{};
        context = this;
        client = new OkHttpClient();

        chipCloud = (ChipCloud) findViewById(R.id.chip_cloud);
        msg = (TextView) findViewById(R.id.messageText);
        submitBtn = (Button) findViewById(R.id.signup_btn);

        config = new Config(this);
        config.setInterVal("addPeriod",0);

        dbHelper = new DatabaseHandler(getApplicationContext());

        ChipListener listener = new ChipListener() {
            @Override
            public void chipSelected(int index) {
                Log.e(TAG, "Selected Index : " + index);
                selection.add(index);
                updateSelectionText();
            }

            @Override
            public void chipDeselected(int index) {
                Log.e(TAG, "Deselected Index : " + index);
                // Removes only the first matching index; a chip is selected before it can be
                // deselected, so its index appears once.
                for (int i = 0; i < selection.size(); i++) {
                    if (selection.get(i).intValue()==index) {
                        selection.remove(i);
                        break;
                    }
                }
                updateSelectionText();
            }
        };
        chipCloud.setChipListener(listener);

        getFromAPI();
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions are needed: four chips still shows the "Please select" toast,
                // and five or more lets the request go out.
                if(selectTags != null && selection.size()>= 5) {
                    if (!dbHelper.isNetworkAvailable()) {
                        Toast.makeText(InterestActivity.this, "Internet required for proceeding", Toast.LENGTH_LONG).show();
                    } else {
                        // The Runnable below captures this client and request, so both must be
                        // effectively final locals.
                        OkHttpClient client = new OkHttpClient();
                        RequestBody formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("f", selectTags).build();

                        Request request = new Request.Builder()
                                .url("https://backend.example/api/1.1/tag/follow/YOUR_API_KEY/"+loggedinuser.getUsertoken()+"/")
                                .post(formBody)
                                .build();
                        Log.e(TAG, "Req : "+request.url().host());
                        // execute() is synchronous, so it runs on its own thread and the screen
                        // change is posted back to the UI thread.
                        new Thread(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            Response response = client.newCall(request).execute();
                            String Output = response.body().string();
                            Log.e(TAG, "Response is: " + Output);
                            // matches needs the whole body to be "1", so any other reply, even one
                            // with surrounding whitespace, does nothing and shows the user
                            // nothing.
                            if(Output.matches("1")){
                                for(int i=0; i< selection.size();i++){
                                    ContentValues map = new ContentValues();
                                    // Turns each stored chip index back into its tag name, giving
                                    // one "followtag" row per selected tag for this user.
                                    map.put("tag",tagsList.get(selection.get(i)));
                                    map.put("user_id",loggedinuser.getUserid());
                                    dbHelper.insert("followtag",map);
                                }
                                config.setLocal("followingTagUpdate","true");
                                config.setLocal("findInterest","true");
                                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the
                                // task to the front and removes the activities above it. The
                                // "updated" and "feed" extras ride along with it.
                                final Intent i = new Intent(context, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.putExtra("updated","true");
                                i.putExtra("feed","true");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        context.startActivity(i);
                                    }
                                });
                            }

                        } catch (IOException e1) {
                            // A network failure is only logged, so the user stays here and can
                            // press submit again.
                            e1.printStackTrace();
                            Log.e(TAG, "got Json IO Error");
                        }
                        }
                        }).start();
                    }
                }
                else
                {
                    Toast.makeText(InterestActivity.this, "Please select tags of your interest", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void updateSelectionText() {

        // The same threshold of five as the submit check, so the active button style appears
        // exactly when submitting becomes possible.
        if(selection.size() < 5) {
            msg.setText("Please Select "+selection.size()+"/5 Tags of your interest");
            submitBtn.setBackground(getResources().getDrawable(R.drawable.button_positive));
            submitBtn.setTextColor(getResources().getColor(R.color.colorSecondaryText));
        } else {
            msg.setText("You have Selected " + selection.size() + " Tags of your interest");
            submitBtn.setBackground(getResources().getDrawable(R.drawable.button_active));
            submitBtn.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        // Comma-separated list of the selected tag names
        selectTags ="";
        // Example: with tagsList [a, b, c] and selection [2, 0], selectTags becomes "c,a". The
        // comma goes before every name but the first, and the names follow selection order.
        for(int i=0;i< selection.size();i++) {
            if (selectTags.length() > 0) {
                selectTags = selectTags + ",";
            }
            selectTags = selectTags + tagsList.get(selection.get(i));
        }
        Log.e(TAG, " TAG : " + selectTags);
    }
    private void updateTags(String myResponse){
        Log.e(TAG,myResponse);
        try {
            JSONArray Posts = new JSONArray(myResponse);
            // Expects a JSON array whose first object holds "tags". getString yields "null" for a
            // JSON null, so that case adds no chips.
            JSONObject postValue = Posts.getJSONObject(0);
            if(!postValue.getString("tags").matches("null")){
                // tagsList is created only here. Without this branch it stays null, and no chip
                // can be selected to reach it.
                tagsList = new ArrayList<>();
                Posts = postValue.getJSONArray("tags");
                for (int i = 0; i < Posts.length(); i++) {
                    Log.e(TAG, "-> " + Posts.get(i));
                    tagsList.add(Posts.get(i).toString());
                    chipCloud.addChip(Posts.get(i).toString());
                }
            }
        } catch (JSONException e1) {
            // On a parse error no chips are added, so five selections can never be reached.
            e1.printStackTrace();
        }
    }
    private void getFromAPI(){
        String url = "https://backend.example/api/1.1/interest/YOUR_API_KEY/";

        // Without tags the user cannot reach five selections, and back is disabled: a failure
        // says so and closes this screen.
        HttpUtil.get(url, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                InterestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InterestActivity.this, "Internet Connection Issue..", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response that is not successful is dropped silently: no chips, no toast and no
                // finish.
                if (response.isSuccessful()) {
                    // The body is read on the callback thread because string() blocks; only the
                    // view update is posted to the UI thread.
                    final String myResponse = response.body().string();
                    InterestActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTags(myResponse);
                       }
                    });

                }
            }
        });
    }

    /**
     * Not calling super keeps the Back key from finishing. The screen closes only after a
     * successful submit or a failed tag load.
     */
    @Override
    public void onBackPressed() {
        // DO Nothing
    }

}
