/*
 * Splash screen that makes sure the local database has content before MainActivity opens. If it
 * holds no categories, getData fetches the config over the network, parses categories and units
 * with Gson, inserts them and then opens the main screen. Otherwise IntentLauncher waits
 * SLEEP_TIME on a background thread and opens it. Failed fetches show a toast, and in some cases a
 * retry view whose button calls onTryAgain.
 */
package vn.lanvetra.english_essays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanvetra.english_essays.dao.CategoryVO;
import vn.lanvetra.english_essays.dao.DBAdapter;
import vn.lanvetra.english_essays.dao.UnitVO;
import vn.lanvetra.english_essays.other.Constant;
import vn.lanvetra.english_essays.other.NetworkClient;
import vn.lanvetra.english_essays.other.Util;

public class SplashActivity extends Activity {

	private DBAdapter mDB;
	/**
	 * Delay in milliseconds before the main screen opens when data already exists.
	 */
	private static int SLEEP_TIME = 1000; // 1 second
	private View layout_no_internet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_splash);

		mDB = new DBAdapter(this);
		mDB.open();

		layout_no_internet = findViewById(R.id.layout_no_internet);

		IntentLauncher launcher = new IntentLauncher();
		// An empty category table is the test for a first launch that needs downloading.
		if( mDB.getNumOfCategories() == 0){
			getData();
		}
		else{
			launcher.start();
		}
	}

	/**
	 * The request carries task=loadcfg and a hash made as the MD5 of "loadcfg" followed by
	 * Constant.API_KEY.
	 */
	private void getData(){
		RequestParams params = new RequestParams();
		params.put("task", "loadcfg");
		params.put("hash", Util.md5("loadcfg"+Constant.API_KEY));

		NetworkClient.get(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Gson gson = new Gson();
					int error_code = response.getInt("error_code");
					// A non-zero error_code shows the warning and the retry view.
					if( error_code == 0)
					{
						JSONObject jsonObj = response.getJSONObject("data");

						Type lstCateType = new TypeToken<List<CategoryVO>>(){}.getType();
						List<CategoryVO> listCates = gson.fromJson(jsonObj.getString("categories"), lstCateType);

						Type lstUnitType = new TypeToken<List<UnitVO>>(){}.getType();
						List<UnitVO> listUnits = gson.fromJson(jsonObj.getString("units"), lstUnitType);

						int lengthCates = listCates.size();
						int lengthUnits = listUnits.size();
						CategoryVO category;
						UnitVO unit;
						long id = 0;
						// Both lists must be non-empty; otherwise only a toast appears and the
						// retry view stays hidden.
						if( lengthCates != 0 && lengthUnits != 0){
							for(int i = 0; i < lengthCates; i++){
								category = listCates.get(i);
								id = mDB.insertCategory(category);
							}

							for(int i = 0; i < lengthUnits; i++){
								unit = listUnits.get(i);
								id = mDB.insertUnit(unit);
							}

							// id holds the value returned by the last insertUnit call; a value
							// above 0 opens the main screen.
							if( id > 0){
								gotoMainActivity();
							}
							else{
								Toast.makeText(SplashActivity.this.getBaseContext(), R.string.warning_can_not_get_data, Toast.LENGTH_LONG).show();
							}
						}
						else{
							Toast.makeText(SplashActivity.this.getBaseContext(), R.string.warning_can_not_get_data, Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(SplashActivity.this.getBaseContext(), R.string.warning_can_not_get_data, Toast.LENGTH_LONG).show();
						// This branch and onFailure are the only ones that show the retry view; a
						// JSONException only shows a toast.
						Util.showView(layout_no_internet);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SplashActivity.this.getBaseContext(), R.string.warning_can_not_get_data, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Util.showView(layout_no_internet);
			}
		});
	}

	/**
	 * Hides the retry view and repeats the same request.
	 */
	public void onTryAgain(View view){
		Util.hideView(layout_no_internet);
		getData();
	}

	private void gotoMainActivity(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// finish removes the splash from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}

	/**
	 * Sleeps for SLEEP_TIME and then opens the main screen from this background thread; an
	 * interrupted sleep still continues to gotoMainActivity.
	 */
	private class IntentLauncher extends Thread {

		@Override
		/**
		 * Sleep for some time and than start new activity.
		 */
		public void run() {
			try {

				Thread.sleep(SLEEP_TIME);
			} catch (Exception e) {
			}

			gotoMainActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		mDB.close();
	}

}
