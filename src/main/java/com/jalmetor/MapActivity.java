/*
 * Shows a map of places fetched from a server near the user's position and lets the user open one
 * as a driving route. The location client delivers a fix about once a second to
 * MyLocationListener. The listener stores the fix, centers the map on the first one, and calls
 * bindLocations. bindLocations fills LocationList from JSON, then showTips redraws the legend and
 * showMarkers redraws the markers. A marker tap finds its record by the index stored on the
 * marker, fills the info panel and sets ActiveLocation; the navigation panel combines that record
 * with MyLocation into a route request. The filter button opens a web page whose returned value
 * replaces the list URL and triggers a reload.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FinalActivity { 
	MapView mMapView;// 地图控件
	BaiduMap mBaiduMap;// 地图
	/**
	 * Created at field initialisation so it already exists when initControls registers it with the
	 * location client.
	 */
	public MyLocationListener myListener = new MyLocationListener();
	LocationClient mLocClient;// 定位客户端
	/**
	 * The first fix clears this, so only that fix moves the camera; later fixes update the
	 * position dot without panning.
	 */
	boolean isFirstLoc = true;// 是否第一次定位
	/**
	 * Latest fix, null until the first callback; navigation and a filter result both read it.
	 */
	BDLocation MyLocation;
	/**
	 * URL template for the place list: bindLocations substitutes the literal {Lng} and {Lat}
	 * tokens, and a filter result replaces the whole template.
	 */
	String dataUrl="";//列表URL
	/**
	 * The filter button is shown only when this is non-null and non-empty.
	 */
	String filterUrl="";//筛选URL

	LinearLayout layoutMapinfo;//弹出地址信息布局
	TextView tvLocationTitle;//地址标题
	TextView tvLocationAddress;//地址
	TextView tvLocationPhone;//电话
    LinearLayout layoutNavi;
    LinearLayout layoutTips;
	
	/**
	 * Parallel to BitmapLocRes: index color-1 picks the same loc_N drawable, here as a map icon
	 * and there as a legend image, so a COLOR value must lie in 1 to 9.
	 */
	BitmapDescriptor[] BitmapDescriptorLoc;
	int[] BitmapLocRes;
	
	TextView btnText_1;
	
	String showButton="";
	SharedPreferences sharePref = null;
	
    /**
     * Rebuilt on each successful fetch; the index stored on each marker points into this list.
     */
    private List<DLLocation> LocationList = new ArrayList<MapActivity.DLLocation>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//在使用SDK各组件之前初始化context信息，传入ApplicationContext（请保证该方法只调用一次）。
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map);
		
		sharePref = super.getSharedPreferences("userInfo", MODE_PRIVATE); 
        Intent it = super.getIntent();

        dataUrl = it.getStringExtra("dataUrl");
        filterUrl = it.getStringExtra("filterUrl");

		initControls();
	}



	private void initControls() {
		
		BitmapLocRes = new int[]{R.drawable.loc_1,R.drawable.loc_2,R.drawable.loc_3,R.drawable.loc_4,R.drawable.loc_5,R.drawable.loc_6,R.drawable.loc_7,R.drawable.loc_8,R.drawable.loc_9};
		BitmapDescriptorLoc = new BitmapDescriptor[] {BitmapDescriptorFactory.fromResource(R.drawable.loc_1),BitmapDescriptorFactory.fromResource(R.drawable.loc_2),BitmapDescriptorFactory.fromResource(R.drawable.loc_3)
				,BitmapDescriptorFactory.fromResource(R.drawable.loc_4),BitmapDescriptorFactory.fromResource(R.drawable.loc_5),BitmapDescriptorFactory.fromResource(R.drawable.loc_6)
				,BitmapDescriptorFactory.fromResource(R.drawable.loc_7),BitmapDescriptorFactory.fromResource(R.drawable.loc_8),BitmapDescriptorFactory.fromResource(R.drawable.loc_9)
				};
		//默认中心位置 22.583705 113.088185
		 mMapView = (MapView) findViewById(R.id.bmapView);
	     mBaiduMap = mMapView.getMap();
	     // Zoom 15 on a fixed point, kept until the first fix recenters the map.
	     MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(22.583705,113.088185),15);
		mBaiduMap.animateMapStatus(u);
		  // 开启定位图层
	    mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型"bd09ll"
        // Requests a fix every 1000 ms, and each fix triggers another list fetch.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        
        // 标记点击事件处理
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Centers the map on the tapped marker before showing its details.
				LatLng ll = new LatLng(marker.getPosition().latitude,marker.getPosition().longitude);
  				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				Bundle b = marker.getExtraInfo();
				// LocationIndex is the position in LocationList at the time the markers were
				// drawn; showMarkers clears the map before re-adding markers, so indexes stay in
				// step with the current list.
				ActiveLocationIndex = b.getInt("LocationIndex");
				DLLocation loc = LocationList.get(ActiveLocationIndex);
				ActiveLocation = loc;
                tvLocationTitle.setText(loc.name);
    			tvLocationAddress.setText("地址："+loc.address);
    			tvLocationPhone.setText("电话："+loc.phone);
    			layoutMapinfo.setVisibility(View.VISIBLE);
				// Returning true marks the tap as handled by this listener.
				return true;
			}
        });
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBack_Click);
        
        layoutMapinfo = (LinearLayout) findViewById(R.id.layoutMapinfo);
        // 拦截点击，避免穿透到地图
        layoutMapinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
        tvLocationTitle = (TextView) findViewById(R.id.tvLocationTitle);//地址标题
		tvLocationAddress = (TextView) findViewById(R.id.tvLocationAddress);//地址
		tvLocationPhone = (TextView) findViewById(R.id.tvLocationPhone);//电话
		
		layoutNavi = (LinearLayout) findViewById(R.id.layoutNavi);
		layoutNavi.setOnClickListener(layoutNavi_Click);
		
		layoutTips = (LinearLayout) findViewById(R.id.layoutTips);
		
		btnText_1 = (TextView) findViewById(R.id.btnText_1);
		btnText_1.setOnClickListener(btnText_1_Click);
		if(filterUrl!=null && !filterUrl.equals("")){
			btnText_1.setVisibility(View.VISIBLE);
		}
	     
	}
	
	View.OnClickListener layoutNavi_Click = new View.OnClickListener() { 
		
		@Override
		public void onClick(View arg0) {
			//百度地图启动导航
			LatLng pt_start = new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude());
			DLLocation loc = ActiveLocation;
			LatLng pt_end = new LatLng(loc.lat, loc.lng);
			RouteParaOption para = new RouteParaOption()
			.startPoint(pt_start).startName("我的位置").endPoint(pt_end).endName(loc.name);

			try {
			    // Throws when the map app is missing or too old, so the catch offers to install it
			    // instead.
			    BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, MapActivity.this);
			} catch (Exception e) {
				showDialog();
			}
		}
	};

	View.OnClickListener btnBack_Click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) { 
			finish();
		}
	};
	
	/**
	 * Loads the place list for a position given as strings. For example, a template ending in
	 * x={Lng}&y={Lat}, called with 113.08 and 22.58, ends in x=113.08&y=22.58.
	 */
	private void bindLocations(String Lng,String Lat){
		String url = dataUrl.replace("{Lng}", Lng).replace("{Lat}", Lat);
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			
			@Override
			public void onStart() { 
			}
			
			@Override
			public void onSuccess(String result) {
				// A response whose "result" is not 0, or that is not JSON, leaves LocationList and
				// the map unchanged.
				if(result!=null){
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("result");
				      if (retCode == 0) {
				    	  JSONArray ja = jsonObject.getJSONArray("data");
				    	  // The list is cleared only after a success code, so a failed fetch keeps
				    	  // the old places.
				    	  LocationList.clear();
				    	  
				    	  for(int i=0;i<ja.length();i++){
				    		  // Each entry is parsed on its own: an entry with a missing key or a
				    		  // non-numeric LAT or LNG is logged and skipped, and the rest are
				    		  // kept.
				    		  try{
				    		  JSONObject tempObj = ja.getJSONObject(i);
				    		  DLLocation d = new DLLocation();
				    		  d.name = tempObj.getString("NAME");
				    		  d.address = tempObj.getString("ADDRESS");
				    		  d.phone = tempObj.getString("TEL");
				    		  d.lat = Double.valueOf(tempObj.getString("LAT"));
				    		  d.lng = Double.valueOf(tempObj.getString("LNG"));
				    		  d.typename = tempObj.getString("TYPENAME");
				    		  d.color = tempObj.getInt("COLOR");
				    		  LocationList.add(d);
				    		  }
				    		  catch(Exception ex){
				    			  Log.i("MyLog", ex.getMessage());
				    		  }
				    	  }
				    	  // Legend first, then markers, both drawn from the new list.
				    	  showTips();
				    	  showMarkers();
				      } 
				} catch (JSONException e) {
					Log.i("MyLog", e.getMessage());
				}
				}
			}
			
			// 失败
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Only reports the failure; the previous places stay on the map.
				Toast.makeText(MapActivity.this, "读取地理信息失败", Toast.LENGTH_LONG).show();
			}
		});

	}
	
	/**
	 * Builds one legend row per distinct typename, in first-seen order, using the icon of the
	 * first place of that type. For example, types A (color 2), B (color 3), A (color 5) give two
	 * rows: A with loc_2 and B with loc_3.
	 */
	private void showTips(){
		// Rows from the previous list are removed first.
		layoutTips.removeAllViews();
		List<String> tmpList = new ArrayList<String>();
		for(int i=0;i<LocationList.size();i++){
			String typename = LocationList.get(i).typename;
			if(tmpList.contains(typename)==false){
				tmpList.add(typename);
				LinearLayout layout = new LinearLayout(this);
				int px = MapActivity.dip2px(2);
				layout.setPadding(px, px, px, px);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(param);
				ImageView iv = new ImageView(this);
				iv.setImageResource(BitmapLocRes[LocationList.get(i).color-1]);
				LinearLayout.LayoutParams ivparams = new LinearLayout.LayoutParams(dip2px(17), dip2px(17));
				iv.setLayoutParams(ivparams);
				layout.addView(iv);
				TextView tv = new TextView(this);
				tv.setText(typename);
				tv.setLayoutParams(param);
				tv.setTextSize(13);
				tv.setTextColor(Color.parseColor("#666666"));
				layout.addView(tv);
				layoutTips.addView(layout);
			}
		}
	}
	
	/**
	 * Converts dp to pixels using the system display density, rounding to the nearest pixel. For
	 * example, 17 dp at density 1.5 gives 17*1.5+0.5 = 26.0, so 26 px; at density 2 it gives 34.5,
	 * so 34 px.
	 */
	public static int dip2px(float dipValue){
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dipValue * scale + 0.5f);
    }
	
	
	/**
	 * Replaces all overlays with one marker per place, tagging each marker with its list index so
	 * a tap can find its record.
	 */
	private void showMarkers(){
		mBaiduMap.clear();
		for(int i=0;i<LocationList.size();i++){
			LatLng point = new LatLng(LocationList.get(i).lat, LocationList.get(i).lng);
			OverlayOptions option1 = new MarkerOptions().position(point).icon(BitmapDescriptorLoc[LocationList.get(i).color-1]);
			Marker mMarker = (Marker) mBaiduMap.addOverlay(option1);
			 Bundle b = new Bundle();
			 b.putInt("LocationIndex", i);
			 mMarker.setExtraInfo(b);
		}
	
	}
	/**
	 * Offered when route planning fails; confirming sends the user to get the latest map app.
	 */
	public void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		                      OpenClientUtil.getLatestBaiduMapApp(MapActivity.this);
		    }
		        });

		        builder.setNegativeButton("取消",
		    new android.content.DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });

		        builder.create().show();
		    }
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// Kept for navigation and for reloading after a filter result.
			MyLocation = location;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
			
			// Runs on every fix, so the list is fetched again about once a second around the
			// current position; longitude goes first to match the parameter order.
			bindLocations(String.valueOf(location.getLongitude()),String.valueOf(location.getLatitude()));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		// Destroys the map view after location updates stop; setting it to null makes the listener
		// ignore any late fix.
		mMapView.onDestroy();
		mMapView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}
	
	View.OnClickListener btnText_1_Click = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			Intent it = new Intent (MapActivity.this , WebActivity.class);
			it.putExtra("url",filterUrl); 
			it.putExtra("title", "机构搜索");
			startActivityForResult(it,1);
		}};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only the result code is checked, so any request that returns RESULT_OK is treated as a
		// filter result carrying a new list URL.
		switch(resultCode){
		case RESULT_OK :
			String returnValue = data.getStringExtra("returnValue");
			dataUrl = returnValue;
			// Hides the panel, since its record may not be in the reloaded list.
			layoutMapinfo.setVisibility(View.GONE);
			if (MyLocation == null) {
				// 尚未定位，定位回调时会按新的URL加载
				break;
			}
			LatLng ll = new LatLng(MyLocation.getLatitude() , MyLocation.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
			// Reloads using the new template around the last fix.
			bindLocations(String.valueOf(MyLocation.getLongitude()),String.valueOf(MyLocation.getLatitude()));
			  
			break; 
		} 
	} 
	
	
	//活动的位置列表中的索引
	private int ActiveLocationIndex;
	// The record shown in the info panel; the list may be reloaded since
	private DLLocation ActiveLocation;
	/**
	 * Record of one place as parsed from the server; color selects its icon and must be 1 to 9.
	 */
	private class DLLocation{
		public String name;
		public String address;
		public String phone;
		public Double lng;
		public Double lat;
		public int color;
		public String typename;
		
	}
}
