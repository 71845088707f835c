package org.elvivio.WidgetSkinsManager;

public final class R {
	public static final class color {
		public static final int transparent=0x7f08000b;
		public static final int black=0x7f08000c;
		public static final int white=0x7f08000d;
		public static final int grey=0x7f08000e;
		public static final int semi_white=0x7f08000f;
		public static final int semi_black=0x7f080010;
		public static final int red=0x7f080011;
		public static final int green=0x7f080012;
		public static final int dark_red=0x7f080013;
		public static final int green_info_background=0x7f080014;
		public static final int dark_green=0x7f080015;
	}

	public static final class drawable {
		public static final int color_picker_frame = 0x7f02000f;
		public static final int color_picker_wheel = 0x7f020010;
		public static final int ic_launcher=0x7f02004d;
		public static final int skm_divider_horizontal_bright=0x7f02007a;
		public static final int skm_modifier_background=0x7f02007b;
	}

	public static final class id {
		public static final int preview = 0x7f06000e;
		public static final int hue = 0x7f06000f;
		public static final int saturation = 0x7f060010;
		public static final int value = 0x7f060011;
		public static final int alpha = 0x7f060012;
		public static final int hex = 0x7f060013;
		public static final int widget_size_modifier_view_land=0x7f0600cf;
		public static final int skm_skin_list=0x7f0600c2;
		public static final int skm_btn_type=0x7f0600c3;
		public static final int skm_btn_update_list=0x7f0600c4;
		public static final int skm_btn_done=0x7f0600c5;
		public static final int icon_preview=0x7f0600c6;
		public static final int toptext=0x7f0600c7;
		public static final int bottomtext=0x7f0600c8;
		public static final int installed=0x7f0600c9;
		public static final int version=0x7f0600ca;
		public static final int rating=0x7f0600cb;
		public static final int widget_size_modifier_preview=0x7f0600cc;
		public static final int widget_size_modifier_view_type=0x7f0600cd;
		public static final int widget_size_modifier_view_port=0x7f0600ce;
		public static final int widget_size_modifier_view_size1=0x7f0600d0;
		public static final int widget_size_modifier_height_minus=0x7f0600d1;
		public static final int widget_size_modifier_height=0x7f0600d2;
		public static final int widget_size_modifier_height_plus=0x7f0600d3;
		public static final int widget_size_modifier_view_size2=0x7f0600d4;
		public static final int widget_size_modifier_width_minus=0x7f0600d5;
		public static final int widget_size_modifier_width=0x7f0600d6;
		public static final int widget_size_modifier_width_plus=0x7f0600d7;
		public static final int widget_size_modifier_transparency=0x7f0600d8;
		public static final int widget_size_modifier_cancel=0x7f0600d9;
		public static final int widget_size_modifier_ok=0x7f0600da;
	}

	public static final class layout {
		public static final int color_picker=0x7f030002;
		public static final int skin_manager=0x7f03001c;
		public static final int skin_manager_item=0x7f03001d;
		public static final int skm_modifier=0x7f03001e;
	}

	public static final class string {
		public static final int app_name=0x7f09001d;
		public static final int title_skin_manager=0x7f09001e;
		public static final int common_info_no_available_short=0x7f09001f;
		public static final int common_unknow=0x7f090021;
		public static final int common_ok = 0x7f090020;
		public static final int common_error=0x7f090022;
		public static final int common_sent=0x7f090024;
		public static final int skm_title=0x7f090034;
		public static final int common_warning=0x7f090026;
		public static final int common_please_wait=0x7f090025;
		public static final int common_cancel = 0x7f090023;
		public static final int common_retreiving_data=0x7f090027;
		public static final int common_enabled=0x7f090028;
		public static final int common_disabled=0x7f090029;
		public static final int common_yes=0x7f09002a;
		public static final int common_no=0x7f09002b;
		public static final int common_no_subject=0x7f09002c;
		public static final int common_next=0x7f09002d;
		public static final int common_previous=0x7f09002e;
		public static final int color_a=0x7f090033;
		public static final int color_dialog_title=0x7f09002f;
		public static final int color_h=0x7f090030;
		public static final int color_s=0x7f090031;
		public static final int color_v=0x7f090032;
		public static final int skm_sdcard_pb=0x7f090038;
		public static final int skm_dwnld_done=0x7f090035;
		public static final int skm_dwnld_failure=0x7f090036;
		public static final int skm_dwnld_sdcard_pb=0x7f090037;
		public static final int skm_btn_done=0x7f090039;
		public static final int skm_btn_ok=0x7f09003a;
		public static final int skm_btn_cancel = 0x7f09003b;
		public static final int skm_help=0x7f09003c;
		public static final int skm_btn_type=0x7f09004c;
		public static final int skm_btn_update_list=0x7f09004b;
		public static final int skm_btn_icons=0x7f09004a;
		public static final int skm_btn_backgrounds=0x7f090049;
		public static final int skm_not_for_background=0x7f09004d;
		public static final int skm_install_status_installed = 0x7f090045;
		public static final int skm_install_status_not_installed=0x7f090046;
		public static final int skm_install_status_applied=0x7f090047;
		public static final int skm_should_install=0x7f090048;
		public static final int skm_ctx_menu_install=0x7f09003d;
		public static final int skm_ctx_menu_upgrade=0x7f09003e;
		public static final int skm_ctx_menu_remove=0x7f09003f;
		public static final int skm_ctx_menu_select=0x7f090040;
		public static final int skm_ctx_menu_transparency=0x7f090041;
		public static final int skm_ctx_menu_preview=0x7f090042;
		public static final int skm_ctx_menu_size_adjuster=0x7f090043;
		public static final int skm_ctx_menu_contribute=0x7f090044;
		public static final int skm_pb_download=0x7f09004e;
		public static final int skm_pb_download_list=0x7f09004f;
		public static final int skm_pb_list_skins=0x7f090050;
		public static final int skm_option_menu_remove_all=0x7f090051;
		public static final int skm_select=0x7f090052;
		public static final int skm_ignore=0x7f090053;
		public static final int skm_widget_size_modifier_port=0x7f090054;
		public static final int skm_widget_size_modifier_land=0x7f090055;
		public static final int skm_widget_size_modifier_height=0x7f090056;
		public static final int skm_widget_size_modifier_width=0x7f090057;
		public static final int skm_type=0x7f090058;
		public static final int skm_type_official = 0x7f090059;
		public static final int skm_type_beta=0x7f09005a;
		public static final int skm_type_my_skins=0x7f09005b;
	}

	public static final class style {
		public static final int SkmListView=0x7f0a0003;
		public static final int SkmItemTitle=0x7f0a0004;
		public static final int SkmItemSubTitle=0x7f0a0005;
		public static final int SkmItemSubSubTitle=0x7f0a0006;
		public static final int SkmItemSubTitleBold=0x7f0a0007;
		public static final int Theme_LightThemeSelector=0x7f0a0008;
		public static final int ButtonBar=0x7f0a0009;
		public static final int ButtonBarButton=0x7f0a000a;
		public static final int TabWidget=0x7f0a000b;
	}
}
