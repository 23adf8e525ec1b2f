package com.lanvenix.ilightr;

/**
 * This class provides access to all resources.
 */
public final class R
{
	public static final class array
	{
		public static final int sparks = 0x7f060000;
		public static final int sparks_values = 0x7f060001;
	}

	public static final class attr
	{
	}

	public static final class drawable
	{
		public static final int black = 0x7f020000;

		public static final int flame = 0x7f020001;
		public static final int icon = 0x7f020002;
		public static final int lighterbody1 = 0x7f020003;
		public static final int lighterbody2 = 0x7f020004;
		public static final int lighterbody3 = 0x7f020005;
		public static final int lighterfull1 = 0x7f020006;
		public static final int lighterfull2 = 0x7f020007;
		public static final int lighterfull3 = 0x7f020008;
		public static final int lighterlid1 = 0x7f020009;
		public static final int lighterlid2 = 0x7f02000a;
		public static final int lighterlid3 = 0x7f02000b;
		
		public static final int menu_cases = 0x7f02000c;
		public static final int menu_settings = 0x7f02000d;
		
		public static final int spark = 0x7f02000e;
		public static final int sparker = 0x7f02000f;
		public static final int sparkerhighlight = 0x7f020010;
		
		public static final int spring = 0x7f020011;
	}

	public static final class layout
	{
		public static final int gallery = 0x7f030000;

		public static final int main = 0x7f030001;
		public static final int title_video = 0x7f030002;
	}

	public static final class id
	{
		public static final int gallery = 0x7f090001;
		public static final int gallery_layout = 0x7f090000;
		public static final int surface = 0x7f090002;
	}

	public static final class raw
	{
		public static final int lidclosefull = 0x7f050000;
		public static final int lidclosehalf = 0x7f050001;
		public static final int lidopenfull = 0x7f050002;
		public static final int lidopenhalfbegin = 0x7f050003;
		public static final int lidopenhalfend = 0x7f050004;
		
		public static final int sparker = 0x7f050005;
		
		public static final int title = 0x7f050006;
	}

	public static final class string
	{
		public static final int app_name = 0x7f070000;
		public static final int menuitem_settings = 0x7f070001;

		public static final int exit = 0x7f070002;

		public static final int cases = 0x7f070003;

		public static final int case_selection = 0x7f070004;
		public static final int case_selection_summary = 0x7f070005;
		public static final int show_title_video = 0x7f070006;
		public static final int show_title_video_summary = 0x7f070007;
		public static final int spark_chance = 0x7f070008;
		public static final int spark_chance_summary = 0x7f070009;
		public static final int sounds_effects = 0x7f07000a;
		public static final int sounds_effects_summary = 0x7f07000b;
		public static final int check_case_updates = 0x7f07000c;
		public static final int check_case_updates_summary = 0x7f07000d;
		public static final int ok = 0x7f07000e;
		public static final int cancel = 0x7f07000f;
		public static final int information = 0x7f070011;
		public static final int error = 0x7f070012;
		public static final int install = 0x7f070010;
		public static final int checking = 0x7f070013;
		public static final int updates_available = 0x7f070014;
		public static final int updates_not_available = 0x7f070015;
		public static final int update_bg = 0x7f070016;
		
		public static final int network_error = 0x7f070017;
		
		public static final int update_inprogress = 0x7f070018;
		
		public static final int upgrade_required = 0x7f070019;
		public static final int sdcard_required = 0x7f07001a;
		
		
	}

	public static final class style
	{
		public static final int Theme_NoBackground = 0x7f080000;
	}

	public static final class xml
	{
		public static final int lighter_pack_default = 0x7f040000;

		public static final int preferences = 0x7f040001;
	}
}
