/*
 * Checks that ListDeviceInfo.ALPHA_COMPARATOR orders devices by name, and that the name and
 * address matchers need the whole string. The matchers return false on an instance with neither
 * value set.
 */
package org.cocos2dx.cpp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListDeviceInfoTest {

	private static ListDeviceInfo device(String name, String address) {
		ListDeviceInfo info = new ListDeviceInfo();
		info.setName(name);
		info.setAddress(address);
		return info;
	}

	@Test
	public void sortsByNameAndMatchesExactNameAndAddress() {
		List<ListDeviceInfo> list = Arrays.asList(device("Sensor C", "03"), device("Sensor A", "01"),
				device("Sensor B", "02"));
		// Sorting Sensor C, A and B puts address 01 first and 03 last.
		list.sort(ListDeviceInfo.ALPHA_COMPARATOR);
		assertEquals("01", list.get(0).getAddress());
		assertEquals("03", list.get(2).getAddress());

		ListDeviceInfo info = list.get(0);
		assertTrue(info.isContainName("Sensor A"));
		// A prefix is not a match: only the exact name is.
		assertFalse(info.isContainName("Sensor"));
		assertTrue(info.isContainAddr("01"));
		assertFalse(info.isContainAddr("1"));
		assertFalse(new ListDeviceInfo().isContainName("Sensor A"));
		assertFalse(new ListDeviceInfo().isContainAddr("01"));
	}
}
