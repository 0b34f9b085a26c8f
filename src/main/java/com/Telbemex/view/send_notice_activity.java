/*
 * Lets the user compose a notice, optionally with one image picked from the gallery, and post it
 * to the server for the user ids passed in the "ids" intent extra, above a list of cached news
 * rows. onCreate wires the views, then onPostCreate calls getData, whose background thread turns
 * cached News into ViewHolder rows and passes them to mHandler. The adapter binds rows and starts
 * a getPicture thread for each row still lacking a bitmap. sendNotice uploads the picked image
 * through uploadBitmap, builds an HTML body and posts it, and mHandler then appends the sent row.
 * Worker threads hand results to the UI thread only through mHandler messages, which also dismiss
 * the shared progress dialog pd.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.IO;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.News;
import com.Telbemex.data.WebUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.api.LOG;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Head views btn_leftTop, btn_rightTop and tv_head and the method initHead are not declared here,
 * so they come from BaseActivity.
 */
public class send_notice_activity extends BaseActivity {
    private ListView myListView;

    /**
     * One dialog is shared by loading and sending; it is created only when null, and each handler
     * case except MSG_NOTICE_PICTURE_READY dismisses and nulls it, so a second request reuses an
     * open dialog.
     */
    public ProgressDialog pd;
    /**
     * Null until a cache load delivers rows, and the adapter counts null as zero rows.
     * MSG_NOTICE_READY replaces the whole list and MSG_NOTICE_SEND_READY appends one row.
     */
    private ArrayList<ViewHolder> mData = null;
    private MyAdapter mAdapter = null;
    private EditText mEdit;
    private Button mBtnImage;
    private Button mBtnSend;

    // 对应班级用户通知
    private final int MSG_NOTICE_READY = 14001;
    /**
     * Message what values used by mHandler; each one selects a case in handleMessage.
     */
    private final int MSG_NOTICE_PICTURE_READY = 14002;
    private final int MSG_NOTICE_SEND_READY = 14003;
    private final int MSG_NOTICE_SEND_ERROR = 14004;
    private final int MSG_NOTICE_ERROR = 14000;
    /**
     * Raw value of the "ids" extra, posted unchanged as the "id" parameter.
     */
    String mUserids;

    /**
     * Request code given to startActivityForResult in loadImage and matched again in
     * onActivityResult.
     */
    private final int RESULT_LOAD_IMAGE = 14010;
    /**
     * File path of the picked image. When it is non-null, sendNotice uploads it before posting. It
     * is cleared only after a successful send, so a failed send keeps the image for a retry.
     */
    private String mPicturePath = null;

    private final String TAG = "MY";

    /**
     * Serves as both the row model and the row's view cache: the str fields hold the data, the
     * view fields are looked up again on every bind, and picture caches the loaded bitmap.
     */
    public final class ViewHolder extends ItemHolder {
        public ImageView img;
        public TextView title;
        public TextView info;
        public TextView type;
        public TextView intime;
        public Bitmap picture = null;
        public News news = null;
        public boolean state = false;

        public String strTitle = null;
        public String strInfo = null;
        public String strType = null;
        public String strTime = null;
        /**
         * Path handed to IO.returnBitMap. Rows created by sending leave it null, so getPicture
         * loads nothing for them.
         */
        public String strPicture = null;
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        MyAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public ViewHolder getItem(int index) {
            return mData != null ? mData.get(index) : null;
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // The holder comes from mData by position, not from the recycled view's tag. That is
            // why both branches repeat the lookups: this position's holder must point at whichever
            // row view is being reused.
            ViewHolder holder = mData.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.news_item_msg_text_left, null);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.type = (TextView) convertView.findViewById(R.id.txtType);
                holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
                // The tag is stored, but getView never reads it back.
                convertView.setTag(holder);
            } else {
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.type = (TextView) convertView.findViewById(R.id.txtType);
                holder.intime = (TextView) convertView.findViewById(R.id.txtIntime);
            }
            if (holder.title != null)
                holder.title.setText(holder.strTitle);
            if (holder.info != null)
                holder.info.setText(holder.strInfo);
            if (holder.type != null)
                holder.type.setText(holder.strType);
            if (holder.intime != null)
                holder.intime.setText(holder.strTime);
            // Each bind without a bitmap clears the recycled row's picture and starts a
            // background load. If the load fails, picture stays null and the next bind tries again.
            if (holder.picture == null) {
                holder.img.setImageBitmap(null);
                getPicture(position);
            }
            else {
                holder.img.setImageBitmap(holder.picture);
            }

