package com.Telbemex.data;

import android.os.Handler;

/**
 * android中用inHandler进行消息的传递，通过继承inHandler接口，创建handler对象。
 */
public abstract class InHandler extends Handler {
	/**
	 * 由于Activity不提供这种活动检测功能，我们只有手动管理它的活动状态。
	 * 
	 * @return 该方法由调用者实现，返回该InHandler是否仍处于活动状态。
	 */
	public abstract boolean isActive();
}
