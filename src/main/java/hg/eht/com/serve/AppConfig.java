/*
 * Keeps one shared AppConfig whose status mirrors the int saved under key "status" in the private
 * "status" preferences file, with -1 when nothing is saved; every sharedInstance call reloads it
 * from disk, and savePreference writes it back synchronously.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
	
	private static AppConfig _config;

	public int status=-1;

	public static AppConfig sharedInstance() {
		if (_config == null)
			_config = new AppConfig();
		SharedPreferences sp =App.appContext.getSharedPreferences("status", Context.MODE_PRIVATE);
		_config.status = sp.getInt("status", -1);
		return _config;
	}

	 
	public void savePreference(){
	    SharedPreferences sp = App.appContext.getSharedPreferences("status", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("status", status);
	    editor.commit();
	}
	
}
