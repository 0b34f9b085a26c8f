/*
 * Shows one live room passed as a JSON string in the "room" extra, loads its "picture2" image off
 * the main thread, and resolves a playback address when asked. Worker threads never touch views:
 * they store results in fields (bm, mURL, mType) and post a message code to mHandler, which
 * updates the image or starts a player on the main thread. Playback begins when answer_select_open
 * returns to onActivityResult. onCreate must parse mLive first, because both getPicture and the
 * playback worker read it.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.UI;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.StreamView;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  直播详情页面
 *
 */
public class live_details_activity extends BaseActivity {


    private AndbookApp app = null;
    String mURL;
    /**
     * Used as the request code when starting answer_select_open and as the result code
     * onActivityResult expects back; both must match for playback to start.
     */
    private final int RESULT_OPEN = 1012;
    /**
     * Message code the playback worker posts once mURL and mType are set; mHandler then opens the
     * matching player.
     */
    final int LIVE_VIDEO_READY = 1011;
    private Uri mUri;
    private JSONObject mLive;
    /**
     * Static, and overwritten with the current instance in every onCreate.
     */
    public static Context context;
    ImageView img;
    private TextView txtTitle;
    TextView txtContent;
    public CustomProgressDialog pd;
    int screenWidth=0;
    /**
     * Selects the player in mHandler: 0 for a live HLS stream, 1 for a recorded video. The
     * playback worker writes it before posting LIVE_VIDEO_READY.
     */
    int mType=0;
    int mRoomid=0;
    /**
     * Written on the image worker thread and read on the main thread when message 2104 arrives.
     */
    Bitmap bm=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_details);
        context = this;
        app = (AndbookApp) getApplicationContext();
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth=display.getWidth();
        String room = getIntent().getStringExtra("room");
        // Without the extra, no views are wired and mLive stays null, so getPicture does nothing.
        if(room==null){
            Toast.makeText(this, "产品的url信息有误，无法打开 ", Toast.LENGTH_SHORT).show();
        }
        else{
            initHead();

            btn_leftTop.setVisibility(View.VISIBLE);
            btn_rightTop.setVisibility(View.INVISIBLE);
            btn_leftTop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    live_details_activity.this.finish();
                }
            });
            img=(ImageView)findViewById(R.id.img);
            txtTitle = (TextView) findViewById(R.id.title);
            txtContent = (TextView) findViewById(R.id.textContent);

            try {
                // mLive is assigned before the keys are read, so a missing "id", "title" or
                // "introduce" only skips the later assignments; the image and playback paths still
                // see the parsed object.
                mLive=new JSONObject(room);
                mRoomid=mLive.getInt("id");
                tv_head.setText(mLive.getString("title")+"直播详情");
                txtTitle.setText(mLive.getString("title"));
                txtContent.setText(mLive.getString("introduce"));


            } catch (JSONException e) {
                Toast.makeText(this, "直播信息有误，无法打开 ", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so mLive is already parsed, if that was possible, before the image
        // worker reads it.
        getPicture();
    }
    void buy(){

        // Reuses a dialog that is already showing rather than opening a second one.
        if (pd == null) {
            pd = CustomProgressDialog.createDialog(this);
            pd.show();
        }
        new Thread(){
            public void run() {
                int producttype=-3;

                try {
                    // Orders the room by its "id" through Config.makeOrder, then pays the returned
                    // trade number. 2101 is posted only on a successful payment, and 2103 when the
                    // id cannot be read.
                    int productid=mLive.getInt("id");

                    String out_trade_no=Config.makeOrder(live_details_activity.this, producttype, productid);
                    boolean result=Config.payOrder(live_details_activity.this,out_trade_no);
                    if(result){
                        mHandler.sendEmptyMessage(2101);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2103);
                }
            }
        };
    }
    void getPicture(){
        new Thread(){
            public void run() {
                if(mLive!=null){
                    String smillURL = null;
                    try {
                        smillURL = mLive.getString("picture2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // getString throws instead of returning null, so this branch covers a missing
                    // "picture2" key. Message 2103 falls to the default case in mHandler.
                    if(smillURL==null){
                        mHandler.sendEmptyMessage(2103);
                    }
                    else{
                        // 设置缩略图URL
                        String largeUrl =  smillURL;
                        try {
                            // Fetches the image synchronously over the network; on an IO failure
                            // the exception is only logged and the image stays unset.
                            URL url = new URL(largeUrl);
                            InputStream is = (InputStream) url.getContent();
                            try {
                            bm = BitmapFactory.decodeStream(is);
                            mHandler.sendEmptyMessage(2104);
                            } finally {
                                // The finally block closes the stream even if decoding throws.
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }.start();
    }
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            // 检测线程是否被中断
            if (Thread.currentThread().isInterrupted()){}
            else{
                switch (msg.what) {
                    case LIVE_VIDEO_READY:
                        // Clears the dialog reference so the next playback request creates a fresh
                        // dialog.
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                            Log.d("pd", "MSG_LOAD");


                        }
                        if(mType==0){
                            Intent it = new Intent(live_details_activity.this, StreamView.class);
                            it.putExtra("url", mURL);
                            it.putExtra("type", 0);
                            live_details_activity.this.startActivity(it);
                        }
                        else if(mType==1){
                            Intent it = new Intent(live_details_activity.this, VideoPlayerActivity.class);
                            String type = "video/*";
                            Uri url = Uri.parse(mURL);
                            it.setDataAndType(url,type);

                            it.putExtra("type", 1);
                            live_details_activity.this.startActivity(it);
                        }

                        break;
                    case 2104:
                        // bm stays null if decoding failed; the ImageView is then left unchanged.
                        if (bm != null) {
                            // Sizes the view from the bitmap and the stored screen width before
                            // the image is set.
                            LinearLayout.LayoutParams layoutParams=UI.getLayoutParams(bm,screenWidth);
                            img.setLayoutParams(layoutParams);
                            img.setImageBitmap(bm);
                        }
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the chooser whose reply drives onActivityResult.
     */
    private void openOpenTypeDialog() {
        Intent it = new Intent(live_details_activity.this,
                answer_select_open.class);
        live_details_activity.this.startActivityForResult(it, RESULT_OPEN);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isconsumed = true;
        // Back always closes the activity and reports the key as consumed; other keys keep the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            live_details_activity.this.finish();
        } else {
            isconsumed = super.onKeyDown(keyCode, event);
        }
        return isconsumed;
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean rtn;
        // Only a chooser reply that also came back with RESULT_OPEN is handled; a null intent does
        // nothing.
        if (RESULT_OPEN == requestCode && resultCode == RESULT_OPEN) {
            if (data != null) {
                // A missing "result" extra counts as true, which closes the activity. Only an
                // explicit false starts the stream lookup.
                rtn = data.getBooleanExtra("result", true);
                if (!rtn) {
                    try {
                        if (pd == null) {
                            pd = CustomProgressDialog.createDialog(this);
                            pd.show();
                        }
                        new Thread(){

                            @Override
                            public void run() {
                                int id=mRoomid;
                                JSONObject rtn;
                                // Default host used when the room JSON has no "liveip"; the empty
                                // catch keeps this default.
                                String liveip="video-center-bj.alivecdn.com";
                                try {
                                    liveip=mLive.getString("liveip");
                                } catch (JSONException e1) {

                                }
                                AndbookApp app = (AndbookApp) getApplicationContext();
                                // A null reply ends the lookup with message 2103.
                                rtn=Config.checkInReal(app, String.valueOf(id), liveip);
                                if(rtn==null){
                                    mHandler.sendEmptyMessage(2103);}
                                else{
                                    int comp=0;
                                    try {
                                        // A missing "complete" key leaves comp at 0, so the room
                                        // is treated as still live.
                                        comp = rtn.getInt("complete");
                                    } catch (Exception e) {

                                    }//得到结束状态
                                    if(comp==0){

                                        String server;
                                        try {
                                            server = rtn.getString("url");
                                            // Hosts containing "livexs" and any unrecognised host
                                            // share one format. For room 7 the path is
                                            // /hls/ch7.m3u8, followed by the user id and the
                                            // trimmed host as the userid and castip query
                                            // parameters. The default host instead uses
                                            // Constant.appid as the path segment and adds no
                                            // query.
                                            if (server.contains("livexs")) {
                                                mURL = "http://"+server.trim()+"/hls/ch"+id+".m3u8";
                                                mURL=mURL+"?userid="+app.getUser_2().getUserid()+"&castip="+server.trim();
                                            }
                                            else if (server.contains("video-center-bj.alivecdn.com")) {
                                                mURL = "http://"+server.trim()+"/"+Constant.appid+"/ch"+id+".m3u8";
                                            }
                                            else{
                                                mURL = "http://"+server.trim()+"/hls/ch"+id+".m3u8";
                                                mURL=mURL+"?userid="+app.getUser_2().getUserid()+"&castip="+server.trim();
                                            }
                                            mType=0;
                                            mHandler.sendEmptyMessage(LIVE_VIDEO_READY);
                                        } catch (JSONException  e) {

                                            mHandler.sendEmptyMessage(2103);
                                            e.printStackTrace();
                                        }

                                    }
                                    else{ rtn=Config.getRecords(app, String.valueOf(id));
                                        // For a finished broadcast the recordings list is fetched
                                        // instead, and its first entry is played.
                                        if(rtn==null)
                                            mHandler.sendEmptyMessage(2103);
                                        else {
                                            try {
                                                JSONArray ps = rtn.getJSONArray("value");
                                                if (ps == null) {
                                                    throw new Exception("");
                                                }
                                                // Only "http:" is prepended, so the stored url must
                                                // begin with "//" to form a full address. An empty
                                                // array makes getJSONObject(0) throw, and that is
                                                // posted as 2103.
                                                mURL= "http:"+ps.getJSONObject(0).getString("url");
                                                mType=1;
                                                mHandler.sendEmptyMessage(LIVE_VIDEO_READY);

                                            } catch (Exception e) {
                                                mHandler.sendEmptyMessage(2103);

                                            }
                                        }
                                    }



                                }
                            }
                        }.start();


                    }catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(21003);

                    }
                }
                else{
                    // A true result closes the activity without resolving any stream.
                    this.finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
