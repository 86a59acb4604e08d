/*
 * Holds the display data and status flags of one BLE device for a list. ALPHA_COMPARATOR sorts
 * entries by mName with a locale-sensitive Collator. isContainName and isContainAddr test exact,
 * case-sensitive equality and answer false while their field is null.
 */
package org.cocos2dx.cpp.ble;

import java.text.Collator;
import java.util.Comparator;

public class ListDeviceInfo {

	/* 이름 */
	private String mName = null;
	/* 축약이름 */
	private String mShortName = null;
	/* RSSI(수신 신호 강도) */
	private int mRssi = 0;
	/* 블루투스 주소 */
	private String mAddress = null;
	/* 체크 상태 */
	private boolean mChecked = false;
	/* 연결목록에 있는지 없는지 */
	private int mState = -1;
	/* 연결 상태 */
	private boolean mConn = false;
	/* DB 상태 */
	private boolean mDBState = false;
	
	/**
	 * The Collator takes the default locale when the class loads. Both names must be set before
	 * sorting, since they go straight to the Collator.
	 */
	public static final Comparator<ListDeviceInfo> ALPHA_COMPARATOR = new Comparator<ListDeviceInfo>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(ListDeviceInfo object_1, ListDeviceInfo object_2) {
			return sCollator.compare(object_1.mName, object_2.mName);
		}
	};

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getShortName() {
		return mShortName;
	}

	public void setShortName(String name) {
		mShortName = name;
	}

	public int getRssi() {
		return mRssi;
	}

	public void setRssi(int value) {
		mRssi = value;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String addr) {
		mAddress = addr;
	}
	
	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}
	
	public boolean getConnect() {
		return mConn;
	}

	public void setConnect(boolean conn) {
		mConn = conn;
	}
	
	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}
	
	public boolean getDBState() {
		return mDBState;
	}

	public void setDBState(boolean dbState) {
		mDBState = dbState;
	}

	/**
	 * Despite the name, this compares whole strings: "AB" matches only "AB", and a null argument
	 * gives false.
	 */
	public boolean isContainName(String name) {
		if (mName == null) {
			return false;
		}
		if (mName.equals(name)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same exact match as isContainName, applied to the Bluetooth address.
	 */
	public boolean isContainAddr(String addr) {
		if (mAddress == null) {
			return false;
		}
		if (mAddress.equals(addr)) {
			return true;
		}
		return false;
	}
}
