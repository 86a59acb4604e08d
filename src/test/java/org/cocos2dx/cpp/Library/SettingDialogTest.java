/*
 * Builds SettingDialog in each of its constructor forms against an activity from Phone.start and
 * shows it. Each test checks which layout and separator are visible, the picker ranges and values,
 * and which buttons get listeners. Time and float dialogs use the two-wheel layout_double with a
 * colon or a point; the int dialog uses the single wheel in layout_single.
 */
package org.cocos2dx.cpp.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.zemita.sw.zess.scoreboard.R;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Phone;
import org.cocos2dx.cpp.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {

	private AppActivity activity;
	/**
	 * Set by the two listeners below, index 0 for the left button and 1 for the right, so a test
	 * can see which buttons fired.
	 */
	private final boolean[] clicked = new boolean[2];
	private final View.OnClickListener left = v -> clicked[0] = true;
	private final View.OnClickListener right = v -> clicked[1] = true;

	@Before
	public void setUp() {
		activity = Phone.start().get();
	}

	private static int visibility(SettingDialog dialog, int id) {
		return dialog.findViewById(id).getVisibility();
	}

	private static ZessNumberPicker picker(SettingDialog dialog, int id) {
		return (ZessNumberPicker) dialog.findViewById(id);
	}

	@Test
	public void timeShowsMinutesAndSecondsWithTheColon() {
		SettingDialog dialog = new SettingDialog(activity, 1, "Time", 5, 30, 1, 59, 59, left, right);
		dialog.show();

		assertEquals(View.VISIBLE, visibility(dialog, R.id.layout_double));
		assertEquals(View.GONE, visibility(dialog, R.id.layout_single));
		assertEquals(View.VISIBLE, visibility(dialog, R.id.colon));
		assertEquals(View.GONE, visibility(dialog, R.id.point));
		assertEquals(59, picker(dialog, R.id.left_num).getMaxValue());

		// The value is read back from the wheels when getTimeValue is called: min stays 5 from the
		// constructor, and sec becomes the 45 set here, not the 30 passed in.
		picker(dialog, R.id.right_num).setValue(45);
		dialog.findViewById(R.id.btn_left).performClick();
		dialog.findViewById(R.id.btn_right).performClick();
		assertTrue(clicked[0] && clicked[1]);
		Utils.TIME time = dialog.getTimeValue();
		assertEquals(5, time.min);
		assertEquals(45, time.sec);
	}

	@Test
	public void floatSplitsIntoIntegerAndDecimalWithThePoint() {
		// 12.5f is split so the left wheel holds 12 and the right wheel the 5 after the point;
		// getFloatValue joins them back into 12.5.
		SettingDialog dialog = new SettingDialog(activity, 1, "Float", 12.5f, 0, 99, 9, left, right);
		dialog.show();

		assertEquals(View.VISIBLE, visibility(dialog, R.id.point));
		assertEquals(View.GONE, visibility(dialog, R.id.colon));
		assertEquals(12, picker(dialog, R.id.left_num).getValue());
		assertEquals(5, picker(dialog, R.id.right_num).getValue());
		assertEquals(12.5f, dialog.getFloatValue(), 0f);
	}

	@Test
	public void intUsesOneBoundedWheelThatWrapsFromFourValuesOnTheLargeLayout() {
		SettingDialog dialog = new SettingDialog(activity, 2, "Int", 7, 5, 8, left, right);
		dialog.show();

		ZessNumberPicker single = picker(dialog, R.id.sigle_num);
		assertEquals(View.GONE, visibility(dialog, R.id.layout_double));
		assertEquals(View.VISIBLE, visibility(dialog, R.id.layout_single));
		assertEquals(5, single.getMinValue());
		assertEquals(8, single.getMaxValue());
		assertEquals(7, dialog.getIntValue());
		// The range 5 to 8 has four values and the wheel wraps; the small dialog below, 0 to 2
		// with three values, does not.
		assertTrue(single.getWrapSelectorWheel());
		// The wheel's text field is found among its children so its text color can be checked for
		// black.
		EditText input = null;
		for (int i = 0; i < single.getChildCount(); i++) {
			if (single.getChildAt(i) instanceof EditText) {
				input = (EditText) single.getChildAt(i);
			}
		}
		assertEquals(Color.BLACK, input.getCurrentTextColor());

		SettingDialog small = new SettingDialog(activity, 1, "Int", 1, 0, 2, left, right);
		small.show();
		assertFalse(picker(small, R.id.sigle_num).getWrapSelectorWheel());
	}

	@Test
	public void titleOnlyDialogShowsTheFloatLayoutAndListensOnTheLeftButtonOnly() {
		SettingDialog dialog = new SettingDialog(activity, 2, "Title", left);
		dialog.show();

		assertEquals(View.VISIBLE, visibility(dialog, R.id.point));
		assertTrue(dialog.findViewById(R.id.btn_left).hasOnClickListeners());
		// The title-only form takes one listener, so the right button has none.
		assertFalse(dialog.findViewById(R.id.btn_right).hasOnClickListeners());
	}
}
