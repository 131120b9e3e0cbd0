/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the handler
 * that was there before. On a crash it shows a toast from a new looper thread, logs the throwable
 * and writes the message, the localized message and each stack frame to a timestamped file under
 * vvportal_crash on external storage. It then sleeps three seconds and kills the process. init
 * must be called before any of this happens, and getInstance returns the one eagerly created
 * instance.
 */
package com.bravano.vvportal.tools;

import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefExceptionHandler;
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		// A Toast needs a Looper, and the crashing thread may not have one that still runs, so a
		// new thread prepares its own looper and loops until the process is killed.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(MyApplication.instance, MyApplication.instance.getResources().getString(R.string.app_crash) , Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		// handleException returns false only for a null throwable, and only then does the previous
		// handler, if any, get the crash. Every other case goes to the sleep-and-kill branch.
		if(!handleException(ex) && mDefExceptionHandler != null){
			mDefExceptionHandler.uncaughtException(thread, ex);
		}else{
			try {
				// The 3000 ms pause gives the toast time to show before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				LogTool.logE(ie);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
	
	public static CrashHandler getInstance(){
		return instance;
	}
	
	public void init() {
		// The old handler has to be saved before it is replaced, otherwise it could not be called
		// for null throwables.
		mDefExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	private boolean handleException(Throwable ex){
		
		if(ex==null)
			return false;
		
		LogTool.logE(ex);

		StackTraceElement[] stacks = ex.getStackTrace();
		String message = ex.getMessage()+"\n";
		String loc = ex.getLocalizedMessage()+"\n";
		
		FileOutputStream fos =null;
		if(FileTool.sdCardIsOk()){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss",Locale.CHINA);
			String time = format.format(new Date(System.currentTimeMillis()));
			String fileName = "crash_"+ time+".stslog";
			File fpath =new File(Environment.getExternalStorageDirectory()+"/vvportal_crash");
			// The file is written only if the directory exists or can be created. An IOException
			// is printed and the method still returns true.
			if(fpath.exists()||fpath.mkdirs()){
				File file = new File(fpath, fileName);
				try{
					fos = new FileOutputStream(file);
					fos.write(message.getBytes());
					fos.write(loc.getBytes());
					for(StackTraceElement stack:stacks){
						String sf = stack.toString()+"\n";
						fos.write(sf.getBytes());
					}
					fos.flush();
				}catch(IOException io){
					io.printStackTrace();
				}finally{
					if(fos != null){
						try {
							fos.close();
						} catch (IOException io) {
							io.printStackTrace();
						}
					}
				}
			}
		}
		return true;
	}
}
