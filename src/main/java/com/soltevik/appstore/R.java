package com.soltevik.appstore;

/** Resource identifiers for the Runic AppStore client. */
public final class R {
    private R() {
    }

    /** Color resources. */
    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034206;
        public static int runic_banner_bg = 2131034870;
        public static int runic_banner_text = 2131034871;
        public static int runic_header_text = 2131034872;
        public static int runic_on_primary = 2131034873;
        public static int runic_on_secondary = 2131034874;
        public static int runic_primary = 2131034875;
        public static int runic_primary_dark = 2131034876;
        public static int runic_secondary = 2131034877;
        public static int runic_secondary_dark = 2131034878;
        public static int runic_verified = 2131034879;
        public static int white = 2131034892;

        private color() {
        }
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165322;
        public static int ic_refresh = 2131165330;
        public static int ic_verified = 2131165332;

        private drawable() {
        }
    }

    /** Layout resources. */
    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_detail = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_policy = 2131427359;
        public static int activity_settings = 2131427360;
        public static int item_app = 2131427377;
        public static int item_artifact_button = 2131427378;
        public static int item_platform_header = 2131427379;

        private layout() {
        }
    }

    /** View and menu item identifiers. */
    public static final class id {
        public static int about_application_id = 2131230734;
        public static int about_catalog = 2131230735;
        public static int about_company = 2131230736;
        public static int about_version = 2131230737;
        public static int action_about = 2131230772;
        public static int action_policy = 2131230789;
        public static int action_refresh = 2131230790;
        public static int action_settings = 2131230791;
        public static int app_meta = 2131230802;
        public static int app_name = 2131230803;
        public static int app_summary = 2131230804;
        public static int app_verified_badge = 2131230805;
        public static int artifact_container = 2131230807;
        public static int button_about_policy = 2131230822;
        public static int button_open_browser = 2131230823;
        public static int button_privacy = 2131230824;
        public static int button_reset = 2131230825;
        public static int button_save = 2131230826;
        public static int button_store_policy = 2131230827;
        public static int button_terms = 2131230828;
        public static int catalog_list = 2131230830;
        public static int catalog_url_default = 2131230831;
        public static int catalog_url_input = 2131230832;
        public static int detail_category = 2131230873;
        public static int detail_description = 2131230874;
        public static int detail_name = 2131230875;
        public static int detail_no_artifacts = 2131230876;
        public static int detail_publisher = 2131230877;
        public static int detail_status = 2131230878;
        public static int detail_version = 2131230879;
        public static int empty_view = 2131230901;
        public static int header_title = 2131230932;
        public static int install_progress = 2131230945;
        public static int install_status = 2131230946;
        public static int policy_error = 2131231067;
        public static int policy_progress = 2131231068;
        public static int policy_web = 2131231069;
        public static int progress = 2131231074;
        public static int search_input = 2131231104;
        public static int source_banner = 2131231123;

        private id() {
        }
    }

    /** Menu resources. */
    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    /** String resources. */
    public static final class string {
        public static int about_application_id = 2131820571;
        public static int about_blurb = 2131820572;
        public static int about_catalog = 2131820573;
        public static int about_company = 2131820574;
        public static int about_open_policy = 2131820575;
        public static int about_version = 2131820576;
        public static int action_install_anyway = 2131820577;
        public static int action_open_settings = 2131820578;
        public static int app_meta = 2131820580;
        public static int app_name = 2131820581;
        public static int artifact_android_apk = 2131820583;
        public static int artifact_generic = 2131820584;
        public static int detail_artifacts = 2131820595;
        public static int detail_category = 2131820596;
        public static int detail_no_artifacts = 2131820597;
        public static int detail_publisher_unverified = 2131820598;
        public static int detail_publisher_verified = 2131820599;
        public static int detail_status = 2131820600;
        public static int detail_version = 2131820601;
        public static int download_description = 2131820602;
        public static int empty_catalog = 2131820603;
        public static int error_app_not_found = 2131820605;
        public static int error_checksum_mismatch = 2131820606;
        public static int error_cleartext_refused = 2131820607;
        public static int error_download_cancelled = 2131820608;
        public static int error_download_enqueue = 2131820609;
        public static int error_download_failed = 2131820610;
        public static int error_download_manager = 2131820611;
        public static int error_download_missing = 2131820612;
        public static int error_no_browser = 2131820614;
        public static int error_no_external_storage = 2131820615;
        public static int error_no_installer = 2131820616;
        public static int error_no_settings_screen = 2131820617;
        public static int menu_about = 2131820662;
        public static int menu_policy = 2131820663;
        public static int menu_refresh = 2131820664;
        public static int menu_settings = 2131820665;
        public static int open_homepage = 2131820728;
        public static int open_in_browser_refused = 2131820729;
        public static int perm_install_message = 2131820735;
        public static int perm_install_title = 2131820736;
        public static int platform_header = 2131820737;
        public static int policy_blocked_url = 2131820738;
        public static int policy_load_error = 2131820739;
        public static int policy_open_browser = 2131820740;
        public static int policy_privacy = 2131820741;
        public static int policy_store = 2131820742;
        public static int policy_terms = 2131820743;
        public static int search_hint = 2131820744;
        public static int settings_catalog_default = 2131820749;
        public static int settings_catalog_url_hint = 2131820750;
        public static int settings_help = 2131820751;
        public static int settings_invalid_url = 2131820752;
        public static int settings_reset = 2131820753;
        public static int settings_save = 2131820754;
        public static int settings_saved = 2131820755;
        public static int source_bundled = 2131820758;
        public static int source_cache = 2131820759;
        public static int source_live = 2131820760;
        public static int status_cancelled = 2131820762;
        public static int status_downloading = 2131820763;
        public static int status_downloading_progress = 2131820764;
        public static int status_handed_to_installer = 2131820765;
        public static int status_unverified = 2131820766;
        public static int status_verified = 2131820767;
        public static int status_verifying = 2131820768;
        public static int title_about = 2131820769;
        public static int title_detail = 2131820770;
        public static int title_policy = 2131820771;
        public static int title_settings = 2131820772;
        public static int verified_publisher = 2131820773;
        public static int warn_debug_message = 2131820774;
        public static int warn_debug_title = 2131820775;

        private string() {
        }
    }

    /** Style resources. */
    public static final class style {
        public static int Theme_RunicAppStore = 2131886705;

        private style() {
        }
    }

    /** XML resources. */
    public static final class xml {
        public static int file_provider_paths = 2132017152;
        public static int network_security_config = 2132017153;

        private xml() {
        }
    }

    /** Raw bundled resources. */
    public static final class raw {
        public static int catalog_fallback = 2131755008;

        private raw() {
        }
    }

    /** Mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }
}
