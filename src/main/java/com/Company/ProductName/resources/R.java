package com.Company.ProductName.resources;


public final class R {
    public static final class drawable {
        public static final int app_icon=0x7f020054;
        public static final int push=0x7f0200cc;
        public static final int push_small=0x7f0200cd;
    }
    public static final class id {
        public static final int getui_big_bigtext_defaultView=0x7f0900fa;
        public static final int getui_big_bigview_defaultView=0x7f0900f9;
        public static final int getui_big_defaultView=0x7f0900f1;
        public static final int getui_big_default_Content=0x7f0900f0;
        public static final int getui_big_imageView_headsup=0x7f0900ee;
        public static final int getui_big_imageView_headsup2=0x7f0900e9;
        public static final int getui_big_notification=0x7f0900f5;
        public static final int getui_big_notification_content=0x7f0900f8;
        public static final int getui_big_notification_date=0x7f0900f3;
        public static final int getui_big_notification_icon=0x7f0900f2;
        public static final int getui_big_notification_icon2=0x7f0900f4;
        public static final int getui_big_notification_title=0x7f0900f6;
        public static final int getui_big_notification_title_center=0x7f0900f7;
        public static final int getui_big_text_headsup=0x7f0900ef;
        public static final int getui_bigview_banner=0x7f0900e6;
        public static final int getui_bigview_expanded=0x7f0900e5;
        public static final int getui_headsup_banner=0x7f0900e8;
        public static final int getui_icon_headsup=0x7f0900ea;
        public static final int getui_message_headsup=0x7f0900ed;
        public static final int getui_notification_L=0x7f090103;
        public static final int getui_notification_L_context=0x7f090108;
        public static final int getui_notification_L_icon=0x7f0900fc;
        public static final int getui_notification_L_line1=0x7f090100;
        public static final int getui_notification_L_line2=0x7f090104;
        public static final int getui_notification_L_line3=0x7f090107;
        public static final int getui_notification_L_right_icon=0x7f090109;
        public static final int getui_notification_L_time=0x7f090106;
        public static final int getui_notification__style2_title=0x7f0900df;
        public static final int getui_notification_bg=0x7f0900d7;
        public static final int getui_notification_date=0x7f0900d9;
        public static final int getui_notification_download_L=0x7f0900fd;
        public static final int getui_notification_download_content=0x7f0900e3;
        public static final int getui_notification_download_content_L=0x7f090101;
        public static final int getui_notification_download_info_L=0x7f090102;
        public static final int getui_notification_download_progressBar_L=0x7f0900ff;
        public static final int getui_notification_download_progressbar=0x7f0900e4;
        public static final int getui_notification_download_title_L=0x7f0900fe;
        public static final int getui_notification_headsup=0x7f0900e7;
        public static final int getui_notification_icon=0x7f0900d8;
        public static final int getui_notification_icon2=0x7f0900da;
        public static final int getui_notification_l_layout=0x7f0900fb;
        public static final int getui_notification_style1=0x7f0900db;
        public static final int getui_notification_style1_content=0x7f0900dd;
        public static final int getui_notification_style1_title=0x7f0900dc;
        public static final int getui_notification_style2=0x7f0900de;
        public static final int getui_notification_style3=0x7f0900e0;
        public static final int getui_notification_style3_content=0x7f0900e1;
        public static final int getui_notification_style4=0x7f0900e2;
        public static final int getui_notification_title_L=0x7f090105;
        public static final int getui_root_view=0x7f0900d6;
        public static final int getui_time_headsup=0x7f0900ec;
        public static final int getui_title_headsup=0x7f0900eb;
    }
    public static final class layout {
        public static final int getui_notification=0x7f040036;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
}
