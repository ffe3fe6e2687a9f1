package com.valrolin.cloudreve.feature.settings;

public final class R {

    private R() {
    }

    public static final class string {

        public static int settings_about_summary = 2131689851;
        public static int settings_about_title = 2131689852;
        public static int settings_language_english = 2131689853;
        public static int settings_language_simplified_chinese = 2131689854;
        public static int settings_language_summary = 2131689855;
        public static int settings_language_title = 2131689856;
        public static int settings_security_summary = 2131689857;
        public static int settings_security_title = 2131689858;
        public static int settings_sign_out = 2131689859;
        public static int settings_sign_out_summary = 2131689860;
        public static int settings_storage_summary = 2131689861;
        public static int settings_storage_title = 2131689862;

        private string() {
        }
    }

}
