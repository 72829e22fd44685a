package com.ralbevio.sdk.cm5.deviceLibrary;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}

        public static final int angleColor = 2130903086;
        public static final int maskColor = 2130903375;
        public static final int slideIcon = 2130903487;
        public static final int textInfo = 2130903532;
    }

    public static final class color {
        private color() {}

        public static final int black_80 = 2131034145;
        public static final int white = 2131034206;
    }

    public static final class dimen {
        private dimen() {}

        public static final int dimen_16dp = 2131099736;
        public static final int title_margin = 2131099761;
        public static final int title_size = 2131099762;
    }

    public static final class drawable {
        private drawable() {}

        public static final int icon_back_white = 2131165280;
        public static final int selector_capture_btn = 2131165294;
    }

    public static final class id {
        private id() {}

        public static final int capture_back_btn = 2131230815;
        public static final int decode = 2131230840;
        public static final int decode_failed = 2131230841;
        public static final int decode_succeeded = 2131230842;
        public static final int launch_product_query = 2131230907;
        public static final int preview_view = 2131230949;
        public static final int quit = 2131230953;
        public static final int restart_preview = 2131230959;
        public static final int return_scan_result = 2131230960;
        public static final int viewfinder_view = 2131231051;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_capture = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int capture_add_scanning = 2131492864;
    }

    public static final class raw {
        private raw() {}

        public static final int beep = 2131558400;
    }

    public static final class string {
        private string() {}

        public static final int button_ok = 2131623965;
        public static final int desc = 2131623975;
        public static final int msg_camera_framework_bug = 2131623980;
        public static final int scan_qr_bar_code = 2131623982;
        public static final int view_finder_info = 2131623990;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ViewfinderView = { 2130903086, 2130903375, 2130903487, 2130903532 };
        public static final int ViewfinderView_angleColor = 0;
        public static final int ViewfinderView_maskColor = 1;
        public static final int ViewfinderView_slideIcon = 2;
        public static final int ViewfinderView_textInfo = 3;
    }
}
