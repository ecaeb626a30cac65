/*
 * Hosts a grid of tappable entries that each open another screen pointed at the server whose
 * address is stored under "ServerIP" in the "userInfo" shared preferences. onCreateView inflates
 * the layout, binds each field and its click handler through the ViewInject annotations, and loads
 * the preferences. Every click handler reads the address afresh, builds one or more URLs on that
 * host, and starts ActivityNearActivity, MapActivity or WebActivity with those URLs and a title as
 * extras. Clicks rely on onCreateView having run first, because that is where sharePref is
 * assigned.
 */
package com.jalmetor;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class DiscoveryFragment extends Fragment {
	
	/**
	 * The click attribute names the handler method by string, so renaming a handler below also
	 * means changing the matching string here.
	 */
	@ViewInject(id = R.id.layoutActivityNear,click ="layoutActivityNear_Click")
	View layoutActivityNear;
	@ViewInject(id = R.id.layoutTrainNear,click ="layoutTrainNear_Click")
	View layoutTrainNear;
	@ViewInject(id = R.id.layoutMap,click ="layoutMap_Click")
	View layoutMap;	
	@ViewInject(id = R.id.layoutYg,click ="layoutYg_Click")
	View layoutYg;
	@ViewInject(id = R.id.layoutHelp,click ="layoutHelp_Click")
	View layoutHelp;
	@ViewInject(id = R.id.layoutDonate,click ="layoutDonate_Click")
	View layoutDonate;
	
	@ViewInject(id = R.id.layoutNews,click ="layoutNews_Click")
	View layoutNews;
	@ViewInject(id = R.id.layoutZCNews,click ="layoutZCNews_Click")
	View layoutZCNews;
	@ViewInject(id = R.id.layoutBlog,click ="layoutBlog_Click")
	View layoutBlog;
	@ViewInject(id = R.id.layoutWelfareShow,click ="layoutWelfareShow_Click")
	View layoutWelfareShow;
	
	@ViewInject(id = R.id.layoutScoreStore,click ="layoutScoreStore_Click")
	View layoutScoreStore;
	@ViewInject(id = R.id.layoutUnion,click ="layoutUnion_Click")
	View layoutUnion;	
	
	
	/**
	 * Holds the inflated root so the injector can find each annotated id inside it.
	 */
	View view;
	/**
	 * Stays null until onCreateView runs, and every handler dereferences it.
	 */
	SharedPreferences sharePref = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_discovery, container, false);
		
	    // Must follow the inflate call: the injector looks up the annotated ids in view and
	    // attaches the click handlers named in the annotations.
	    FinalActivity.initInjectedView(this, view);
	    // Only the preferences object is kept; ServerIP is read inside each handler, so a changed
	    // address takes effect on the next tap without recreating the fragment.
	    sharePref = this.getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		return view;
	}
	
	public void layoutActivityNear_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		// {Lng} and {Lat} are left as literal placeholders; this fragment never fills them in.
		String dataUrl = "http://"+ServerIP+"/Mobile/Service/activityNearList.do?Lng={Lng}&Lat={Lat}";
		String filterUrl = "http://"+ServerIP+"/Mobile/Web/activityNearFilter.do";
		Intent intent = new Intent(getActivity(), ActivityNearActivity.class);
		intent.putExtra("dataUrl", dataUrl);
		intent.putExtra("filterUrl", filterUrl);
		// ActivityNearActivity is shared with the training list, which passes "2"; the two
		// handlers differ only in endpoint paths and this value.
		intent.putExtra("dataType", "1");
		startActivity(intent);
	}
	public void layoutTrainNear_Click(View v){
        String ServerIP = sharePref.getString("ServerIP", "");
        String dataUrl = "http://"+ServerIP+"/Mobile/Service/trainNearList.do?Lng={Lng}&Lat={Lat}";
        String filterUrl = "http://"+ServerIP+"/Mobile/Web/trainNearFilter.do";
        Intent intent = new Intent(getActivity(), ActivityNearActivity.class);
        intent.putExtra("dataUrl", dataUrl);
        intent.putExtra("filterUrl", filterUrl);
        intent.putExtra("dataType", "2");
        startActivity(intent);
	}
	public void layoutMap_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), MapActivity.class);
		
		
		// MapActivity receives the same dataUrl and filterUrl pair as the nearby lists, using
		// department endpoints and no dataType.
		String dataUrl = "http://"+ServerIP+"/Mobile/Service/deptNearList.do?Lng={Lng}&Lat={Lat}";
		String filterUrl = "http://"+ServerIP+"/Mobile/Web/deptNearFilter.do";
		
		intent.putExtra("dataUrl", dataUrl);
		intent.putExtra("filterUrl", filterUrl);
		
		startActivity(intent);
	}
	public void layoutYg_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		String url = "http://"+ServerIP+"/Mobile/Web/starsList.do";
		
		// The single-page form of WebActivity takes just a url and a title.
		intent.putExtra("url", url);
		intent.putExtra("title", "优秀志愿者");
		
		startActivity(intent);
	}	
	
	
	public void layoutHelp_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		String url_1 = "http://"+ServerIP+"/Mobile/Member/assistList.do";
		String url_2 = "http://"+ServerIP+"/Mobile/Member/donateList.do";
		
		// Instead of url, this passes tabBarInfo, a JavaScript-style array with single-quoted
		// strings in which each entry pairs a tab title with its full URL; here the two tabs are
		// the assist and donate lists.
		intent.putExtra("tabBarInfo",  "[{title:'我要求助',url:'"+url_1+"'},{title:'我要捐助',url:'"+url_2+"'}]");
		intent.putExtra("title", "求助中心");
		
		startActivity(intent);
	}
	public void layoutDonate_Click(View v){
		
		
	}
	
	public void layoutNews_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
	
		// Both tabs hit the same newsList endpoint and differ only in ItemId, 128 for the first
		// tab and 129 for the second.
		String url_1 = "http://"+ServerIP+"/Mobile/Web/newsList.do?ItemId=128";
		String url_2 = "http://"+ServerIP+"/Mobile/Web/newsList.do?ItemId=129";
		
		intent.putExtra("tabBarInfo",  "[{title:'公告',url:'"+url_1+"'},{title:'动态',url:'"+url_2+"'}]");
		intent.putExtra("title", "志愿快讯");
		
		startActivity(intent);

	}	
	
	public void layoutZCNews_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		// Same newsList endpoint as the news tabs, with ItemId 222 shown as a single page.
		String url = "http://"+ServerIP+"/Mobile/Web/newsList.do?ItemId=222";
		
		intent.putExtra("url", url);
		intent.putExtra("title", "众筹资讯");
		
		startActivity(intent);

	}		
	
	public void layoutBlog_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		// Again the newsList endpoint, here with ItemId 330.
		String url = "http://"+ServerIP+"/Mobile/Web/newsList.do?ItemId=330";
		
		intent.putExtra("url", url);
		intent.putExtra("title", "志愿博客");
		
		startActivity(intent);

	}		
	
	public void layoutWelfareShow_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		String url = "http://"+ServerIP+"/Mobile/Web/blogList.do";
		
		intent.putExtra("url", url);
		intent.putExtra("title", "公益秀");
		
		startActivity(intent);

	}		
	

	public void layoutScoreStore_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		String url = "http://"+ServerIP+"/Mobile/Web/goodsRedeemList.do";
		
		intent.putExtra("url", url);
		intent.putExtra("title", "积分商城");
		
		startActivity(intent);

	}		
	
	public void layoutUnion_Click(View v){
		String ServerIP = sharePref.getString("ServerIP", "");
		Intent intent = new Intent(getActivity(), WebActivity.class);
		
		
		String url = "http://"+ServerIP+"/Mobile/Web/storeList.do";
		
		intent.putExtra("url", url);
		intent.putExtra("title", "公益联盟");
		
		startActivity(intent);

	}		
	
	
}
