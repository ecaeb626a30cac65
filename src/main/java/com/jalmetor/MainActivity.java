/*
 * Runs the app's tabbed home screen: four bottom tab views switch which fragment fills
 * R.id.content, and a version check may offer an APK download. onCreate loads the "userInfo"
 * preferences and relabels the fourth tab for isdept values "1" and "2". It then selects tab 0
 * and, unless the launching intent's "from" extra is "LoginActivity", calls checkUpdate. Every tab
 * click goes through setTabSelection, which greys all tabs, hides every fragment created so far,
 * then adds or shows the chosen one in a single transaction. Fragment fields stay null until their
 * tab is first opened and are reused afterwards, so each fragment is built at most once per
 * activity instance.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with four bottom tabs.
 */
public class MainActivity extends FinalActivity {

	/**
	 * Assigned in onCreate before the first setTabSelection call; every tab switch begins its
	 * transaction from it, so it must be set first.
	 */
	FragmentManager fragmentManager;

	/**
	 * The click attribute refers to layoutMessage_Click by name, so that public method must keep
	 * its name and View parameter for the tab to respond; the same holds for the other three
	 * layout fields.
	 */
	@ViewInject(click = "layoutMessage_Click", id = R.id.message_layout)
	View messageLayout;

	@ViewInject(id = R.id.activity_image)
	ImageView activityImage;

	@ViewInject(id = R.id.activity_text)
	TextView activityText;

	@ViewInject(click = "layoutContacts_Click", id = R.id.contacts_layout)
	View contactsLayout;

	@ViewInject(id = R.id.training_image)
	ImageView trainingImage;

	@ViewInject(id = R.id.training_text)
	TextView trainingText;

	@ViewInject(click = "layoutNews_Click", id = R.id.news_layout)
	View newsLayout;

	@ViewInject(id = R.id.discovery_image)
	ImageView discoveryImage;

	@ViewInject(id = R.id.discovery_text)
	TextView discoveryText;

	@ViewInject(click = "layoutSetting_Click", id = R.id.setting_layout)
	View settingLayout;

	@ViewInject(id = R.id.setting_image)
	ImageView settingImage;

	@ViewInject(id = R.id.setting_text)
	TextView settingText;

	/**
	 * Tabs 0 and 1 both use WebFragment, configured through its url, title and showButton fields
	 * before it is added; null means the tab has not been opened yet.
	 */
	private WebFragment activityFragment;

	private WebFragment trainFragment;
	
	private DiscoveryFragment discoveryFragment;

	private PersonCenterFragment personCenterFragment;
	
	private StoreCenterFragment storeCenterFragment;
	
	private DeptCenterFragment deptCenterFragment;

	/**
	 * Source of ServerIP, sessionStr and isdept; each is read with an empty-string default when
	 * the key is absent.
	 */
	SharedPreferences sharePref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tab fragments are not restored: their fields are gone, and setTabSelection builds them afresh
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		sharePref = super.getSharedPreferences("userInfo", MODE_PRIVATE);
		
		String isdept = sharePref.getString("isdept", "");
		// Only the exact strings "1" and "2" relabel the fourth tab; the empty default keeps the
		// layout's own label.
		if(isdept.equals("1") || isdept.equals("2")){
			settingText.setText("\u7ba1\u7406\u4e2d\u5fc3");
		}
				
		fragmentManager = getFragmentManager();
		// Must follow the fragmentManager assignment, since setTabSelection begins a transaction
		// from it.
		setTabSelection(0);
		
