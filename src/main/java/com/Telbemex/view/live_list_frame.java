/*
 * Shows a pull-to-refresh list of live rooms the user has paid for, and opens a detail screen when
 * a row is tapped. onActivityCreated wires the header, the list listeners and the adapter, then
 * calls getData. getData fetches the live list and the user's paid items on a worker thread, turns
 * the matching rooms into ViewHolder rows through makeData, and posts a message to mHandler. On
 * the handler's thread, those rows are handed to MyAdapter and the shared progress dialog pd is
 * dismissed. onActivityResult stores a returned answer state or a new filter and reloads, while
 * MyAdapter.getView starts a getPicture thread for each row that has no bitmap yet.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.Answer;
import com.Telbemex.data.AnswerList;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onAttach must run before onActivityCreated, because the listeners, ViewerPreferences and the
 * loaders all use mActivity and app. onCreateView must set mView before initHead and findViewById
 * read it.
 */
public class live_list_frame extends Fragment{
    private MyListView myListView;
    /**
     * Rebuilt by worker threads and handed to the adapter only in the 21001 case. changeTo reads
     * the adapter's rows, which match the rows on screen.
     */
    private ArrayList<ViewHolder> mData = null;
    private MyAdapter mAdapter = null;
    /**
     * A value of -1 keeps rows of every state in getData1 and refreshData1; any other value keeps
     * only rows whose aw_state equals it. It is loaded from ViewerPreferences and replaced by the
     * filter screen's result.
     */
    private int mState = -1;
    /**
     * These numbers serve both as request codes and as the result codes that onActivityResult
     * requires, so the called screens must return the same number.
     */
    private final int RESULT_ANSWER = 1009,RESULT_FILTER = 1008;
    ViewerPreferences vp = null;
    private View mView = null;
    /**
     * Each loader creates a dialog only when pd is null, so overlapping loads reuse one dialog.
     * Every handler case that ends a load dismisses pd and sets it back to null.
     */
    public CustomProgressDialog pd;
    JSONObject mNews = null;
    private Activity mActivity = null;
    private AndbookApp app = null;
    protected  Button btn_leftTop,btn_rightTop;
    protected TextView tv_head;

