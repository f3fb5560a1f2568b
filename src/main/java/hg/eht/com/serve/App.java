package hg.eht.com.serve;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * The application: keeps its Context for AppConfig, and opens the crash screen when the app
 * fails with an uncaught exception.
 */
public class App extends Application {

	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				Intent intent = new Intent(appContext, Ecaer_HG_ProgramCrash.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				appContext.startActivity(intent);
				// The crashed process cannot go on (its main thread is gone); the crash screen opens
				// in a new one.
				Process.killProcess(Process.myPid());
			}
		});
	}
}
