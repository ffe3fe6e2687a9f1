package com.valrolin.cloudreve.feature.share;

public final class R {

    private R() {
    }

    public static final class string {

        public static int share_create_button = 2131689863;
        public static int share_create_title = 2131689864;
        public static int share_error_failed = 2131689865;
        public static int share_uri_label = 2131689867;

        private string() {
        }
    }

}
