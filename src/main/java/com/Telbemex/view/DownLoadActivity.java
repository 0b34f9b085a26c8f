/*
 * Shows the user's offline list of downloaded and still-pending products, and lets the user pause
 * or resume a download by tapping it, open a finished item, delete an item by long press, and add
 * items through a chain of three picker activities. getData reads both product lists on a worker
 * thread and merges them into mData on the UI thread, where MyAdapter reads mData directly for
 * each row. Progress and error broadcasts from the download service reach DownloadReceiver, which
 * updates the matching ViewHolder and asks mHandler to refresh the list. mHandler runs on the main
 * thread and also owns dismissing the shared progress dialog pd and removing deleted rows. The
 * receiver and the entry in the app's activity list are added in onPostCreate and must be removed
 * again in onDestroy.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.DBAdapter;
import com.Telbemex.data.Diskspace;
import com.Telbemex.data.DownloadService;
import com.Telbemex.data.IO;
import com.Telbemex.data.PRODUCTException;
import com.Telbemex.data.Product;
import com.Telbemex.data.Utils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class DownLoadActivity extends Activity{
	/**
	 * Set to the application context in onPostCreate and used for the database, toasts and
	 * CacheProduct lookups, so it is null before then.
	 */
	Context ctx=null;
	DBAdapter dba=null;
	/**
	 * Rows shown by the list, in list order; the adapter has no copy of its own and treats null as
	 * zero rows, so every change here must be followed by notifyDataSetChanged on the UI thread.
	 */
	private ArrayList<ViewHolder> mData;
	ListView lv=null;
	MyAdapter adapter=null;
	DownloadReceiver receiver=null;
	Button btn_leftTop=null;
	Button btn_rightTop=null;
	TextView tv_head=null;
	TextView tv_info=null;
	boolean showAll=true;
	/**
	 * Text from the last failure broadcast that passed the three-second throttle; message -1 shows
	 * it only when it is not empty.
	 */
	String errorInfo="";

	/**
	 * Request codes for the add chain, supertype then subtype then product; each is also sent as
	 * the rtnCode extra so the picker can hand it back.
	 */
	final private int SUPERTYPE_FILTER=2009;
	final private int SUBTYPE_FILTER=2010;
	final private int PRODUCT_FILTER=2011;
	/**
	 * Picks which lists getData reads and the header text from getHeadTitle; -1 lists both
	 * downloaded and pending products, and it is passed on to the supertype picker.
	 */
	private int mState=-1;
	
	/**
	 * At most one dialog is kept here: getData and removeData create one only when this is null,
	 * and the handler sets it back to null after dismissing it.
	 */
	public CustomProgressDialog pd=null;
	
	
	ProgressBar pbDiskspace=null;
	Button btnDiskspace=null;
	Diskspace mDiskspace=null;
	
	/**
	 * Id of the product whose progress came in last, or 0 before any; a change of id tells the
	 * receiver the previous download has moved on.
	 */
	long currentid=0;
	/**
	 * Times in milliseconds of the last progress refresh and the last error shown, used to
	 * throttle both; 0 means not yet.
	 */
	long lasttime=0;
	long lasterrortime=0;
	
	public void startservice()
	{
		try
		{
			Intent intent=new Intent(this,com.Telbemex.data.DownloadService.class);
			startService(intent);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void stopservice()
	{
    	Intent intent=new Intent(this,com.Telbemex.data.DownloadService.class);
    	stopService(intent);
	}
	
	/**
	 * Marks the first row with this id as finished, but only if some progress was already received
	 * (rate above 0); a row still at 0 is left as it is.
	 */
	private void setProductComplete(long id)
	{
		for(int i=0;i<mData.size();i++)
		{
			ViewHolder v=mData.get(i);
			if(v.product.getId()==id)
			{
				if(v.rate>0)
				{
					v.isPause=false;
					v.rate=100;
					v.iscomplete=1;
				}
				return;
			}
		}
	}
	
	/**
	 * Picks the row's status label; the pause flag comes from the product's CacheProduct tag, and
	 * if there is no CacheProduct or no Boolean tag the exception is swallowed and the row counts
	 * as running. A rate of 37 shows "37%", 0 or less shows the running label, and 100 or more is
	 * clamped to 100 and marks both row and product finished.
	 */
	private void showProgress(ViewHolder lvi)
	{
		boolean isPause=false;

		try{
			isPause=(Boolean)lvi.product.cp.getTag();
		}catch(Exception ex){}
		if(isPause==true)
		{
			lvi.txtPercent.setText("暂停");
		}
		else
		{
			int rate=lvi.rate;
			if(rate<=0){
				
				if(lvi.txtPercent!=null)
				{
					lvi.txtPercent.setText("进行");
				}
			}
			else if(rate>=100)
			{
				rate=100;
				lvi.rate=100;
				lvi.iscomplete=1;
				lvi.product.setDownstatus(1);
				if(lvi.txtPercent!=null)
				{
					lvi.txtPercent.setText("完成");
				}
			}
			else
			{
				if(lvi.txtPercent!=null)
				{
					lvi.txtPercent.setText(rate+"%");
				}
			}
		}
	}
	
	/**
	 * Percent is integer arithmetic on the product's sizes, so 512 bytes of 2048 shows 25%, and
	 * 2047 of 2048 still shows 99%.
	 */
	private void showPause(ViewHolder lvi)
	{
		Product p=lvi.product;
		if(lvi!=null){
			long d=p.getDownsize();
			long f=p.getFilesize();
			lvi.txtPercent.setText("暂停，"+((100*d)/f)+"%");
		}
	}
	/**
	 * The flag is stored both in the row and as the CacheProduct tag, which showProgress reads;
	 * the label shows the waiting text whether pausing or resuming.
	 */
	private void setPause(ViewHolder lvi,boolean pause)
	{
		Product p=lvi.product;
		lvi.isPause=pause;
		if(lvi!=null){
			lvi.txtPercent.setText("等待");
		}
		p.cp.setTag(pause);
	}
	
	private void showBadUrl(ViewHolder lvi)
	{
		if(lvi!=null){
			lvi.txtPercent.setText("坏链");
		}
	}
	
	private void showComplete(ViewHolder lvi)
	{
		if(lvi!=null){
			lvi.txtPercent.setText("完成");
		}
	}
	public String getHeadTitle()
	{
		String title="";
		if(this.mState==-1)
		{
			 title="下载列表[全部]";
		}
		else if(this.mState==0)
		{
			title="下载列表[未完成]";
		}
		else if(this.mState==1)
		{
			 title="下载列表[已完成]";
		}
		return title;
	}
	/**
	 * Opens only items whose local URL contains "file:", otherwise it shows a toast. The document
	 * type is mapped by Constant.getDocType, with null treated as "common", which falls through to
	 * the unsupported-format toast.
	 */
	public void openProduct(Product p)
	{
		Intent intent=null;
		Uri uri=null;
		String doctype=null;
		
		String path=null;
		try {
			path=p.getLocalUrl();
			if(!path.contains("file:"))
			{
				C.showToast(ctx, "没有下载到本地");
				return;
			}	
		} catch (PRODUCTException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			// Any exception from here on, including a missing doctype, ends in the "Access file
			// error" toast rather than a crash.
			doctype = p.getDoctype().trim().toLowerCase();
			doctype = Constant.getDocType(doctype);			
			if(doctype==null){
				doctype="common";
			}
			// office documents are opened as pdf
			if(doctype.equals("doc"))
			{
				doctype="pdf";
			}
			 if(doctype.equals("ppt"))
			{
				doctype="pdf";
			}
			 if(doctype.equals("excel"))
			{
				doctype="pdf";
			}
			if(doctype.equals("exam")){
				intent=new Intent(this,answer_page_activity.class);
				int pp_type=0;
				
				CacheProduct cp=p.cp;
				// Without an attached CacheProduct the cached product list is searched for the
				// first entry whose resource URL matches ignoring case; no match means the local
				// data disagrees and the user is asked to log in again.
				if(cp==null)
				{
					ArrayList<CacheProduct> products=Config.getProducts(this);
					for(int i=0;i<products.size();i++)
					{
						CacheProduct cp1=products.get(i);
						String r1=cp1.getResourceurl();
						String r2=p.resourceurl;
						if(cp1.getProductname().equals("模拟试题16"))
						{
							System.out.println("");
						}
						if(r1.equalsIgnoreCase(r2))
						{
							cp=cp1;
							break;
						}
					}
					if(cp==null){
						Toast.makeText(this, "文档数据不一致，请尝试重新登陆", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				int productid=cp.getId();
				intent.putExtra("productid", productid);
				intent.putExtra("t",1);
				intent.putExtra("pp_type",pp_type);
				intent.putExtra("subtype", cp.getProductname());
				startActivity(intent);
				return;
			}
			
			String type = null;
			// The type picks the viewer: pdf and text go to TurnBook, html to FlipBook, movies to
			// VideoPlayerActivity, and the local path is passed as the intent data with that type.
			if(doctype.equals("pdf"))
			{
				type = "pdf/*";
				intent = new Intent(this, TurnBook.class);
			}
			else if(doctype.equals("html"))
			{
				type = "html/*";
				intent = new Intent(this,FlipBook.class);
			}
			else if(doctype.equals("text"))
			{
				type = "txt/*";
				intent = new Intent(this,TurnBook.class);
			}
			else if(doctype.equals("movies"))
			{
				type = "video/*";
				intent = new Intent(this, VideoPlayerActivity.class);
			}
			else
			{
				Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
				return;
			}
			
			uri = Uri.parse(path);
			intent.setDataAndType(uri, type);
			startActivity(intent);
			
		} catch (Exception e) {
				Toast.makeText(this, "Access file error " + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

    
	}
	
	/**
	 * Only the layout is set here; the views are wired in onPostCreate, once the content view is
	 * in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.download_list);
	}
	
	/**
	 * 初始化头部
	 * 
	 */
	protected void initHead()
	{
		btn_leftTop=(Button)findViewById(R.id.btn_leftTop);
		btn_rightTop=(Button)findViewById(R.id.btn_rightTop);
		tv_head=(TextView)findViewById(R.id.tv_head);
		tv_info=(TextView)findViewById(R.id.tv_info);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ctx=getApplicationContext();
		dba=C._DB(ctx);
		initHead();

		tv_head.setText("离线列表");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				finish();
			}
			
		});
		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("添加");
		btn_rightTop.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				Intent i=new Intent(DownLoadActivity.this, filter_supertype_select_activity.class);
				i.putExtra("state", mState);
				i.putExtra("rtnCode", SUPERTYPE_FILTER);
				startActivityForResult(i,SUPERTYPE_FILTER);
			}
			
		});
		

		
		lv=(ListView) findViewById(R.id.listview);
		adapter=new MyAdapter(this);
		lv.setAdapter(adapter);
		
      
 
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
            	// An unfinished row toggles its pause state; on resume a product that hit its
            	// error limit has its error count reset so it can be tried again, and the download
            	// service is told to start. A confirm dialog then offers to open the item anyway,
            	// while a finished row opens at once.
            	ViewHolder vh=mData.get(position);
            	final Product p=mData.get(position).product;
            	Utils.log(p.getProductname()+"clicked");
            	if(vh.iscomplete!=1)
            	{
            		setPause(vh,vh.isPause==true?false:true);
            		if(vh.isPause==false)
            		{
            			if(p.isReachMaxErrorTimes())
                		{
            				p.setDownErrortimes(0);
                		}
            			C.BroadCastStartDownload(DownLoadActivity.this);
            		}
	            	new AlertDialog.Builder(DownLoadActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("请确认")
					.setMessage(R.string.undownload_desc)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							openProduct(p);
					    }
					})
					.show();
            	}
            	else
            	{
            		openProduct(p);
            	}
			}
			
		});
		
		// Returning true consumes the long press, so the item click listener does not also fire
		// for it.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View rowview,
					int position, long id) {
				deleteItem(rowview,position);
				return true;
			}
		});

		// Progress and error reports from the download service both arrive on this one action and
		// are told apart by the "rtn" extra.
		receiver=new DownloadReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("android.intent.action.ANDBOOK_DOWNLOADING");
		registerReceiver(receiver, filter);
		
		AndbookApp app = (AndbookApp)this.getApplication();
		app.activities.add(this);
		
		getData();

	} 
	
	
	@Override
	protected void onDestroy() {
		// Must mirror onPostCreate: unregistering a receiver that was never registered throws, and
		// leaving it registered would leak this activity.
		unregisterReceiver(receiver);
		AndbookApp app=(AndbookApp)this.getApplication();
		app.activities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		Utils.log("down activity restart");
		super.onRestart();
	}


	/**
	 * The lists are read off the main thread; the dialog is shown first when none is open and is
	 * closed by message 2 when loading ends. If loading throws, mData becomes an empty list so the
	 * adapter shows no rows.
	 */
	private void getData()
	{
		if(pd==null)
		{
			pd=CustomProgressDialog.createDialog(this);
			pd.show();
		}
		
		new Thread(){
			public void run(){
				try{
					// State 2 shows pending products only, and state 1 shows downloaded only. Any
					// other state lists downloaded first, then pending products whose id is not
					// already listed. The products are read here; the rows change on the UI
					// thread, where the list reads them, and the list is told at once.
					final ArrayList<Product> done=mState==2?null:CacheProduct.getDownloadedProducts(DownLoadActivity.this);//已下载的文档
					final ArrayList<Product> d=mState==1?null:CacheProduct.getDownloadingProducts(DownLoadActivity.this);//待下载文档
					runOnUiThread(new Runnable(){
						public void run(){
							if(mState==2){
								downloadingToViewHolder(d);
							}else if(mState==1){
								downloadedToViewHolder(done);
							}else{
								// Rows already in mData are kept and new ones are appended by id.
								// With an empty list, downloaded {1,2} and pending {2,3} give rows
								// 1 and 2 as finished, then 3 as pending, because id 2 is already
								// present.
								downloadedToViewHolder(done);
								downloadingToViewHolder1(d);
							}
							adapter.notifyDataSetChanged();
						}
					});
						
					// The runnable and this message both go through the main thread's queue in
					// that order, so the dialog closes after the rows are in place.
					mHandler.sendEmptyMessage(2);
				}catch(Exception ex){
					ex.printStackTrace();
					mData=new ArrayList<ViewHolder>();
					mHandler.sendEmptyMessage(2);
				}
			}
		}.start();
	}
	/**
	 * The row position travels as arg1 of message 4, so the actual removal and refresh happen on
	 * the UI thread.
	 */
	private void removeData(final int pos)
	{
		if(pd==null)
		{
			pd=CustomProgressDialog.createDialog(this);
			pd.show();
		}
		new Thread(){
			public void run()
			{
				// The row is removed by message 4 on the UI thread, where the list is told of it.
				mHandler.obtainMessage(4, pos, 0).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Replaces mData entirely; every row starts at rate 0 and not finished.
	 */
	private void downloadingToViewHolder(ArrayList<Product> d)
	{
		mData=new ArrayList<ViewHolder>();
		for(int i=0;i<d.size();i++)
		{
			ViewHolder v=new ViewHolder();
			v.product=d.get(i);
			mData.add(v);
		}
	}
	
	private void downloadingToViewHolder1(ArrayList<Product> d)
	{
		for(int i=0;i<d.size();i++)
		{
			if(!isFound(d.get(i)))
			{
				ViewHolder v=new ViewHolder();
				v.product=d.get(i);
				mData.add(v);
			}
		}
	}

	/**
	 * Creates mData when null and appends only unseen ids, each marked finished at rate 100.
	 */
	private void downloadedToViewHolder(ArrayList<Product> d)
	{
		if(mData==null){
			mData=new ArrayList<ViewHolder>();
		}
		for(int i=0;i<d.size();i++)
		{
			if(!isFound(d.get(i)))
			{
				ViewHolder v=new ViewHolder();
				v.product=d.get(i);
				v.rate=100;
				v.iscomplete=1;
				mData.add(v);
			}
		}
	}
	
	
	/**
	 * Linear scan by product id, so merging n products into n rows costs about n squared
	 * comparisons.
	 */
	private boolean isFound(Product d)
	{
		for(int i=0;i<mData.size();i++)
		{
			if(mData.get(i).product.getId()==d.getId())
				return true;
		}
		return false;
	}
	
	

	
	
	/**
	 * Used share is 100 times used over total, e.g. 1000 total and 250 free gives 75; free bytes
	 * are shown in MB, e.g. 524288000 bytes gives 500MB.
	 */
	private void showDiskspace()
	{
		if(mDiskspace!=null)
		{
			pbDiskspace.setProgress(Float.valueOf(100*(mDiskspace.allsize-mDiskspace.spacesize)/mDiskspace.allsize).intValue());
			btnDiskspace.setText("剩余空间:"+Math.round(mDiskspace.spacesize/1024/1024.0)+"MB");
		}
	}
	
	private void getDiskspace()
	{
		mDiskspace=IO.readSpace();
	}
	
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler=new Handler(){
		@SuppressLint("NewApi")
		public void handleMessage(Message msg){
			if(Thread.currentThread().isInterrupted()){
			}else{
				switch(msg.what){
				case -1:
					if(errorInfo!=null&&!errorInfo.isEmpty())
					{
						if(tv_info!=null)
						{
							tv_info.setVisibility(View.VISIBLE);
							tv_info.setText(errorInfo);
						}
						if(pd!=null)
						{
							pd.dismiss();
							pd=null;
						}
						
					}
					break;
				case 2:
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					if(adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
					break;
				case 3://下载完成
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					if(adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
					break;
				case 4:
					// arg1 is the position given to removeData; it must still index the same row
					// when this runs.
					mData.remove(msg.arg1);
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					if(adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
					C.showToast(ctx,"删除成功");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Works straight on the activity's mData; setData replaces mData with a new list filled by
	 * Constant.arraycopy, left empty for null or empty input.
	 */
	public	class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		public MyAdapter(Context context)
		{
			this.mInflater=LayoutInflater.from(context);
		}
		
		public void setData(ArrayList<ViewHolder> data)
		{
			mData=new ArrayList<ViewHolder>();
			if(data==null || data.size()==0)
				return;
			Constant.arraycopy(data, 0, mData, 0, data.size());
		}
		
	
		public int getCount() {
			return mData==null?0:mData.size();
		}

		public Object getItem(int position) {
			return mData==null?null:mData.get(position);
		}


		public long getItemId(int position) {
			// The row id is the product id, or -1 when there is no data.
			return mData==null?-1:mData.get(position).product.getId();
		}

		/**
		 * Row views are recycled through convertView; the holder for this position is pointed at
		 * the current views and stored as the product's tag, then labelled finished or by
		 * showProgress.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mData!=null)
			{
				Product p=mData.get(position).product;
				CacheProduct cp=p.cp;
				if(cp==null)
				{
					cp=CacheProduct.getCacheProduct(ctx, p.resourceurl);
				}
				ViewHolder holder=mData.get(position);
				if(convertView==null){
					convertView=mInflater.inflate(R.layout.download_list_item_no_picture, null);
				}

				holder.title=(TextView)convertView.findViewById(R.id.title);
				holder.info=(TextView)convertView.findViewById(R.id.info);
				holder.txtPercent=(TextView)convertView.findViewById(R.id.txtPercent);
				holder.downloadStatus=(LinearLayout)convertView.findViewById(R.id.downStatus);
				
				p.setTag(holder);
								
				holder.title.setText(p.getProductname());
				String intro=p.getSubtype();
				holder.info.setText(intro);
				
				if(holder.iscomplete!=1){
					showProgress(holder);
				}else{
					showComplete(holder);
				}
			}
			return convertView;
		}
		
	}


	/**
	 * Per-row state: rate runs from 0 to 100, iscomplete is 1 once the item is finished, and
	 * product is the row's data, compared by id across the file.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView info;
		public TextView txtPercent;
		public LinearLayout downloadStatus;
		public Bitmap picture=null;
		public Product product=null;
		public int rate=0;
		public boolean isPause=false;
		public int iscomplete=0;
	}
	
	/**
	 * An "rtn" of 1 carries progress with "rate" and "id"; any other value is a failure report
	 * with its text in "info".
	 */
	private class DownloadReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			if(intent.getIntExtra("rtn", 0)==1)
			{
				if(mData!=null)
				{
					final int rate=intent.getIntExtra("rate", 0);
					final long id=intent.getLongExtra("id", 0);
					new Thread(){
						public void run()
						{
							try{
								// The first row with the id is updated. If the product reports
								// itself downloaded or the rate reaches 100, it is marked finished
								// and refreshed at once. Otherwise the first id seen is only
								// recorded, a new id marks the previous one finished and
								// refreshes, and the same id refreshes at most once a second, so
								// reports at 0, 0.4 and 1.1 seconds refresh at 0 and 1.1.
								for(int i=0;i<mData.size();i++)
								{
									ViewHolder v=mData.get(i);
									if(v.product.getId()==id)
									{
										v.isPause=false;
										v.rate=rate;
										v.iscomplete=0;
										if(v.product.isDownload()<=0&&v.rate<100){
											
										}else{
											v.rate=100;
											v.iscomplete=1;
											mHandler.sendEmptyMessage(3);
											return;
										}
										if(currentid==0)
										{
											currentid=id;
											return;
										}
										if(currentid!=id)
										{
											setProductComplete(currentid);
											currentid=id;
											mHandler.sendEmptyMessage(3);
											return;
										}
										
										// refresh the list at most once per second
										long now=new Date().getTime();
										if(lasttime==0||(now-lasttime)>=1000){
											lasttime=now;
											mHandler.sendEmptyMessage(2);
										}
										return;
									}
								}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}.start();
					
				}
			}
			else
			{
				long now=new Date().getTime();
				// Errors are shown at most once per three seconds; failures at 0, 1 and 3.5
				// seconds show only the first and the last.
				if(lasterrortime==0||(now-lasterrortime)>=3000){
					lasterrortime=now;
					errorInfo=intent.getStringExtra("info");
					mHandler.sendEmptyMessage(-1);
				}
			}
		}
		
	}


	@SuppressLint("NewApi")
	public void deleteItem(View rowView,final int position)
	{
		if(mData!=null)
		{
			final Product p=mData.get(position).product;
			if(p!=null)
			{
				new AlertDialog.Builder(this)   
						 .setTitle("删除") 
						 .setMessage(p.getProductname())  
					     .setPositiveButton(R.string.confirm, new  
					    	DialogInterface.OnClickListener()   
					    {  
					           public void onClick(DialogInterface dialog, int which)   
					            {  
					                try {  
					                      p.remove();
					                      removeData(position);
	
					                } catch (Exception e)   
					                {  
					                       e.printStackTrace();  
					                       Utils.logp("downloadactivity - deleteItem "+e.getMessage());
					                } 
					          }
					    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								return;
							}
						}).show();
			}
		}
	}
	
	/**
	 * Only plays the item animation on the row and cancels it when it ends; the list data is left
	 * untouched.
	 */
	protected void removeListItem(View rowView,final int position) 
	{
		@SuppressWarnings("static-access")
		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(), R.anim.item_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@TargetApi(Build.VERSION_CODES.FROYO)
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.cancel();
			}
		});
		rowView.startAnimation(animation);
	}


	/**
	 * Each picker result opens the next picker, but only when it returns data; a picker closed
	 * without data ends the chain.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{  
        if(SUPERTYPE_FILTER==requestCode&&data!=null){
        	String supertype=data.getStringExtra("supertype");
			
			Intent i=new Intent(this, filter_subtype_select_activity.class);
			i.putExtra("supertype", supertype);
			i.putExtra("rtnCode", SUBTYPE_FILTER);
			startActivityForResult(i,SUBTYPE_FILTER);
        }else if(SUBTYPE_FILTER==requestCode&&data!=null){
        	String supertype=data.getStringExtra("supertype");
        	String subtype=data.getStringExtra("subtype");

			Intent i=new Intent(this, filter_product_select_activity.class);
			i.putExtra("supertype", supertype);
			i.putExtra("subtype", subtype);
			i.putExtra("rtnCode", PRODUCT_FILTER);
			startActivityForResult(i,PRODUCT_FILTER);
        }else
        {
	        if(PRODUCT_FILTER==requestCode&&data!=null)
	        {
	        	// The result is a comma-separated id list: "12,,40" looks up 12 and 40, skips the
	        	// empty part, and drops ids with no cached product; the list reloads only if at
	        	// least one product was found.
	        	String str=data.getStringExtra("filters");
	        	ArrayList<CacheProduct> filters=new ArrayList<CacheProduct>();
	        	if(str.length()>0){
	        		String[] ids=str.split(",");
		        	for(int i=0;i<ids.length;i++)
		        	{
		        		if(ids[i]!=null&&!ids[i].isEmpty())
		        		{
		        			CacheProduct cp=CacheProduct.getCacheProduct(ctx, Integer.valueOf(ids[i]));
		        			if(cp!=null){
		        				filters.add(cp);
		        			}
		        		}
		        	}
	        	}
	        	if(filters.size()>0){
	    			try {
						CacheProduct.changeToLocalProductIds(this, filters);
					} catch (Exception e) {
						e.printStackTrace();
					}
	        		getData();
	        	}
	        }
			super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
