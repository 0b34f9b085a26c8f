/*
 * Acts as the IDownloadCallback for one Product, answering for its URL and byte range (downsize up
 * to filesize) and recording what a download reports. Each chunk is stored in the local resource
 * file using the product's filepos and current downsize, and then the advanced downsize is written
 * to the database. Start, progress, completion and error go out as Handler messages with what
 * values 0, 1, 2 and -1, each followed by a status broadcast. Nothing is sent while no Handler is
 * set.
 */
package com.Telbemex.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ProductDownloadCallback implements IDownloadCallback {

	private Handler mHandler = null;
	private Product mProduct = null;
	/**
	 * Fetched on the first _write rather than in the constructor.
	 */
	FILEAdapter LocalFile = null;
	DBAdapter dba = null;
	/**
	 * Clock times in milliseconds of the last progress message; lasttime 0 means none has been
	 * sent yet.
	 */
	long lasttime = 0, currenttime = 0;
	Context ctx = null;
	/**
	 * Only stored and returned here; this class never compares errors against it.
	 */
	private int mMaxErrorTimes = Constant.DOWNLOAD_MAX_ERROR_TIMES;

	public ProductDownloadCallback(Context c, Product p, Handler h) {
		ctx = c;
		mProduct = p;
		mHandler = h;
		dba = C._DB(c);
	}

	@Override
	public void _write(byte[] bb, int pos, int len) throws Exception {

		if (LocalFile == null) {
			LocalFile = FILEAdapter.getFileAdapter(ctx);
		}
		// Both filepos and the bytes already stored (downsize) are passed, so downsize must
		// advance after every write, which _setDownSize does next.
		LocalFile.saveResourceFile(mProduct.getFilepos(),
				mProduct.getDownsize(), bb, pos, len);
		_setDownSize(mProduct.getDownsize() + len);
	}

	@Override
	public String _getUrl() {
		return mProduct.getResourceurl();
	}

	@Override
	public void _setCompleted() throws DownloadCallbackException {
		// Status 1 is stored first; a failed consistency check afterwards sends an error and
		// throws, but the stored status stays 1.
		if (!mProduct.updateDownstatus(1)) {
			throw new DownloadCallbackException("set downstatus Complete error "
					+ mProduct.getProductname());
		}

		if (!FILEAdapter.checkConsistency(ctx)) {
			_sendMessage(-1,"File index error");
			throw new DownloadCallbackException("File index error");
		}

		_sendMessage(2, null);
	}

	@Override
	public long _getStartpos() {
		return mProduct.getDownsize();
	}

	@Override
	public long _getEndpos() {
		return mProduct.getFilesize();
	}

	@Override
	public void _sendMessage(int type, Object o) {

		if (mHandler != null) {
			Message m = mHandler.obtainMessage(type);
			m.what = type;
			Bundle b = new Bundle();
			b.putLong("id", mProduct.getId());
			b.putString("productname", mProduct.getProductname());
			// Error messages carry o's text, so o must be non-null for type -1; the others carry
			// rate and downsize.
			if (type == -1)
				b.putString("error", o.toString());
			else {
				// Whole percent, e.g. 750 of 1000 bytes gives 75; a filesize of 0 reports 0
				// instead of dividing.
				b.putLong("rate", mProduct.getFilesize() == 0 ? 0
						: mProduct.getDownsize() * 100 / mProduct.getFilesize());
				b.putLong("downsize", mProduct.getDownsize());
			}
			m.setData(b);
			mHandler.sendMessage(m);
			String status = " product id  " + mProduct.getId() + " name "
					+ mProduct.getProductname() + " ," + "rate "
					+ mProduct.getDownsize();
			String message;
			switch (type) {
			case 0:
				message = "start";
				break;
			case 1:
				message = "downloading";
				break;
			case 2:
				message = "complete";
				break;
			default:
				message = "error";
				status += ", with error is " + o.toString();
				break;
			}

			Utils.logp(status + ",send message with type " + message);
			C.BroadCastDownloadStatus(ctx, mProduct);
		}
	}

	@Override
	public void _setDownSize(long s) throws DownloadCallbackException {

		// Once complete, later sizes are ignored without a database write.
		if (mProduct.getDownstatus() == 1)
			return;
		// 输出进度
		if (!mProduct.updateDownsize(s)) {
			throw new DownloadCallbackException("update downsize error" + s
					+ " product " + mProduct.getProductname());
		}

		// The first report is sent at once, later ones only after more than 500 ms, e.g. calls at
		// 0, 400, 600 and 1200 ms send at 0, 600 and 1200.
		if (lasttime == 0) {
			lasttime = System.currentTimeMillis();
			currenttime = lasttime;
			_sendMessage(1, null);
		} else {
			currenttime =System.currentTimeMillis();
			if (currenttime > lasttime + 500) {
				lasttime = currenttime;
				_sendMessage(1, null);
			}
		}

	}

	@Override
	public void _setHandler(Handler h) {
		mHandler = h;
	}

	@Override
	public void _setFileSize(long s) throws DownloadCallbackException {
		// A start message is sent here only when a zero size is replaced; otherwise only
		// _startDown sends one.
		if (mProduct.getFilesize() == 0) // 一旦数据库中有了filesize,以后不再更新
		{
			if (!mProduct.updateFilesize(s)) {
				throw new DownloadCallbackException("update filesize error "
						+ ",product " + mProduct.getProductname());
			}
			_sendMessage(0, null);
		}
	}

	@Override
	public void _startDown() {
		_sendMessage(0, null);
	}

	@Override
	public void _setErrorInfo(String err) {
		// The count rises before the message is sent, so a listener reading isReachMaxErrorTimes
		// sees the new total.
		mProduct.setDownErrortimes(1 + mProduct.getDownErrortimes());
		_sendMessage(-1, err);
	}

	@Override
	public long _getFilesize() {
		return mProduct.getFilesize();
	}

	@Override
	public int _getMaxErrorTimes() {
		return mMaxErrorTimes;
	}

	@Override
	public void _setMaxErrorTimes(int s) {
		mMaxErrorTimes = s;
	}

}