    /**
     * The header views are optional in the layout; the null checks in onActivityCreated let it
     * work without them.
     */
    protected void initHead(){
        btn_leftTop  = (Button)mView.findViewById(R.id.btn_leftTop);
        btn_rightTop = (Button)mView.findViewById(R.id.btn_rightTop);
        tv_head = (TextView)mView.findViewById(R.id.tv_head);
    }
    public String getHeadTitle(){
        return "我的直播";
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.answer_list, container, false);
        return mView;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        app = (AndbookApp) activity.getApplicationContext();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHead();
        if(btn_leftTop!=null)btn_leftTop.setVisibility(View.INVISIBLE);
        if(tv_head!=null)tv_head.setText(getHeadTitle());
        if(btn_rightTop!=null){
            btn_rightTop.setVisibility(View.VISIBLE);
            btn_rightTop.setText("显示更多");
            // Passes the current mState so the filter screen can start from it; the chosen state
            // comes back through RESULT_FILTER.
            btn_rightTop.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(mActivity!=null){
                        Intent i = new Intent(mActivity,filter_answer_list_activity.class);
                        i.putExtra("state", mState);
                        startActivityForResult(i,RESULT_FILTER);
                    }
                }});
        }
        myListView = (MyListView) mView.findViewById(R.id.my_listview);
        // The AsyncTask only runs refreshData, which starts another thread and returns at once.
        // onRefreshComplete therefore fires before the data arrives, and the dialog created here,
        // which getData reuses because pd is no longer null, is closed later by mHandler.
        myListView
                .setOnRefreshListener(new MyListView.OnRefreshListener() {
                    public void onRefresh() {
                        if(mActivity!=null){
                            if(pd==null){
                                pd = CustomProgressDialog.createDialog(mActivity);
                                pd.show();
                            }
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                refreshData();
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void result) {
                                myListView.onRefreshComplete();
                            }
                        }.execute((Void) null);
                        }
                    }
                });
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if(mActivity!=null){
                    // the list's first row is the pull-to-refresh header
                    changeTo(position - 1);
                }
            }
        });

        // A long press only shows a toast with the header-adjusted index and consumes the event by
        // returning true.
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if(mActivity!=null){
                    Toast.makeText(mActivity, (position - 1) + " clicked ",Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // mState is read before loading, and the adapter is attached before getData. This way a
        // 21001 message always finds a non-null mAdapter.
        vp = new ViewerPreferences(mActivity);
        mState = vp.getAnswerListScope();
        mAdapter = new MyAdapter(mActivity);
        myListView.setAdapter(mAdapter);
        getData();
    }
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                // Without an attached activity there is no context for toasts, so the message is
                // dropped.
                if(mActivity==null)return;
                switch (msg.what) {
                    case 21001: // data loaded
                        if(mAdapter!=null){
                            // getData sends its list in msg.obj, while getData1 and refreshData1
                            // send empty messages, so for them obj is null and the field mData is
                            // used. setData builds a new list for the adapter each time.
                            mAdapter.setData(msg.obj != null ? (ArrayList<ViewHolder>) msg.obj : mData);
                            mAdapter.notifyDataSetChanged();
                        }
                        if(pd!=null){
                            pd.dismiss();
                            pd = null;
                            Log.d("pd", "MSG_LOAD");
                        }
                        break;
                    case 21002: // nothing to show
                        C.showToast(mActivity, "没有新消息");
                        if(pd!=null){
                            pd.dismiss();
                            pd = null;
                            Log.d("pd", "MSG_LOAD");
                        }
                        break;
                    case 21003: // loading failed
                        C.showToast(mActivity, "没有联网");
                        if(pd!=null){
                            pd.dismiss();
                            pd = null;
                            Log.d("pd", "MSG_LOAD");
                        }
                        break;
                    // mHandler is public, so 21008 and 21009 can come from outside this class;
                    // none of the loaders here send them.
                    case 21008:
                        if(mAdapter!=null)mAdapter.notifyDataSetChanged();
                        C.showToast(mActivity, "刷新显示");
                        if(pd!=null){
                            pd.dismiss();
                            pd = null;
                            Log.d("pd", "MSG_LOAD");
                        }
                        break;
                    case 21009:
                        C.showToast(mActivity, "更新答题列表错误");
                        if(pd!=null){
                            pd.dismiss();
                            pd = null;
                            Log.d("pd", "MSG_LOAD");
                        }
                        break;
                    // getPicture's 2103 and 2104 land here and do nothing, so a loaded bitmap
                    // shows up the next time getView binds that row.
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Loads stored answers through AnswerList instead of live rooms, filters them by mState, and
     * labels each row with its exam id and status.
     */
    private void getData1(){
        if(pd==null){
            pd = CustomProgressDialog.createDialog(mActivity);
            pd.show();
        }
        new Thread(){
            public void run(){
                JSONArray answers = AnswerList.getAnswerList(mActivity);
                try {
                    // A null or empty list sends 21002 before mData is replaced, so the adapter
                    // keeps its current rows.
                    if(answers==null||answers.length()<=0){
                        mHandler.sendEmptyMessage(21002);
                        return;
                    }
                    mData = new ArrayList<ViewHolder>();
                    JSONObject item = null;
                    for(int i=0;i<answers.length();i++){
                        item = answers.getJSONObject(i);
                        int state = item.getInt("aw_state");
                        // For example, with mState 2 only answers whose aw_state is 2 become rows;
                        // with -1 every answer does.
                        if(mState==-1||state==mState){
                            ViewHolder holder = new ViewHolder();
                            holder.strTitle = item.getString("pp_title");
                            holder.strTime = item.getString("exam_createtime");
                            try {
                                String pass = item.getString("exam_password");
                                // A non-blank password gives the row a marker; a blank value or a
                                // missing key leaves strPass empty.
                                if (pass.trim().length() == 0)
                                    holder.strPass = "";
                                else
                                    holder.strPass = "密";
                            } catch (Exception e) {
                                holder.strPass = "";
                            }
                            holder.aw_state =state;
                            // The state picks both the label and the icon. 0 and negative states
                            // share the new icon, 1 uses the commit icon, 2 and 3 use the check
                            // icon, and any other value (for example 5) gets the unknown label and
                            // the warning icon.
                            if(state==0){
                                holder.strType = "考试id:"+item.getString("aw_id")+"; 未提交";
                                holder.resPicture = R.drawable.aw_new1;
                            }
                            else if (state < 0) {
                                holder.strType = "考试id:"+item.getString("aw_id")+"; 提交中";
                                holder.resPicture = R.drawable.aw_new1;
                            } else if (state == 1) {
                                holder.strType ="考试id:"+ item.getString("aw_id") + "; 已提交";
                                holder.resPicture = R.drawable.aw_commit1;
                            } else if (state == 2) {
                                holder.strType = "考试id:"+item.getString("aw_id")+ "; 已批阅";
                                holder.resPicture = R.drawable.aw_check1;
                            }else if (state == 3) {
                                holder.strType = "考试id:"+item.getString("aw_id")+ "; 已入库";
                                holder.resPicture = R.drawable.aw_check1;
                            } else {
                                holder.strType = "考试id:"+item.getString("aw_id")+ "; 未知";
                                holder.resPicture = R.drawable.warning4;
                            }
                            // aw_length is optional and defaults to 0, so every row ends with a
                            // duration in seconds, 0 when the key is absent.
                            int aw_length = 0;
                            try{
                                aw_length = item.getInt("aw_length");
                            }catch(JSONException e){}
                            holder.strType = holder.strType + ";用时:"+aw_length +"秒";
                            holder.answer = item;

                            mData.add(holder);
                        }
                    }
                    mHandler.sendEmptyMessage(21001);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(21003);
                }
            }
        }.start();
    }
    private void getData(){
        if(pd==null){
            pd = CustomProgressDialog.createDialog(mActivity);
            pd.show();
        }
        new Thread(){
            public void run(){
                mNews = Config.getLiveList(mActivity,false);
                JSONObject mypaids = Config.getMyPaids(mActivity);
                // A null paid response sends 21002 before mData is touched, so the adapter keeps
                // its rows.
                if(mypaids==null){
                    mHandler.sendEmptyMessage(21002);
                }else {
                    // getData threads lock the fragment instance, so a pull-to-refresh overlapping
                    // the first load builds mData one thread at a time.
                    synchronized (live_list_frame.this) {
                    try {
                        JSONArray rooms = mNews.getJSONArray("rooms");
                        // The raw rooms and paid arrays are also stored on the application object,
                        // where other code can read them.
                        app.mLives = rooms;
                        // mData is replaced before the checks. On 21002 the adapter keeps its old
                        // rows while mData is empty.
                        mData = new ArrayList<ViewHolder>();
                        // getJSONArray throws when "value" or "rooms" is absent, and the
                        // JSONException handler turns that into 21003.
                        JSONArray paids = mypaids.getJSONArray("value");
                        app.mPaids = paids;
                        if (paids == null || paids.length() == 0) {
                            mHandler.sendEmptyMessage(21002);
                            return;
                        } else if (rooms == null || rooms.length() <= 0) {
                            mHandler.sendEmptyMessage(21002);
                            return;
                        } else {
                            makeData(rooms, paids);
                            // The list goes along in msg.obj, so the handler reads exactly the
                            // list built here rather than whatever the field holds by then.
                            mHandler.obtainMessage(21001, mData).sendToTarget();
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                        mHandler.sendEmptyMessage(21003);
                    }
                    }
                }
            }
        }.start();
    }
    // keeps the paid, free, non-member rooms that are not of type 3
    public void makeData(JSONArray allrooms,JSONArray paids)throws JSONException{
        // makeData compares every room against every paid item by productid equal to room id, and
        // it appends to mData, so the caller must create mData first. For example, room 12 with a
        // paid productid 12, type 1, price 0 and memberonly 0 becomes a row; the same room with
        // price 5 is skipped.
        for(int i=0;i<allrooms.length();i++){
            JSONObject n = allrooms.getJSONObject(i);
            boolean isfound = false;
            for(int j=0;j<paids.length();j++){
                JSONObject paid = paids.getJSONObject(j);
                if(paid.getInt("productid")==n.getInt("id")){
                    isfound = true;
                    break;}
            }
                if(isfound){
                    int type = n.getInt("type");
                    int price = n.getInt("price");
                    int memberonly = n.getInt("memberonly");
                    if (type == 3)
                        continue;
                    if(price > 0)
                        continue;
                    if(memberonly!=0)
                        continue;
                    // "state" must be present: getInt throws when it is missing, which aborts
                    // makeData and the load with 21003.
                    int state = n.getInt("state");
                    {

                        ViewHolder holder = new ViewHolder();
                        holder.liveip = "";
                        // When the room has no liveip, a fixed default host is used.
                        try { holder.liveip = n.getString("liveip");
                        } catch (JSONException e) {
                            holder.liveip = "video-center-bj.alivecdn.com";
                        }
                        holder.roomid = n.getInt("id");
                        holder.strTitle = n.getString("title");
                        int schedule_type = n.getInt("schedule_type");
                        // Schedule type 0 shows the date and start time. Any other type treats
                        // schedule_date as a weekday number, so 3 goes through weekday(3), and a
                        // missing or non-integer value becomes -1, which gives the any-time label.
                        if(schedule_type==0)
                            holder.strTime = n.getString("schedule_date")+"日"+n.getString("schedule_starttime")+"点";
                        else {
                            int d = -1;
                            try{ d = n.getInt("schedule_date");
                            }catch(Exception e){}
                            holder.strTime = weekday(d)+","+n.getString("schedule_starttime")+"点";
                        }
                        // A missing picture leaves picturename null, so getPicture later loads the
                        // noimg resource.
                        try { holder.picturename = n.getString("picture"); } catch (JSONException e) {
                            holder.picturename = null;
                        }
                        holder.strType = n.getString("tip") + ";房间号:" + n.getString("id");
                        // The room JSON becomes the row's payload, and changeTo later reads its
                        // ids from it.
                        holder.answer = n;
                        mData.add(holder);
                    }
                }
        }
    }
    /**
     * Maps 0 to 6 to the labels Sunday through Saturday; -1 and any value outside that range get
     * the same any-time label.
     */
    String weekday(int d){
        String s = "";
        switch(d){
            case -1:s = "随时";break;
            case 0:s = "周日";break;
            case 1:s = "周一";break;
            case 2:s = "周二";break;
            case 3:s = "周三";break;
            case 4:s = "周四";break;
            case 5:s = "周五";break;
            case 6:s = "周六";break;
            default:s = "随时";
        }
        return s;
    }
    /**
     * Pull-to-refresh goes through here, so refreshing runs the same live-list load as the first
     * display.
     */
    private void refreshData(){
        getData();
    }
    /**
     * getPicture runs on its own thread for each call and stores the bitmap on the holder. Each
     * getView bind of a row that still has no bitmap starts another call.
     */
    private void getPicture(final ViewHolder holder){
        new Thread(){
            public void run(){
                try {
                    String p = holder.picturename;
                    Bitmap bm = null;
                    // A null or blank name loads the noimg resource; otherwise the bitmap is
                    // loaded from the path. If the result is null, picture stays null and the next
                    // bind asks again.
                    if (p == null || p.trim().equals(""))
                        bm = app.getBitmapFromResid(R.drawable.noimg);
                    else
                        bm = app.getBitmapFromPath(p);

                    if (bm != null){
                        holder.picture = bm;
                        Message msg = mHandler.obtainMessage();
                        msg.what = 2104;
                        mHandler.sendMessage(msg);
                    }
                    else
                        holder.picture = null;
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(2103);
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Works the same way as getData1, but loads through AnswerList.refreshAnswerList, starts each
     * label with pp_subtype instead of the exam id, and uses a different password marker.
     */
    private void refreshData1(){
        if(pd==null){
            pd = CustomProgressDialog.createDialog(mActivity);
            pd.show();
        }
        new Thread(){
            public void run(){
                JSONArray answers = AnswerList.refreshAnswerList(mActivity);
                try {
                    if(answers==null||answers.length()<=0){
                        mHandler.sendEmptyMessage(21002);
                        return;
                    }
                    mData = new ArrayList<ViewHolder>();
                    JSONObject item = null;
                    for(int i=0;i<answers.length();i++){
                        item = answers.getJSONObject(i);
                        int state = item.getInt("aw_state");
                        if(mState==-1||state==mState){
                            ViewHolder holder = new ViewHolder();
                            holder.strTitle = item.getString("pp_title");
                            holder.strTime = item.getString("exam_createtime");
                            try {
                                String pass = item.getString("exam_password");
                                if (pass.trim().length() == 0)
                                    holder.strPass = "";
                                else
                                    holder.strPass = "凭密";
                            } catch (Exception e) {
                                holder.strPass = "";
                            }
                            holder.aw_state =state;
                            if(state==0){
                                holder.strType = item.getString("pp_subtype")+";未提交";
                                holder.resPicture = R.drawable.aw_new1;
                            }
                            else if (state < 0) {
                                holder.strType = item.getString("pp_subtype")+";提交中";
                                holder.resPicture = R.drawable.aw_new1;
                            } else if (state == 1) {
                                holder.strType = item.getString("pp_subtype") + ";已提交";
                                holder.resPicture = R.drawable.aw_commit1;
                            } else if (state == 2) {
                                holder.strType = item.getString("pp_subtype")+ ";已批阅";
                                holder.resPicture = R.drawable.aw_check1;
                            }else if (state == 3) {
                                holder.strType = item.getString("pp_subtype")+ ";已入库";
                                holder.resPicture = R.drawable.aw_check1;
                            } else {
                                holder.strType = item.getString("pp_subtype")+ ";未知";
                                holder.resPicture = R.drawable.warning4;
                            }
                            int aw_length = 0;
                            try{
                                aw_length = item.getInt("aw_length");
                            }catch(JSONException e){}
                            holder.strType = holder.strType + ";用时:"+aw_length +"秒";
                            holder.answer = item;

                            mData.add(holder);
                        }
                    }
                    mHandler.sendEmptyMessage(21001);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(21003);
                }
            }
        }.start();
    }
    /**
     * position is already an index into the adapter's rows, with the header offset removed. The row JSON must
     * have integer aw_id, pp_type and productid. If any is missing, the user sees an error toast
     * and no screen opens.
     */
    public void changeTo(int position) {
        if(mAdapter!=null){
        // Positions outside the adapter's range, such as -1 from a tap on the header, show a bound
        // toast instead of opening a screen.
        if(position>=0&&position<mAdapter.getCount()){
            ViewHolder holder = mAdapter.getItem(position);
            JSONObject answer = holder.answer;
            if(answer==null){
                C.showToast(mActivity, "点击数据错误");
                return;
            }
            int id = 0,pp_type = 0,productid = 0;
            try {
                id = answer.getInt("aw_id");
                pp_type = answer.getInt("pp_type");
                productid = answer.getInt("productid");
            } catch (JSONException e) {
                C.showToast(mActivity, "点击数据错误");
                return;
            }

            // The ids are sent as extras, and the page's result returns to onActivityResult with
            // RESULT_ANSWER.
            Intent intent = new Intent(mActivity,answer_page_activity.class);
            intent.putExtra("aw_id", id);
            intent.putExtra("productid", productid);
            intent.putExtra("pp_type", pp_type);
            try {
                // When pp_title is missing, a fixed default subtype label is sent instead.
                intent.putExtra("subtype",answer.getString("pp_title"));
            } catch (JSONException e) {
                intent.putExtra("subtype", "考试");
                e.printStackTrace();
            }
            startActivityForResult(intent, RESULT_ANSWER);
        }else{
            Toast.makeText(mActivity, "position out of bound " + position,Toast.LENGTH_LONG).show();
        }}
    }
    /**
     * An answer result counts only with resultCode 1009 and an aw_id of 0 or more. Its start time,
     * length and state are written back through AnswerList, and then the list reloads. A filter
     * result replaces mState (default -1), refreshes the title and reloads.
     */
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        if(RESULT_ANSWER == requestCode){
            if(resultCode==RESULT_ANSWER&&data!=null){
                int aw_id = data.getIntExtra("aw_id", -1);
                if(aw_id<0)return;
                String starttime = data.getStringExtra("aw_starttime");
                int aw_length = data.getIntExtra("aw_length", 0);
                int aw_state = data.getIntExtra("aw_state", 0);
                Answer answer = new Answer();
                answer.setAw_starttime(starttime);
                answer.setAw_length(aw_length);
                answer.setAw_state(aw_state);
                AnswerList.setAnswerDoingStateById(mActivity, aw_id, answer);
                getData();
            }
        }
        if(RESULT_FILTER == requestCode){
            if(resultCode==RESULT_FILTER&&data!=null){
                mState = data.getIntExtra("state", -1);
                if(tv_head!=null)tv_head.setText(getHeadTitle());
                getData();
            }
        }
        // super runs after both branches, whether or not the request code matched.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * MyAdapter keeps its own row list, separate from mData, so the worker threads never change
     * the rows the list is showing.
     */
    class MyAdapter extends BaseAdapter {
        private ArrayList<ViewHolder> mInData;
        private LayoutInflater mInflater = null;

        MyAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        /**
         * Every call replaces the list, so null or empty data leaves the adapter with zero rows
         * rather than its previous ones.
         */
        public void setData(ArrayList<ViewHolder> data) {
            mInData = new ArrayList<ViewHolder>();

            if (data == null || data.size() == 0)
                return;

            Constant.arraycopy(data, 0, mInData, 0, data.size());
        }

        @Override
        public int getCount() {
            // Before the first setData the list is null and the adapter reports zero rows.
            return mInData != null ? mInData.size() : 0;
        }

        @Override
        public ViewHolder getItem(int arg0) {
            return mInData != null ? mInData.get(arg0) : null;
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0; the click handlers work by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The holder comes from the data, not from the view's tag. Its view fields are looked
            // up again on every bind, because a recycled view may belong to another row.
            ViewHolder holder = mInData.get(position);

            if (view == null) {
                view = mInflater.inflate(R.layout.live_list_item, null);
                holder.img = (ImageView) view.findViewById(R.id.img);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.type  = (TextView)view.findViewById(R.id.txtType);
                holder.intime = (TextView)view.findViewById(R.id.txtIntime);

                view.setTag(holder);
            } else {
                holder.img = (ImageView) view.findViewById(R.id.img);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.type  = (TextView)view.findViewById(R.id.txtType);
                holder.intime = (TextView)view.findViewById(R.id.txtIntime);
            }
            holder.title.setText(holder.strTitle);
            holder.intime.setText(holder.strTime);
            holder.type.setText(holder.strType);
            // A row without a bitmap is cleared and a load is requested; once the bitmap is
            // stored, later binds show it directly.
            if(holder.picture==null){
                holder.img.setImageDrawable(null);
                getPicture(holder);
            }else{
                holder.img.setImageBitmap(holder.picture);
            }
            return view;
        }
    }
    /**
     * ViewHolder serves as both the row's data and the cache of its views. getView displays
     * strTitle, strTime, strType and picture; strPass, resPicture and aw_state are filled only by
     * the answer loaders, and aw_state starts at -2.
     */
    public final class ViewHolder extends ItemHolder{
        public ImageView img,pass;
        public TextView title,type,intime;
        public int roomid = 0;
        public Bitmap picture = null;
        public String picturename = null;
        public boolean state = false;
        public String strTitle = null;
        public String strType = null;
        public String strPass = null;
        public String strTime = null;
        public int resPicture = 0;
        public int aw_state = -2;
        public JSONObject answer = null;
        public String liveip = null;
    }
}
