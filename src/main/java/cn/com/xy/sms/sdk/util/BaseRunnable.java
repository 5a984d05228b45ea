/*
 * A base Runnable for background jobs that runs the subclass's execute() at most once per interval
 * and only when the network check passes. run() lowers the thread priority, skips the job if this
 * instance is already running, and swallows any Throwable. The last accepted time is stored per
 * instance, so each subclass instance keeps its own schedule.
 */
package cn.com.xy.sms.sdk.util;

import cn.com.xy.sms.sdk.net.NetUtil;

import java.util.Map;

public  class BaseRunnable implements Runnable{
	
	protected long mLastExecuteTime = 0;
	protected long mExecuteInterval = 60*1000; //单位是毫秒
	private Map<String, Object> extendParams = null;
	private boolean running = false;
	
	public BaseRunnable(){
		
	}
	
	/**
	 * 检测网络
	 * @return
	 */
	public boolean checkAccessNetWork() {
		return NetUtil.checkAccessNetWork(2);
	}
	
	public void execute(){
	
	}
	
	public Map<String, Object> getExtendParams() {
        return extendParams;
    }

	//是否在查询时间间隔内
    protected boolean inQueryInterval(){
        // With the last run at 1000 and the default interval of 60000, calls before 61000 count as
        // inside the interval.
        long intervalTime = mLastExecuteTime + mExecuteInterval;
        long currentTime = System.currentTimeMillis();
        if(intervalTime > currentTime){
        	return true;
        }
        return false;
    }
	
	/**
	 * A true result means the run is skipped. The interval is checked again under the lock so that
	 * two threads cannot both pass. The timestamp is stored only after the network check succeeds,
	 * so a failed check lets the next call try again at once.
	 */
	public boolean isInvalidExecute() {
        if(!inQueryInterval()){
            synchronized(this){
                if(!inQueryInterval()){
                    if(!this.checkAccessNetWork()){
                        return true;
                    } else {
                        mLastExecuteTime = System.currentTimeMillis();
                        return false;
                    }
                }else {
                    return true;
                }
            }
        }else {
            return true;
        }
    }
	
	public final boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        // The running flag is checked, then checked and set under the lock, so two overlapping
        // calls cannot both enter execute(). The finally block clears it even if execute() throws.
        if(!running){
            synchronized(this){
                if(running){
                    return;
                }
                running = true;
            }
            try{
                setThreadPriority();
                if(isInvalidExecute()){
                    return;
                }
                execute();
            }catch (Throwable e) {
            }finally{
            	running = false;
            }
        }
	}
	
	public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
	
	public void setInterval(long interval){
		mExecuteInterval = interval;
	}
	
	/**
	 * Both the Java priority and the Android scheduling priority of the calling thread are
	 * lowered.
	 */
	public void setThreadPriority() {
    	  Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
    }
}
