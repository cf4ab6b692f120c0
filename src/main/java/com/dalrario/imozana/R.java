package com.dalrario.imozana;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131492873;
        public static int app_slogan = 2131492874;
        public static int loading = 2131492955;
        public static int error_generic = 2131492931;
        public static int retry = 2131493009;
        public static int offline_title = 2131492983;
        public static int offline_text = 2131492982;
        public static int share = 2131493022;
        public static int share_text = 2131493025;
        public static int developer_signature = 2131492920;
        public static int choose_file = 2131492890;
        public static int camera_unavailable = 2131492885;
        public static int cancel = 2131492886;
        public static int channel_general = 2131492887;
        public static int channel_general_desc = 2131492888;
        public static int open_settings = 2131492985;
        public static int back = 2131492875;
        public static int remind = 2131493005;
        public static int remind_title = 2131493007;
        public static int sms = 2131493033;
        public static int whatsapp = 2131493060;
        public static int remind_sent = 2131493006;
        public static int call = 2131492877;
        public static int welcome = 2131493059;
        public static int notifications = 2131492979;
        public static int mark_all_read = 2131492963;
        public static int sponsored = 2131493034;
        public static int notifications_empty = 2131492980;
        public static int notifications_unavailable = 2131492981;
        public static int filter_city = 2131492946;
        public static int filter_city_any = 2131492947;
        public static int session_expired = 2131493021;
        public static int due_today = 2131492924;
        public static int collect_rent = 2131492892;
        public static int remaining_due = 2131493004;
        public static int unread = 2131493053;
        public static int amount = 2131492869;
        public static int meter = 2131492966;
        public static int theme = 2131493041;
        public static int theme_auto = 2131493042;
        public static int theme_light = 2131493044;
        public static int theme_dark = 2131493043;
        public static int explore = 2131492933;
        public static int explore_title = 2131492942;
        public static int explore_text = 2131492941;
        public static int section_quick = 2131493019;
        public static int section_general = 2131493018;
        public static int home = 2131492953;
        public static int my_agences = 2131492975;
        public static int agence_switched = 2131492868;
        public static int verified_agency = 2131493057;
        public static int follow = 2131492948;
        public static int unfollow = 2131493047;
        public static int followed_chip = 2131492949;
        public static int unpaid = 2131493049;
        public static int paid = 2131492987;
        public static int load_more = 2131492954;
        public static int search = 2131493013;
        public static int sign_in = 2131493027;
        public static int devices = 2131492921;
        public static int condition_good = 2131492913;
        public static int rented_now = 2131493008;
        public static int returns = 2131493011;
        public static int record_departure = 2131492999;
        public static int return_label = 2131493010;
        public static int record_return = 2131493000;
        public static int condition = 2131492911;
        public static int condition_wear = 2131492914;
        public static int condition_damage = 2131492912;
        public static int photos = 2131492991;
        public static int take_photo = 2131493039;
        public static int photos_count = 2131492992;
        public static int photos_max = 2131492993;
        public static int notes = 2131492977;
        public static int reference = 2131493001;
        public static int grace_text = 2131492951;
        public static int movement_saved = 2131492974;
        public static int metier_immobilier = 2131492968;
        public static int metier_materiel = 2131492969;
        public static int agence_biens = 2131492865;
        public static int agence_materiel = 2131492866;
        public static int empty_agences = 2131492927;
        public static int unfollowed_toast = 2131493048;
        public static int account = 2131492864;
        public static int update_title = 2131493056;
        public static int update_text = 2131493055;
        public static int update_button = 2131493054;
        public static int search_hint = 2131493014;
        public static int agence_offline = 2131492867;
        public static int download_started = 2131492923;
        public static int open_error = 2131492984;
        public static int search_tenant = 2131493017;
        public static int search_none = 2131493016;
        public static int choose_agence = 2131492889;
        public static int search_intro = 2131493015;
        public static int hello = 2131492952;
        public static int pro_bar_open = 2131492994;
        public static int pro_bar_text = 2131492995;
        public static int new_payment = 2131492976;
        public static int expected_amount = 2131492932;
        public static int balance_due = 2131492876;
        public static int payment_date = 2131492988;
        public static int reference_hint = 2131493002;
        public static int payment_mode = 2131492989;
        public static int mode_cash = 2131492970;
        public static int mode_mobile_money = 2131492972;
        public static int mode_transfer = 2131492973;
        public static int mode_cheque = 2131492971;
        public static int amount_invalid = 2131492870;
        public static int amount_too_high = 2131492871;
        public static int payment_saved = 2131492990;
        public static int confirm_payment = 2131492915;
        public static int confirm_payment_text = 2131492916;
        public static int receipt_pdf = 2131492998;
        public static int dues_empty = 2131492925;
        public static int see_all = 2131493020;
        public static int unpaid_total = 2131493052;
        public static int unpaid_count = 2131493050;
        public static int materiel_today = 2131492965;
        public static int read_only_text = 2131492997;
        public static int explore_agences = 2131492934;
        public static int explore_annonces = 2131492935;
        public static int empty_annonces = 2131492928;
        public static int filter_all = 2131492945;
        public static int empty_followed = 2131492929;
        public static int explore_followed = 2131492936;
        public static int empty_materiel = 2131492930;
        public static int explore_materiel = 2131492937;
        public static int location_title = 2131492960;
        public static int location_off = 2131492959;
        public static int location_enable = 2131492958;
        public static int location_denied = 2131492957;
        public static int location_blocked = 2131492956;
        public static int explore_search_agences = 2131492938;
        public static int explore_search_annonces = 2131492939;
        public static int explore_search_materiel = 2131492940;
        public static int sign_out = 2131493029;
        public static int sign_out_confirm = 2131493030;
        public static int signed_in = 2131493031;
        public static int signed_out = 2131493032;
        public static int sign_in_failed = 2131493028;
        public static int email = 2131492926;
        public static int save = 2131493012;
        public static int feature_unavailable = 2131492944;
        public static int document = 2131492922;
        public static int pro_space = 2131492996;
        public static int subscription = 2131493038;
        public static int collect = 2131492891;
        public static int create_account = 2131492917;
        public static int departure = 2131492918;
        public static int departures = 2131492919;
        public static int followed_toast = 2131492950;
        public static int login_card_text = 2131492961;
        public static int login_card_title = 2131492962;
        public static int materiel_empty = 2131492964;
        public static int meter_hint = 2131492967;
        public static int notes_hint = 2131492978;
        public static int or = 2131492986;
        public static int refresh = 2131493003;
        public static int share_agence_text = 2131493023;
        public static int share_app = 2131493024;
        public static int sheet_close = 2131493026;
        public static int step_due = 2131493036;
        public static int step_tenant = 2131493037;
        public static int tenants_empty = 2131493040;
        public static int try_demo = 2131493045;
        public static int try_demo_hint = 2131493046;
        public static int unpaid_empty = 2131493051;
        public static int version = 2131493058;
    }

    public static final class plurals {
        private plurals() {}

        public static int days_late = 2131361794;
        public static int rooms = 2131361796;
        public static int agence_count_annonces = 2131361792;
        public static int agence_count_materiel = 2131361793;
        public static int explore_results = 2131361795;
    }

    public static final class id {
        private id() {}

        public static int root = 2131099784;
        public static int toolbar = 2131099820;
        public static int bar_action = 2131099704;
        public static int name = 2131099767;
        public static int date = 2131099725;
        public static int member = 2131099766;
        public static int page = 2131099775;
        public static int agence_switch = 2131099694;
        public static int agence_logo = 2131099691;
        public static int agence_name = 2131099692;
        public static int agence_sub = 2131099693;
        public static int greeting = 2131099738;
        public static int pro_bar = 2131099776;
        public static int pro_bar_logo = 2131099777;
        public static int pro_spacer = 2131099778;
        public static int search = 2131099789;
        public static int bell = 2131099708;
        public static int badge = 2131099702;
        public static int account = 2131099681;
        public static int signature = 2131099796;
        public static int offline = 2131099773;
        public static int offline_retry = 2131099774;
        public static int center = 2131099721;
        public static int demo_button = 2131099727;
        public static int login_button = 2131099764;
        public static int register_button = 2131099781;
        public static int progress = 2131099779;
        public static int background = 2131099701;
        public static int header_bg = 2131099740;
        public static int logo = 2131099765;
        public static int slogan = 2131099797;
        public static int content = 2131099723;
        public static int scroll = 2131099788;
        public static int alerts = 2131099698;
        public static int kpis = 2131099751;
        public static int shortcuts = 2131099794;
        public static int shortcuts_title = 2131099795;
        public static int sections = 2131099790;
        public static int public_sections = 2131099780;
        public static int demo_block = 2131099726;
        public static int explore_top = 2131099734;
        public static int explore_bottom = 2131099733;
        public static int footer = 2131099735;
        public static int web = 2131099823;
        public static int bar_back = 2131099705;
        public static int bar_home = 2131099706;
        public static int list = 2131099763;
        public static int empty = 2131099730;
        public static int alert_icon = 2131099696;
        public static int alert_text = 2131099697;
        public static int alert_chevron = 2131099695;
        public static int kpi_icon = 2131099747;
        public static int kpi_value = 2131099750;
        public static int kpi_label = 2131099748;
        public static int kpi_sub = 2131099749;
        public static int tile_icon = 2131099815;
        public static int tile_icon_bg = 2131099816;
        public static int tile_label = 2131099817;
        public static int actions = 2131099686;
        public static int banners = 2131099703;
        public static int card_kicker = 2131099716;
        public static int card_price = 2131099718;
        public static int card_agency = 2131099713;
        public static int card_badges = 2131099714;
        public static int card_note = 2131099717;
        public static int empty_icon = 2131099731;
        public static int empty_text = 2131099732;
        public static int swipe = 2131099799;
        public static int fullscreen = 2131099737;
        public static int bottom_button = 2131099712;
        public static int bottom = 2131099710;
        public static int row_icon = 2131099786;
        public static int row_label = 2131099787;
        public static int card_title = 2131099720;
        public static int card_sub = 2131099719;
        public static int card_image = 2131099715;
        public static int row_badge = 2131099785;
        public static int line_chip = 2131099756;
        public static int line_icon = 2131099757;
        public static int line_title = 2131099761;
        public static int line_subtitle = 2131099760;
        public static int line_meta = 2131099758;
        public static int line_note = 2131099759;
        public static int line_actions = 2131099755;
        public static int line_value = 2131099762;
        public static int sheet = 2131099791;
        public static int sheet_handle = 2131099792;
        public static int sheet_logo = 2131099793;
        public static int agence_chevron = 2131099689;
        public static int agence_initial = 2131099690;
        public static int bar_title = 2131099707;
        public static int bottom_bar = 2131099711;
        public static int header_bar = 2131099739;
    }

    public static final class layout {
        private layout() {}

        public static int activity_home = 2131230720;
        public static int activity_web = 2131230723;
        public static int activity_screen = 2131230721;
        public static int activity_splash = 2131230722;
        public static int item_listing = 2131230730;
        public static int item_tile = 2131230732;
        public static int view_toolbar = 2131230742;
        public static int item_row = 2131230731;
        public static int item_kpi = 2131230728;
        public static int item_alert = 2131230727;
        public static int item_line = 2131230729;
        public static int view_pro_sheet = 2131230741;
        public static int view_offline = 2131230740;
        public static int view_login_card = 2131230739;
    }

    public static final class style {
        private style() {}

        public static int Theme_Imz = 2131558413;
        public static int Theme_Imz_Splash = 2131558414;
        public static int Imz_BarButton = 2131558400;
        public static int Imz_SheetAnim = 2131558407;
        public static int Imz_Button = 2131558401;
        public static int Imz_Button_Light = 2131558403;
        public static int Imz_Button_Demo = 2131558402;
        public static int Imz_Input = 2131558404;
        public static int Imz_Label = 2131558405;
        public static int Imz_SectionTitle = 2131558406;
    }

    public static final class color {
        private color() {}

        public static int brand_primary = 2130903047;
        public static int brand_on_primary = 2130903046;
        public static int brand_accent = 2130903043;
        public static int brand_splash = 2130903048;
        public static int brand_materiel = 2130903045;
        public static int brand_icon_background = 2130903044;
        public static int materiel_text = 2130903073;
        public static int accent_text = 2130903040;
        public static int surface = 2130903081;
        public static int ink = 2130903068;
        public static int card = 2130903051;
        public static int ink_2 = 2130903069;
        public static int ink_3 = 2130903070;
        public static int line = 2130903071;
        public static int success = 2130903079;
        public static int success_bg = 2130903080;
        public static int warning = 2130903082;
        public static int warning_bg = 2130903083;
        public static int danger = 2130903063;
        public static int danger_bg = 2130903064;
        public static int info = 2130903066;
        public static int info_bg = 2130903067;
        public static int ripple = 2130903076;
        public static int live = 2130903072;
        public static int ic_launcher_background = 2130903065;
        public static int scrim_top = 2130903078;
        public static int scrim_bottom = 2130903077;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296259;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_monochrome = 2131296258;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_notify = 2131034204;
        public static int ic_house = 2131034179;
        public static int ic_receipt = 2131034195;
        public static int ic_calendar = 2131034157;
        public static int ic_wallet = 2131034211;
        public static int ic_user = 2131034208;
        public static int ic_smartphone = 2131034202;
        public static int ic_search = 2131034197;
        public static int ic_alert = 2131034150;
        public static int ic_chevron_right = 2131034167;
        public static int ic_x = 2131034213;
        public static int ic_phone = 2131034193;
        public static int ic_send = 2131034198;
        public static int ic_refresh_cw = 2131034196;
        public static int ic_lock = 2131034187;
        public static int ic_log_out = 2131034189;
        public static int ic_log_in = 2131034188;
        public static int ic_check = 2131034166;
        public static int ic_wifi_off = 2131034212;
        public static int ic_building = 2131034156;
        public static int ic_key = 2131034182;
        public static int ic_store = 2131034205;
        public static int ic_library = 2131034184;
        public static int ic_hand_coins = 2131034177;
        public static int ic_handshake = 2131034178;
        public static int ic_banknote = 2131034153;
        public static int ic_target = 2131034206;
        public static int ic_message_circle = 2131034192;
        public static int ic_compass = 2131034173;
        public static int ic_share_2 = 2131034200;
        public static int ic_chevron_up = 2131034168;
        public static int ic_external_link = 2131034174;
        public static int ic_eye = 2131034175;
        public static int ic_clipboard_check = 2131034171;
        public static int ic_users = 2131034209;
        public static int ic_layout_grid = 2131034183;
        public static int ic_map_pin = 2131034191;
        public static int ic_bookmark = 2131034155;
        public static int ic_arrow_down_up = 2131034151;
        public static int ic_verified = 2131034210;
        public static int ic_plus = 2131034194;
        public static int bg_card = 2131034118;
        public static int bg_round_ripple = 2131034125;
        public static int bg_chip = 2131034119;
        public static int bg_button = 2131034115;
        public static int bg_button_light = 2131034117;
        public static int bg_input = 2131034121;
        public static int bg_badge = 2131034114;
        public static int bg_live_chip = 2131034122;
        public static int bg_chip_on = 2131034120;
        public static int bg_pro_bar = 2131034124;
        public static int bg_sheet = 2131034126;
        public static int bg_sheet_handle = 2131034127;
        public static int bg_accent_chip = 2131034113;
        public static int bg_muted_chip = 2131034123;
        public static int ic_info = 2131034181;
        public static int background_home = 2131034112;
        public static int bg_button_demo = 2131034116;
        public static int header_scrim = 2131034149;
        public static int ic_arrow_left = 2131034152;
        public static int ic_bell = 2131034154;
        public static int ic_camera = 2131034164;
        public static int ic_chart = 2131034165;
        public static int ic_circle_help = 2131034169;
        public static int ic_circle_user_round = 2131034170;
        public static int ic_clock = 2131034172;
        public static int ic_file_text = 2131034176;
        public static int ic_inbox = 2131034180;
        public static int ic_link = 2131034185;
        public static int ic_list = 2131034186;
        public static int ic_mail = 2131034190;
        public static int ic_settings = 2131034199;
        public static int ic_shield = 2131034201;
        public static int ic_square = 2131034203;
        public static int ic_truck = 2131034207;
        public static int logo_home = 2131034214;
        public static int splash_blank = 2131034228;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131689472;
    }

    public static final class anim {
        private anim() {}

        public static int sheet_in = 2130771968;
        public static int sheet_out = 2130771969;
    }
}
