/*
 * Gathers Android resource ids as int fields, grouped into nested classes by resource kind: xml,
 * string, style, attr, drawable and color. Every class has a private constructor, so none is
 * instantiated and the fields are read statically, as DroneIDTool does with StringRes.app_name and
 * DrawableRes.ic_launcher.
 */
package com.galdetix.android.droneid.plugin;

public final class DroneIDResources {
	private DroneIDResources() {
	}

	public final static class XmlRes {
		/**
		 * These fields, like all the others here, are public static but not final, so they can be
		 * reassigned at run time and are not compile-time constants.
		 */
		public static int dars_preferences = 0x7f0b0000;
		private XmlRes() {
		}
	}

	public final static class StringRes {
		public static int app_desc = 0x7f080001;
		public static int app_name = 0x7f080002;
		public static int unknown = 0x7f08005a;
		public static int versionName = 0x7f08005b;
		private StringRes() {
		}
	}

	public final static class StyleRes {
		public static int AppBaseTheme = 0x7f090006;
		public static int AppTheme = 0x7f090007;
		public static int ATAKEditText = 0x7f090000;
		public static int TalvaTorTheme = 0x7f090001;
		public static int ATAKSpinner = 0x7f090002;
		public static int ATAKSpinnerDropDownItem = 0x7f090003;
		public static int ATAKSpinnerItem = 0x7f090004;
		public static int ATAKTheme = 0x7f090005;
		public static int darkButton = 0x7f090015;
		public static int FullDropdownStyle = 0x7f09000c;
		public static int PopupMenuTextAppearance = 0x7f09000d;
		public static int unpaddedButton = 0x7f090016;
		private StyleRes() {
		}
	}

	public final static class AttrRes {
		public static int auto_margin = 0x7f030000;
		public static int fontSize = 0x7f030008;
		private AttrRes() {
		}
	}

	public final static class DrawableRes {
		public static int btn_gray = 0x7f040000;
		/**
		 * Supplies the tool icon that DroneIDTool loads through getDrawable.
		 */
		public static int ic_launcher = 0x7f040007;
		public static int new_dark_button_bg = 0x7f040008;
		public static int new_dark_button_disabled = 0x7f040009;
		public static int new_dark_button_selected = 0x7f04000a;
		private DrawableRes() {
		}
	}

	public final static class ColorRes {
		public static int darker_gray = 0x7f020004;
		public static int white = 0x7f020009;
		private ColorRes() {
		}
	}
}
