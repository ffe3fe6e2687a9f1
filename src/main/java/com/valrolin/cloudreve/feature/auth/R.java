package com.valrolin.cloudreve.feature.auth;

public final class R {

    private R() {
    }

    public static final class string {

        public static int auth_connect_title = 2131689542;
        public static int auth_email_label = 2131689543;
        public static int auth_error_required_fields = 2131689544;
        public static int auth_error_sign_in_failed = 2131689545;
        public static int auth_password_label = 2131689546;
        public static int auth_server_url_label = 2131689547;
        public static int auth_sign_in_button = 2131689548;
        public static int auth_two_factor_label = 2131689549;

        private string() {
        }
    }

}
