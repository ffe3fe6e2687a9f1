package com.valrolin.cloudreve.feature.preview;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_ellipsis = 2131165280;
        public static int ic_material_music_note_24 = 2131165283;
        public static int photo_editor_remove_handle = 2131165374;
        public static int photo_editor_remove_inner = 2131165375;

        private drawable() {
        }
    }

    public static final class font {

        public static int sf_pro = 2131230720;

        private font() {
        }
    }

    public static final class id {

        public static int frmBorder = 2131296359;
        public static int imgPhotoEditorClose = 2131296372;
        public static int imgPhotoEditorImage = 2131296373;
        public static int tvPhotoEditorText = 2131296474;

        private id() {
        }
    }

    public static final class layout {

        public static int view_photo_editor_image = 2131492922;
        public static int view_photo_editor_text = 2131492923;

        private layout() {
        }
    }

    public static final class plurals {

        public static int album_sync_notification_completed = 2131623936;

        private plurals() {
        }
    }

    public static final class string {

        public static int album_empty = 2131689521;
        public static int album_photo_count = 2131689522;
        public static int album_scanning = 2131689523;
        public static int album_search_back = 2131689524;
        public static int album_search_clear = 2131689525;
        public static int album_search_hint = 2131689526;
        public static int album_search_label = 2131689527;
        public static int album_search_title = 2131689528;
        public static int album_sync_completed = 2131689529;
        public static int album_sync_notification_channel = 2131689530;
        public static int album_sync_notification_channel_description = 2131689531;
        public static int album_sync_notification_failed = 2131689532;
        public static int album_sync_notification_failed_message = 2131689533;
        public static int album_sync_notification_progress = 2131689534;
        public static int album_sync_notification_title = 2131689535;
        public static int album_sync_started = 2131689536;
        public static int album_title = 2131689537;
        public static int common_cancel = 2131689560;
        public static int common_close = 2131689561;
        public static int common_no = 2131689563;
        public static int common_yes = 2131689565;
        public static int image_editor_brush = 2131689673;
        public static int image_editor_color = 2131689674;
        public static int image_editor_draw = 2131689675;
        public static int image_editor_draw_settings_title = 2131689676;
        public static int image_editor_emoji = 2131689677;
        public static int image_editor_emoji_title = 2131689678;
        public static int image_editor_eraser = 2131689679;
        public static int image_editor_filter = 2131689680;
        public static int image_editor_filter_title = 2131689681;
        public static int image_editor_mode = 2131689682;
        public static int image_editor_opacity = 2131689683;
        public static int image_editor_redo = 2131689684;
        public static int image_editor_reset = 2131689685;
        public static int image_editor_reset_summary = 2131689686;
        public static int image_editor_reset_title = 2131689687;
        public static int image_editor_save = 2131689688;
        public static int image_editor_save_failed = 2131689689;
        public static int image_editor_saved = 2131689690;
        public static int image_editor_shape_arrow = 2131689691;
        public static int image_editor_shape_brush = 2131689692;
        public static int image_editor_shape_line = 2131689693;
        public static int image_editor_shape_oval = 2131689694;
        public static int image_editor_shape_rectangle = 2131689695;
        public static int image_editor_size = 2131689696;
        public static int image_editor_sticker = 2131689697;
        public static int image_editor_sticker_failed = 2131689698;
        public static int image_editor_text = 2131689699;
        public static int image_editor_text_add = 2131689700;
        public static int image_editor_text_apply = 2131689701;
        public static int image_editor_text_label = 2131689702;
        public static int image_editor_text_title = 2131689703;
        public static int image_editor_text_title_edit = 2131689704;
        public static int image_editor_title = 2131689705;
        public static int image_editor_undo = 2131689706;
        public static int image_preview_back = 2131689707;
        public static int image_preview_delete = 2131689708;
        public static int image_preview_delete_summary = 2131689709;
        public static int image_preview_delete_title = 2131689710;
        public static int image_preview_detail_camera_summary_unknown = 2131689711;
        public static int image_preview_detail_camera_unknown = 2131689712;
        public static int image_preview_detail_cloudreve_title = 2131689713;
        public static int image_preview_detail_color_summary_unknown = 2131689714;
        public static int image_preview_detail_color_title = 2131689715;
        public static int image_preview_detail_created = 2131689716;
        public static int image_preview_detail_created_at = 2131689717;
        public static int image_preview_detail_location = 2131689718;
        public static int image_preview_detail_location_empty = 2131689719;
        public static int image_preview_detail_location_loading = 2131689720;
        public static int image_preview_detail_location_resolving_failed = 2131689721;
        public static int image_preview_detail_location_title = 2131689722;
        public static int image_preview_detail_name = 2131689723;
        public static int image_preview_detail_owned = 2131689724;
        public static int image_preview_detail_section_details = 2131689725;
        public static int image_preview_detail_size = 2131689726;
        public static int image_preview_detail_storage_policy = 2131689727;
        public static int image_preview_detail_storage_used = 2131689728;
        public static int image_preview_detail_type = 2131689729;
        public static int image_preview_detail_updated = 2131689730;
        public static int image_preview_detail_uri = 2131689731;
        public static int image_preview_details = 2131689732;
        public static int image_preview_details_title = 2131689733;
        public static int image_preview_edit = 2131689734;
        public static int image_preview_favorite = 2131689735;
        public static int image_preview_load_failed = 2131689736;
        public static int image_preview_share = 2131689737;
        public static int music_live_update_channel = 2131689813;
        public static int music_live_update_channel_description = 2131689814;
        public static int music_live_update_playing = 2131689815;
        public static int music_player_audio_output = 2131689816;
        public static int music_player_audio_output_failed = 2131689817;
        public static int music_player_audio_output_grant_permission = 2131689818;
        public static int music_player_audio_output_headset = 2131689819;
        public static int music_player_audio_output_no_headset = 2131689820;
        public static int music_player_audio_output_permission_required = 2131689821;
        public static int music_player_audio_output_selected = 2131689822;
        public static int music_player_audio_output_speaker = 2131689823;
        public static int music_player_audio_output_title = 2131689824;
        public static int music_player_back = 2131689825;
        public static int music_player_back_to_player = 2131689826;
        public static int music_player_favorite = 2131689827;
        public static int music_player_lyrics = 2131689828;
        public static int music_player_more = 2131689829;
        public static int music_player_no_lyrics = 2131689830;
        public static int music_player_no_lyrics_summary = 2131689831;
        public static int music_player_pause = 2131689832;
        public static int music_player_phonetic = 2131689833;
        public static int music_player_play = 2131689834;
        public static int music_player_queue = 2131689835;
        public static int music_player_retry_lyrics = 2131689836;
        public static int music_player_seek_back = 2131689837;
        public static int music_player_seek_forward = 2131689838;
        public static int music_player_translation = 2131689839;
        public static int music_player_unknown_artist = 2131689840;
        public static int music_player_volume_down = 2131689841;
        public static int music_player_volume_up = 2131689842;
        public static int preview_pipeline_summary = 2131689845;
        public static int preview_pipeline_title = 2131689846;

        private string() {
        }
    }

}
