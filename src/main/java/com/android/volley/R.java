package com.android.volley;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int photo_crop_dim_color = 2131099830;
        public static final int photo_crop_highlight_color = 2131099831;
        public static final int solid_black = 2131099851;

        private color() {
        }
    }

    public static final class dimen {
        public static final int photo_crop_stroke_width = 2131165486;
        public static final int photo_crop_width = 2131165487;
        public static final int photo_preview_size = 2131165488;

        private dimen() {
        }
    }

    public static final class string {
        public static final int auth_failed = 2131886141;
        public static final int generic_error = 2131886266;
        public static final int generic_server_down = 2131886267;
        public static final int generic_server_timeout = 2131886268;
        public static final int no_internet = 2131886306;
        public static final int no_network_connection = 2131886308;
        public static final int parsing_failed = 2131886336;

        private string() {
        }
    }
}
