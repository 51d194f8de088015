package com.ralterix.ErpPdaHr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int loading_png=0x7f020001;
        public static final int loading_xml=0x7f020002;
        public static final int qr_code_bg=0x7f020003;
        public static final int scan_line=0x7f020004;
        public static final int shadow=0x7f020005;
    }
    public static final class id {
        public static final int buttonBack=0x7f050002;
        public static final int buttonHome=0x7f050000;
        public static final int buttonRefresh=0x7f050001;
        public static final int capture_container=0x7f050006;
        public static final int capture_crop_view=0x7f050009;
        public static final int capture_mask_bottom=0x7f05000b;
        public static final int capture_mask_left=0x7f05000c;
        public static final int capture_mask_right=0x7f05000d;
        public static final int capture_mask_top=0x7f050008;
        public static final int capture_preview=0x7f050007;
        public static final int capture_restart_scan=0x7f05000e;
        public static final int capture_scan_line=0x7f05000a;
        public static final int loading_layout=0x7f050004;
        public static final int progress_dialog_tv=0x7f050005;
        public static final int webView1=0x7f050003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int selfdef_progress_dialog_layout=0x7f030001;
        public static final int zbar_activity_capture=0x7f030002;
    }
    public static final class string {
        public static final int action_settings=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int scan_tips=0x7f040002;
    }
}
