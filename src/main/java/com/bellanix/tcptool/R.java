package com.bellanix.tcptool;

/**资源引用类，主要用于在工程中引用资源，如res/values/strings.xml中字符串可通过R.string.xxx引用。
 * 
 * 只读类，不要修改
 * 
 *
 */
public final class R {
	

	//属性类
	public static final class attr {
	}

	//尺寸类
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060000;
		public static final int activity_vertical_margin = 0x7f060001;
	}

	//图片源
	public static final class drawable {
		public static final int bdp_update_bg_dialog_btn = 0x7f020000;
		public static final int bdp_update_bg_dialog_content = 0x7f020001;
		public static final int bdp_update_bg_dialog_title = 0x7f020002;
		public static final int bdp_update_logo = 0x7f020003;
		public static final int bdp_update_progress_download = 0x7f020004;
		public static final int border_ll = 0x7f020005;
		public static final int ic_action_search = 0x7f020006;
		public static final int ic_launcher = 0x7f020007;
		public static final int taobao = 0x7f020008;
	}
	
	//ID
	public static final class id {
		public static final int action_settings = 0x7f08001a;
		public static final int auto_cycle = 0x7f080005;
		public static final int btn_action_1 = 0x7f080016;
		public static final int btn_clear = 0x7f080002;
		public static final int btn_send = 0x7f080008;
		public static final int checkBoxAutoSend = 0x7f080004;
		public static final int checkBox_LocalPort = 0x7f08000f;
		public static final int checkBox_RX = 0x7f080001;
		public static final int checkBox_TX = 0x7f080006;
		public static final int conn_btn = 0x7f080011;
		public static final int content = 0x7f080012;
		public static final int ip_et = 0x7f08000c;
		public static final int ip_lable = 0x7f08000b;
		public static final int lin_other_btns = 0x7f080017;
		public static final int ll_netconfig = 0x7f08000a;
		public static final int ll_rev = 0x7f080000;
		public static final int localport_et = 0x7f080010;
		public static final int port_et = 0x7f08000e;
		public static final int port_lable = 0x7f08000d;
		public static final int spinner_type = 0x7f080009;
		public static final int tv_message_send = 0x7f080007;
		public static final int tv_receive_message = 0x7f080003;
		public static final int txt_action_2 = 0x7f080018;
		public static final int txt_action_3 = 0x7f080019;
		public static final int txt_main_tip = 0x7f080014;
		public static final int txt_minor_tip = 0x7f080015;
		public static final int txt_title = 0x7f080013;
	}


	//模板类
	public static final class layout {
		public static final int activity_main = 0x7f030000;
		public static final int bdp_update_activity_confirm_dialog = 0x7f030001;
	}

	public static final class menu {
		public static final int activity_main = 0x7f070000;
	}

	//字符串的id类
	public static final class string {
		public static final int action_settings = 0x7f040014;
		public static final int app_name = 0x7f040013;
		public static final int bdp_update_action_download = 0x7f040007;
		public static final int bdp_update_action_install = 0x7f040008;
		public static final int bdp_update_as_action_cancel = 0x7f040012;
		public static final int bdp_update_as_action_install = 0x7f040011;
		public static final int bdp_update_as_download_complete = 0x7f04000f;
		public static final int bdp_update_as_install_tip = 0x7f040010;
		public static final int bdp_update_as_notify_tip = 0x7f04000e;
		public static final int bdp_update_as_notify_title = 0x7f04000d;
		public static final int bdp_update_download_complete = 0x7f04000c;
		public static final int bdp_update_download_main_tip = 0x7f040004;
		public static final int bdp_update_ignore = 0x7f04000a;
		public static final int bdp_update_install_main_tip = 0x7f040005;
		public static final int bdp_update_minor_tip = 0x7f040006;
		public static final int bdp_update_new_download = 0x7f04000b;
		public static final int bdp_update_not_now = 0x7f040009;
		public static final int bdp_update_request_net_error = 0x7f040000;
		public static final int bdp_update_title_as = 0x7f040003;
		public static final int bdp_update_title_download = 0x7f040001;
		public static final int bdp_update_title_install = 0x7f040002;
		public static final int connect = 0x7f040018;
		public static final int connected = 0x7f04001b;
		public static final int disconnect = 0x7f040019;
		public static final int hello_world = 0x7f040015;
		public static final int interupt = 0x7f04001a;
		public static final int listen = 0x7f040016;
		public static final int wait_connect = 0x7f040017;
	}

	//样式资源ID类
	public static final class style {
		public static final int AppBaseTheme = 0x7f050003;
		public static final int AppTheme = 0x7f050004;
		public static final int bdp_update_dialog_style = 0x7f050000;
		public static final int bdp_update_dialog_style_fullscreen = 0x7f050001;
		public static final int bdp_update_progress_download = 0x7f050002;
	}
}
