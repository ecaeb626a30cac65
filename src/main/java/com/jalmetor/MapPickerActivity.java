/*
 * Lets the user pick a map coordinate and returns it to the caller as "lat,lng". If the intent
 * carries a nonzero lat, that point is marked and centered and no location client is started;
 * otherwise the client runs and the first fix centers the map. Each map tap moves the single
 * marker and stores the tapped point in lat and lng. The submit button then returns that point
 * through setResult. The activity reuses the activity_map layout, hiding the legend and
 * relabelling the filter button as submit.
 */
package com.jalmetor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import net.tsz.afinal.FinalActivity;

public class MapPickerActivity extends FinalActivity { 
	MapView mMapView;// 地图控件
	BaiduMap mBaiduMap;// 地图
	public MyLocationListener myListener = new MyLocationListener();
	LocationClient mLocClient;// 定位客户端
	boolean isFirstLoc = true;// 是否第一次定位
	BDLocation MyLocation; 
	
	TextView tvTitle;

	LinearLayout layoutLocationInfo;//弹出坐标布局
	LinearLayout layoutMapinfo;//弹出地址信息布局
	TextView tvLocationTitle;//地址标题
	TextView tvLocationAddress;//地址
	TextView tvLocationPhone;//电话
    LinearLayout layoutNavi;
    LinearLayout layoutTips;
	
	BitmapDescriptor[] BitmapDescriptorLoc;
	int[] BitmapLocRes;
	
	TextView btnText_1;
	
	/**
	 * Zero means nothing has been chosen: both the startup branch and the submit check compare lat
	 * with 0, so a latitude of exactly 0 counts as no pick.
	 */
	double lat=0;
	double lng=0;
	
	String showButton="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//在使用SDK各组件之前初始化context信息，传入ApplicationContext（请保证该方法只调用一次）。
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map);
		
        Intent it = super.getIntent();
        lat = it.getDoubleExtra("lat", 0);
        lng = it.getDoubleExtra("lng", 0);
        
		initControls();
		
		tvTitle.setText("选择坐标");
		 // mLocClient is created only in the else branch, which is why onDestroy checks the
		 // location layer before stopping the client.
		 if(lat!=0)
	     {
		      LatLng point = new LatLng(lat, lng);
		      OverlayOptions option1 = new MarkerOptions().position(point).icon(BitmapDescriptorLoc[0]);
			  mBaiduMap.addOverlay(option1);
			  MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
			  mBaiduMap.animateMapStatus(u);
			  
	     }
	     else{
	    	 // 开启定位图层
	    	  mBaiduMap.setMyLocationEnabled(true); 
	          // 定位初始化
	          mLocClient = new LocationClient(this);
	          mLocClient.registerLocationListener(myListener);
	          LocationClientOption option = new LocationClientOption();
	          option.setOpenGps(true);// 打开gps
	          option.setCoorType("bd09ll"); // 设置坐标类型"bd09ll"
	          option.setScanSpan(1000); 
	          mLocClient.setLocOption(option);
	          mLocClient.start();
	     }
	}
	  
	private void initControls() { 
		// Single-entry arrays, because the picker only ever uses loc_1.
		BitmapLocRes = new int[]{R.drawable.loc_1};
		BitmapDescriptorLoc = new BitmapDescriptor[] {BitmapDescriptorFactory.fromResource(R.drawable.loc_1)};
		//默认中心位置 22.583705 113.088185
		 mMapView = (MapView) findViewById(R.id.bmapView);
	     mBaiduMap = mMapView.getMap();
	     MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(22.583705,113.088185),15);
		mBaiduMap.animateMapStatus(u);
        mBaiduMap.setOnMapClickListener(mapClick_Click); 
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBack_Click);
        
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        layoutMapinfo = (LinearLayout) findViewById(R.id.layoutMapinfo);
		  
		layoutTips = (LinearLayout) findViewById(R.id.layoutTips);
		layoutTips.setVisibility(View.GONE);
		
		btnText_1 = (TextView) findViewById(R.id.btnText_1);
		btnText_1.setOnClickListener(btnText_1_Click);
		btnText_1.setVisibility(View.VISIBLE);
		btnText_1.setText("提交");
		
	}
	 
	View.OnClickListener btnBack_Click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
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
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("MyLog", "onDestroy");
		super.onDestroy();
		// The location layer is enabled only when the client was started, so this check keeps
		// stop() from being called on a client that was never created.
		if(mBaiduMap.isMyLocationEnabled()){
			// 退出时销毁定位
			mLocClient.stop();
			// 关闭定位图层
			mBaiduMap.setMyLocationEnabled(false);
		}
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
		Log.i("MyLog", "onPause");
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}
	
	
	BaiduMap.OnMapClickListener mapClick_Click  = new BaiduMap.OnMapClickListener() {
		
		@Override
		public void onMapClick(LatLng point) {
			// Clearing first keeps exactly one marker on the map.
			mBaiduMap.clear();   
			OverlayOptions option1 = new MarkerOptions().position(point).icon(BitmapDescriptorLoc[0]);
			mBaiduMap.addOverlay(option1);
			 MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
			  mBaiduMap.animateMapStatus(u);
			  lat = point.latitude;
			  lng = point.longitude;
		}
		 
		@Override
		public boolean onMapPoiClick(MapPoi poi) {
			// Returns false, so this listener does not mark a POI tap as handled.
			return false;
		}
	};
	
	View.OnClickListener btnText_1_Click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(lat==0){
				Toast.makeText(MapPickerActivity.this, "请点击地图上的位置选择坐标！", Toast.LENGTH_LONG).show();
				return;
			}
			// Reuses the launching intent as the result, so its other extras go back as well. For
			// example, a pick of lat 22.58 and lng 113.08 returns "22.58,113.08" under
			// returnValue.
			Intent it = getIntent();
			it.putExtra("callback" , it.getStringExtra("callback"));
			it.putExtra("returnValue" , String.valueOf(lat)+","+String.valueOf(lng));
			setResult(RESULT_OK , it);
			finish();
		}
	};
}
