package com.valrolin.cloudreve.feature.files;

public final class R {

    private R() {
    }

    public static final class string {

        public static int files_action_delete = 2131689643;
        public static int files_action_download = 2131689644;
        public static int files_action_more = 2131689645;
        public static int files_action_share = 2131689646;
        public static int files_clear_selection = 2131689651;
        public static int files_delete_count = 2131689655;
        public static int files_empty_refresh = 2131689656;
        public static int files_error_copy_failed = 2131689657;
        public static int files_error_create_failed = 2131689658;
        public static int files_error_delete_failed = 2131689659;
        public static int files_error_download_failed = 2131689660;
        public static int files_error_open_with_failed = 2131689661;
        public static int files_error_refresh_failed = 2131689662;
        public static int files_error_rename_failed = 2131689663;
        public static int files_error_share_failed = 2131689664;
        public static int files_error_upload_failed = 2131689665;
        public static int files_pull_refresh_done = 2131689666;
        public static int files_pull_refresh_pull = 2131689667;
        public static int files_pull_refresh_refreshing = 2131689668;
        public static int files_pull_refresh_release = 2131689669;
        public static int files_search_cancel = 2131689670;
        public static int files_search_count = 2131689671;
        public static int files_search_label = 2131689672;

        private string() {
        }
    }

}