            return convertView;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the "ids" extra only a toast is shown and no layout is set, so none of the
        // listeners below are attached.
        Intent myIntent = getIntent();
        myIntent.getExtras();
        mUserids = myIntent.getStringExtra("ids");
        if (mUserids == null) {
            C.showToast(send_notice_activity.this, "没有传递发送的用户信息");
        } else {
            setContentView(R.layout.send_notice);
            initHead();
            if (btn_leftTop != null)
                btn_leftTop.setVisibility(View.VISIBLE);
            if (btn_rightTop != null)
                btn_rightTop.setVisibility(View.INVISIBLE);
            if (tv_head != null)
                tv_head.setText("消息列表");

            // The top-left button closes the activity.
            btn_leftTop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    finish();
                }
            });

            myListView = (ListView) findViewById(R.id.listview);
            mAdapter = new MyAdapter(this);
            myListView.setAdapter(mAdapter);

            mEdit = (EditText) findViewById(R.id.editNotice);
            mBtnImage = (Button) findViewById(R.id.btnSelect);
            mBtnImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    loadImage();
                }
            });
            mBtnSend = (Button) findViewById(R.id.btnSend);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    sendNotice();
                }
            });
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored while the handling thread is flagged as interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case MSG_NOTICE_READY:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        // Background threads build the list. Only this handler, on the UI thread,
                        // hands it to mData and tells the list to redraw.
                        if (msg.obj != null)
                            mData = (ArrayList<ViewHolder>) msg.obj;
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        break;
                    // The worker thread has already stored the bitmap on its holder, so only a
                    // redraw is needed here.
                    case MSG_NOTICE_PICTURE_READY:
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        break;
                    case MSG_NOTICE_SEND_READY:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        if (mData == null)
                            mData = new ArrayList<ViewHolder>();
                        // The sent row is appended at the end of the list. Clearing mPicturePath
                        // means the next send carries no image unless a new one is picked.
                        mData.add((ViewHolder) msg.obj);
                        mPicturePath = null;
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                        mEdit.setText("");
                        mEdit.clearFocus();
                        C.showToast(send_notice_activity.this, "发送信息成功");
                        break;
                    case MSG_NOTICE_SEND_ERROR:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        C.showToast(send_notice_activity.this, "发送信息错误");
                        break;
                    // Shows the error toast and then reaches default, which only breaks.
                    case MSG_NOTICE_ERROR:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }
                        C.showToast(send_notice_activity.this, "获取班级信息错误");
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The load starts once onCreate has finished, so the progress dialog opens over the laid-out
     * screen.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getData();
    }

    /**
     * Back closes the activity directly and reports the key as handled. Every other key goes to
     * the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bUsed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                bUsed = true;
                break;
            default:
                bUsed = super.onKeyDown(keyCode, event);
                break;
        }
        return bUsed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick is handled. The returned content Uri is resolved through
        // the MediaStore DATA column into a file path, which sendNotice later uploads.
        if (RESULT_LOAD_IMAGE == requestCode && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            mPicturePath = cursor.getString(columnIndex);
            cursor.close();

            // The full-size decoded image is used only for the preview inside the editor.
            Bitmap bitmap = BitmapFactory.decodeFile(mPicturePath);
            showInEditor(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 在输入框中显示图像
    private void showInEditor(Bitmap bm) {
        // Builds a one-character string carrying the image span and puts it in front of the
        // existing text. The preview is 64 pixels wide and its height keeps the aspect ratio. For
        // example, an 800x600 image gives 600*64/800 = 48, so the bounds are (0,1,64,48). An
        // intrinsic width of 0 gives a height of 0 instead of a division by zero.
        String content = mEdit.getText().toString();
        SpannableString ss = new SpannableString(" ");
        Drawable drawable = new BitmapDrawable(bm);
        int w = 64, h = 0;
        h = (drawable.getIntrinsicWidth() == 0) ? 0 : (drawable.getIntrinsicHeight() * w / drawable.getIntrinsicWidth());
        drawable.setBounds(0, 1, w, h);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder word = new SpannableStringBuilder();
        word.append(ss);
        // The placeholder space stays in the editor text, so the text that sendNotice reads starts
        // with it. Each further pick prepends another preview.
        word.append(content);
        mEdit.setText(word);
    }

    private void sendNotice() {
        // The dialog is shown on the UI thread before the worker starts, and the handler closes it
        // on success or on any error message.
        if (pd == null)
            pd = ProgressDialog.show(send_notice_activity.this, "", "发送消息", true);

        new Thread() {
            @Override
            public void run() {
                // Stays empty unless an image upload succeeds.
                String url = "";
                if (null != mPicturePath) {
                    String json = uploadBitmap(mPicturePath);
                    // "0" is what uploadBitmap returns for a null path, and the same value is
                    // treated as failure when it comes back from the upload.
                    if (json.equals("0")) {
                        mHandler.sendEmptyMessage(MSG_NOTICE_SEND_ERROR);
                        return;
                    }
                    try {
                        JSONArray rets = new JSONArray(json);
                        JSONObject rtn = rets.getJSONObject(0);
                        // An rtn of 0 in the upload reply means rejection. The error text is
                        // logged and the send is reported as failed.
                        if (rtn.getInt("rtn") == 0) {
                            String error = rtn.getString("error");
                            LOG.v(TAG, error);
                            mHandler.sendEmptyMessage(MSG_NOTICE_SEND_ERROR);
                            return;
                        }

                        String name = rtn.getString("picture");
                        String suffix = rtn.getString("picturetype");
                        String outputpath = rtn.getString("output_directory");
                        // The image URL is joined from reply fields. For example, output_directory
                        // "images/notice", picture "abc" and picturetype "jpg" give
                        // "images/notice/abc3.jpg".
                        url = outputpath + "/" + name + "3." + suffix;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_NOTICE_SEND_ERROR);
                        return;
                    }
                }

                String cc = mEdit.getText().toString();
                // Empty text is reported as a send error, even when an image upload has already
                // succeeded.
                if (cc.length() == 0) {
                    mHandler.sendEmptyMessage(MSG_NOTICE_SEND_ERROR);
                    return;
                }
                // The title is the first ten characters of the text, or all of it when shorter. A
                // 25-character notice gives 10 characters, and a 4-character one gives all 4.
                int i = 10;
                if (cc.length() < 10)
                    i = cc.length();
                String title = cc.substring(0, i);

                // The body is an optional img tag, then the title in h2, then the full text in a
                // div. The whole markup is encoded in one go by WebUtils.htmlEncode.
                String strImg = "<html>";
                if (mPicturePath != null) {
                    strImg += "<img src='" + url + "'/>";
                }
                strImg += "<h2>" + title + "</h2>";
                strImg += "<div>" + cc + "</div>"; 

                strImg += "</html>";

                strImg = WebUtils.htmlEncode(strImg);

                // The timestamp string is used both as the noticeid parameter and as the sent
                // row's displayed time.
                Date _date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String id = df.format(_date);
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                AndbookApp app = (AndbookApp) getApplicationContext();
                params.add(new BasicNameValuePair("appid", app.getAppid()));
                params.add(new BasicNameValuePair("id", mUserids));
                params.add(new BasicNameValuePair("noticeid", id));
                params.add(new BasicNameValuePair("content", strImg));
                try {
                    // Success means the first object of the reply array has rtn equal to 1. Any
                    // other value, or any exception while posting or parsing, becomes
                    // MSG_NOTICE_SEND_ERROR.
                    JSONArray ret = WebUtils.PostJsonArrayFromUrl(app.getURL("servlet/ajSendNotice"), params);
                    JSONObject rtn = ret.getJSONObject(0);

                    int bRtn = rtn.getInt("rtn");
                    if (bRtn == 1) {
                    	ViewHolder holder = new ViewHolder();
                    	holder.strTitle = title;
                    	holder.strInfo = cc;
                    	holder.strTime = id;
                    	holder.strType = "通知";
                    	// The new row is added to mData by MSG_NOTICE_SEND_READY on the UI thread.
                    	mHandler.obtainMessage(MSG_NOTICE_SEND_READY, holder).sendToTarget();
                    }
                    else
                        mHandler.sendEmptyMessage(MSG_NOTICE_SEND_ERROR);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_NOTICE_SEND_ERROR);
                }
            }
        }.start();
    }

    // 上传图片
    private String uploadBitmap(String Path) {
        // A missing path returns the same "0" that sendNotice treats as upload failure.
        if (null == Path)
            return "0";

        String parm1 = "output_directory=images/notice";
        AndbookApp app = (AndbookApp) getApplicationContext();
        // The server-side output directory is passed as a query parameter on the upload URL.
        String url = app.getURL("servlet/uploadImage?" + parm1);
        return WebUtils.uploadFile(Path, url);
    }

    // 从相册中加载图像
    private void loadImage() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    // 从缓存中获取通知数据
    private void getData() {
        if (pd == null)
            pd = ProgressDialog.show(send_notice_activity.this, "", "加载数据", true);

        new Thread() {
            @Override
            public void run() {
                // The cached news is read on this worker thread. The handler receives either null
                // or a complete list, never a partly built one.
                ArrayList<News> news = News.getCacheNews(send_notice_activity.this);
                if (news == null || news.size() <= 0) {
                    // 没有缓存数据时也关闭进度框
                    mHandler.sendEmptyMessage(MSG_NOTICE_READY);
                    return;
                }
                // Each News item becomes one holder. The time column shows the item's id, and
                // picture is left null so the first bind starts a bitmap load.
                ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
                for (int i = 0; i < news.size(); i++) {
                    News item = news.get(i);
                    ViewHolder holder = new ViewHolder();
                    holder.strTitle = item.getTitle();
                    holder.strInfo = item.getIntroduce();
                    holder.strType = item.getType();
                    holder.strTime = item.getId();
                    holder.strPicture = item.getPicture();
                    holder.news = item;
                    data.add(holder);
                }
                mHandler.obtainMessage(MSG_NOTICE_READY, data).sendToTarget();
            }
        }.start();
    }

    // 获取图片
    private void getPicture(final int position) {
        // Each call starts its own thread. Since getView calls this on every bind of a row without
        // a bitmap, the same row can be loading several times at once.
        new Thread() {
            @Override
            public void run() {
                Bitmap bm = null;
                try {
                    // The holder is looked up by position when the thread runs, so it is whichever
                    // row holds that index in mData at that moment.
                    ViewHolder holder = mData.get(position);
                    String path = holder.strPicture;
                    if (path != null) {
                        bm = IO.returnBitMap(send_notice_activity.this, path);
                    }
                    if (bm != null) {
                        // The bitmap is stored on the holder from this worker thread. The redraw
                        // message then lets getView show it without loading it again.
                        holder.picture = bm;
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_NOTICE_PICTURE_READY;
                        mHandler.sendMessage(msg);
                    }
                    else
                        holder.picture = null;

                } catch (Exception e) {
                    // Any exception is only printed, so the row keeps no picture and its next bind
                    // tries again.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