		// Skip the update check when coming straight from the login screen
		String from = super.getIntent().getStringExtra("from");
		// A missing extra counts as not coming from login, so the check still runs.
		if(from==null || !from.equals("LoginActivity")){
			checkUpdate();
		}
		
	}

	/**
	 * Asks the server for the latest client version and offers a download if it is newer.
	 */
	private void checkUpdate() {
		String ServerIP = sharePref.getString("ServerIP", "");
		
		final String url = "http://" + ServerIP + "/Mobile/Service/update.do?Type=ANDROID_CLIENT";

		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				// A null body ends the check with no prompt.
				if (result == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("result");
					// A nonzero result code ends the check silently, as does any JSONException
					// from a missing key or malformed body, which the empty catch below swallows.
					if (retCode != 0) {
						return;
					}
					JSONArray ja = jsonObject.getJSONArray("data");
					if (ja.length() > 0) {
						
						// Only the first array element is consulted; an empty array means no
						// update is offered.
						JSONObject tempObj = ja.getJSONObject(0);
						Double version_server = tempObj.getDouble("version");
						
						final String apkUrl = "http://" + ServerIP + "/download/" + tempObj.getString("url");
						// Stays 0.0 if the package lookup fails, so any positive server version
						// then triggers the prompt.
						Double version_phone = 0.0;
						PackageManager pm = MainActivity.this.getPackageManager();
						try {
				            PackageInfo pi = pm.getPackageInfo(MainActivity.this.getPackageName(), 0);
				            
				            version_phone = Double.valueOf(pi.versionName);
				        } catch (NameNotFoundException e) {
				        }
						
						// Versions compare as decimals: server 2.1 against installed versionName
						// "2.0" shows the dialog, while an equal or lower server value does
						// nothing.
						if(version_phone<version_server){
							new AlertDialog.Builder(MainActivity.this)
							.setTitle("\u66f4\u65b0\u63d0\u793a")
							.setMessage("\u68c0\u6d4b\u5230\u65b0\u7248\u7a0b\u5e8f\uff0c\u662f\u5426\u66f4\u65b0\uff1f")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("\u7acb\u5373\u66f4\u65b0",  
					                  new DialogInterface.OnClickListener() {  
					          
					          @Override  
					          public void onClick(DialogInterface arg0, int arg1) {  
					        	  // Passes the download link on; the negative button below only
					        	  // dismisses the dialog.
					        	  appUpdate(apkUrl);
					          }  
					      })
					      .setNegativeButton("\u4ee5\u540e\u518d\u8bf4", new DialogInterface.OnClickListener() {  
					            @Override  
					            public void onClick(DialogInterface dialog, int which) {  
					            }  
					        })
					        .create()
					        .show();
						}
					}
				} catch (JSONException e) {}
			}
		});
	}

	private void appUpdate(String apkUrl) {
		
		// ACTION_VIEW on the http URL hands the APK link to whatever app handles such links; this
		// activity does no downloading itself.
		Uri uri = Uri.parse(apkUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		startActivity(intent);
	}

	public void layoutMessage_Click(View v) {
		setTabSelection(0);
	}

	public void layoutContacts_Click(View v) {
		setTabSelection(1);
	}

	public void layoutNews_Click(View v) {
		setTabSelection(2);
	}

	public void layoutSetting_Click(View v) {
		setTabSelection(3);
	}

	/**
	 * Highlights the tab at the given index and shows its fragment, creating it on first use.
	 * 
	 * @param index
	 *            tab index, 0 to 3
	 */
	private void setTabSelection(int index) {
		// Order matters: clearSelection greys all four tabs so only the branch below re-highlights
		// one, and hideFragments queues hides before the add or show, leaving at most one fragment
		// visible after commit.
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case 0:
			activityImage.setImageResource(R.drawable.activity_selected);
			activityText.setTextColor(Color.parseColor("#fcae04"));
			// The first visit builds the URL from preferences read now, so later changes to
			// ServerIP or sessionStr do not reach this fragment until the activity is recreated.
			if (activityFragment == null) {
				
				String ServerIP = sharePref.getString("ServerIP", "");
				String sessionStr = sharePref.getString("sessionStr", "");
				String isdept = sharePref.getString("isdept", "");
				
				activityFragment = new WebFragment();
				activityFragment.url = "http://" + ServerIP + "/Mobile/Web/activityList.do";		
				// For isdept "2" the URL ends "?isdept=2"; otherwise it ends "?sessionStr=" plus
				// the stored session string, which is empty if none is saved.
				if(isdept.equals("1") || isdept.equals("2")){
					activityFragment.url += "?isdept=" + isdept;
				}else{
					activityFragment.url += "?sessionStr=" + sessionStr;
				}
				activityFragment.title = "\u6d3b\u52a8";				
				activityFragment.showButton = "[{function:'filter',icon:'icon_search'}]";		
				
				transaction.add(R.id.content, activityFragment);
				
			} else {
				transaction.show(activityFragment);
			}
			break;
		case 1:
			trainingImage.setImageResource(R.drawable.training_selected);
			trainingText.setTextColor(Color.parseColor("#fcae04"));
			// Built the same way as tab 0 but against trainList.do; the two WebFragment instances
			// are separate, so each keeps its own page.
			if (trainFragment == null) {
							
				String ServerIP = sharePref.getString("ServerIP", "");
				String sessionStr = sharePref.getString("sessionStr", "");
				String isdept = sharePref.getString("isdept", "");
	
				trainFragment = new WebFragment();
				trainFragment.url = "http://" + ServerIP + "/Mobile/Web/trainList.do";		
				if(isdept.equals("1") || isdept.equals("2")){
					trainFragment.url += "?isdept=" + isdept;
				}else{
					trainFragment.url += "?sessionStr=" + sessionStr;
				}
				trainFragment.title = "\u57f9\u8bad";	
				trainFragment.showButton = "[{function:'filter',icon:'icon_search'}]";		
				
				transaction.add(R.id.content, trainFragment);
			} else {
				transaction.show(trainFragment);
			}
			break;
		case 2:
			discoveryImage.setImageResource(R.drawable.discovery_selected);
			discoveryText.setTextColor(Color.parseColor("#fcae04"));
			if (discoveryFragment == null) {
				discoveryFragment = new DiscoveryFragment();
				transaction.add(R.id.content, discoveryFragment);
			} else {
				transaction.show(discoveryFragment);
			}
			break;
		case 3:
			settingImage.setImageResource(R.drawable.setting_selected);
			settingText.setTextColor(Color.parseColor("#fcae04"));
			
			// Department and store accounts get their own management centre
			String isdept = sharePref.getString("isdept", "");
			// isdept is reread on every visit, so if it changes, a different centre fragment is
			// created while the earlier one stays added but hidden.
			if (isdept.equals("1") || isdept.equals("2")) {
				if(isdept.equals("1")){
					if (deptCenterFragment == null) {
						deptCenterFragment = new DeptCenterFragment();
						transaction.add(R.id.content, deptCenterFragment);
					} else {
						transaction.show(deptCenterFragment);
					}
				}else if (isdept.equals("2")){
					if (storeCenterFragment == null) {
						storeCenterFragment = new StoreCenterFragment();
						transaction.add(R.id.content, storeCenterFragment);
					} else {
						transaction.show(storeCenterFragment);
					}
				}
			} else {
				if (personCenterFragment == null) {
					personCenterFragment = new PersonCenterFragment();
					transaction.add(R.id.content, personCenterFragment);
				} else {
					transaction.show(personCenterFragment);
					// onShowView runs only when an existing PersonCenterFragment is shown again,
					// not on its first add; the dept and store centres get no such call.
					personCenterFragment.onShowView();
				}
			}
			break;
		// An index outside 0 to 3 leaves every tab grey and every fragment hidden, yet the
		// transaction is still committed.
		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * Resets all tabs to their unselected look.
	 */
	private void clearSelection() {
		// Each tab gets the unselected icon and #82858b text; setTabSelection then overwrites one
		// tab with its selected icon and #fcae04.
		activityImage.setImageResource(R.drawable.activity_unselected);
		activityText.setTextColor(Color.parseColor("#82858b"));
		trainingImage.setImageResource(R.drawable.training_unselected);
		trainingText.setTextColor(Color.parseColor("#82858b"));
		discoveryImage.setImageResource(R.drawable.discovery_unselected);
		discoveryText.setTextColor(Color.parseColor("#82858b"));
		settingImage.setImageResource(R.drawable.setting_unselected);
		settingText.setTextColor(Color.parseColor("#82858b"));
	}

	/**
	 * Hides every fragment that has already been created.
	 * 
	 * @param transaction
	 *            transaction the hide operations are added to
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Null checks skip fragments never created, so hides are queued only for fragments already
		// added.
		if (activityFragment != null) {
			transaction.hide(activityFragment);
		}
		if (trainFragment != null) {
			transaction.hide(trainFragment);
		}
		if (discoveryFragment != null) {
			transaction.hide(discoveryFragment);
		}
		if (personCenterFragment != null) {
			transaction.hide(personCenterFragment);
		}
		if (deptCenterFragment != null) {
			transaction.hide(deptCenterFragment);
		}
		if (storeCenterFragment != null) {
			transaction.hide(storeCenterFragment);
		}
	}	
}
