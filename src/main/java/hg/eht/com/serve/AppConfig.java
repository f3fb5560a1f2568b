package hg.eht.com.serve;

import android.content.SharedPreferences;

public class AppConfig {
	
	private static AppConfig _config;

	public int status=-1;

	public static AppConfig sharedInstance() {
		if (_config == null)
			_config = new AppConfig();
		// Every call reloads status from preferences, discarding any unsaved in-memory change; -1
		// means nothing was ever saved.
		SharedPreferences sp =App.appContext.getSharedPreferences("status", 0);
		_config.status = sp.getInt("status", -1);
		return _config;
	}

	 
	public void savePreference(){
	    SharedPreferences sp = App.appContext.getSharedPreferences("status", 0);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("status", status);
	    editor.commit();
	}
	
}
