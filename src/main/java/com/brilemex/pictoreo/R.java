package com.brilemex.pictoreo;

public final class R {

    public static final class  anim {

        public static final int fade_in = 2130968576;

        public static final int fade_out = 2130968577;

        public static final int rotation = 2130968578;

    }


    public static final class  attr {

        public static final int  ContentDrawer_orientation = 2130771979;

        public static final int  allowSingleTap = 2130771983;

        public static final int  bottomOffset = 2130771981;

        public static final int  closedSize = 2130771984;

        public static final int  column_count = 2130771975;

        public static final int  content = 2130771974;

        public static final int  empty_text = 2130771978;

        public static final int  empty_view = 2130771977;

        public static final int  focused = 2130771973;

        public static final int  focused_background = 2130771971;

        public static final int  icon = 2130771968;

        public static final int  large_text = 2130771969;

        public static final int  loading_view = 2130771976;

        public static final int  orientation = 2130771982;

        public static final int  small_text = 2130771970;

        public static final int  topOffset = 2130771980;

        public static final int  unfocused_background = 2130771972;

    }


    public static final class  color {

        public static final int  aqua = 2131165193;

        public static final int  black = 2131165199;

        public static final int  blue = 2131165197;

        public static final int  fuchsia = 2131165186;

        public static final int  gray = 2131165189;

        public static final int  green = 2131165196;

        public static final int  lime = 2131165194;

        public static final int  maroon = 2131165192;

        public static final int  navy = 2131165198;

        public static final int  olive = 2131165190;

        public static final int  purple = 2131165191;

        public static final int  red = 2131165187;

        public static final int  silver = 2131165188;

        public static final int  teal = 2131165195;

        public static final int  white = 2131165184;

        public static final int  yellow = 2131165185;

    }


    public static final class  drawable {

        public static final int  arrow_right = 2130837504;

        public static final int  bg_capture_bar = 2130837505;

        public static final int  bg_capture_bar_image = 2130837506;

        public static final int  bg_dark = 2130837507;

        public static final int  bg_dark_image = 2130837508;

        public static final int  bg_disabled_button = 2130837509;

        public static final int  bg_edit_avatar = 2130837510;

        public static final int  bg_empty_feed = 2130837511;

        public static final int  bg_gray = 2130837512;

        public static final int  bg_gray_image = 2130837513;

        public static final int  bg_media_loading = 2130837514;

        public static final int  bg_menu_bar = 2130837515;

        public static final int  bg_menu_bar_image = 2130837516;

        public static final int  bg_primary_button = 2130837517;

        public static final int  bg_primary_pressed_button = 2130837518;

        public static final int  bg_purple = 2130837519;

        public static final int  bg_purple_image = 2130837520;

        public static final int  bg_search = 2130837521;

        public static final int  bg_secondary_button = 2130837522;

        public static final int  bg_secondary_pressed_button = 2130837523;

        public static final int  bg_sidebar = 2130837524;

        public static final int  bg_sidebar_image = 2130837525;

        public static final int  bg_social_side_arrow = 2130837526;

        public static final int  bg_social_side_buttons = 2130837527;

        public static final int  bg_yellow = 2130837528;

        public static final int  bg_yellow_image = 2130837529;

        public static final int  close = 2130837530;

        public static final int  disabled_button = 2130837531;

        public static final int  empty_user_image = 2130837532;

        public static final int  facebook_icon = 2130837533;

        public static final int  ic_arrow_down_left = 2130837534;

        public static final int  ic_arrow_down_left_v2 = 2130837535;

        public static final int  ic_arrow_down_right = 2130837536;

        public static final int  ic_arrow_left_up = 2130837537;

        public static final int  ic_arrow_right_up = 2130837538;

        public static final int  ic_arrow_up_right = 2130837539;

        public static final int  ic_back = 2130837540;

        public static final int  ic_back_camera = 2130837541;

        public static final int  ic_brush_off = 2130837542;

        public static final int  ic_brush_on = 2130837543;

        public static final int  ic_cancel = 2130837544;

        public static final int  ic_capture = 2130837545;

        public static final int  ic_comment = 2130837546;

        public static final int  ic_discovery = 2130837547;

        public static final int  ic_done = 2130837548;

        public static final int  ic_done_checkmark_white = 2130837549;

        public static final int  ic_edit_avatar = 2130837550;

        public static final int  ic_erase_off = 2130837551;

        public static final int  ic_erase_on = 2130837552;

        public static final int  ic_facebook = 2130837553;

        public static final int  ic_featured = 2130837554;

        public static final int  ic_featured_selected = 2130837555;

        public static final int  ic_feed = 2130837556;

        public static final int  ic_feed_selected = 2130837557;

        public static final int  ic_filter_off = 2130837558;

        public static final int  ic_filter_on = 2130837559;

        public static final int  ic_find_friends = 2130837560;

        public static final int  ic_flash_off = 2130837561;

        public static final int  ic_flash_on = 2130837562;

        public static final int  ic_follow = 2130837563;

        public static final int  ic_front_camera = 2130837564;

        public static final int  ic_gallery = 2130837565;

        public static final int  ic_grid_view_off = 2130837566;

        public static final int  ic_grid_view_on = 2130837567;

        public static final int  ic_hand = 2130837568;

        public static final int  ic_help_off = 2130837569;

        public static final int  ic_help_on = 2130837570;

        public static final int  ic_launcher = 2130837571;

        public static final int  ic_like_off = 2130837572;

        public static final int  ic_like_on = 2130837573;

        public static final int  ic_line_break = 2130837574;

        public static final int  ic_lock = 2130837575;

        public static final int  ic_menu_item_capture = 2130837576;

        public static final int  ic_menu_item_capture1 = 2130837577;

        public static final int  ic_menu_item_capture2 = 2130837578;

        public static final int  ic_menu_item_capture3 = 2130837579;

        public static final int  ic_more = 2130837580;

        public static final int  ic_next = 2130837581;

        public static final int  ic_preview_eye = 2130837582;

        public static final int  ic_profile = 2130837583;

        public static final int  ic_profile_selected = 2130837584;

        public static final int  ic_pulltorefresh_arrow = 2130837585;

        public static final int  ic_recording = 2130837586;

        public static final int  ic_recording_button = 2130837587;

        public static final int  ic_recording_red_light = 2130837588;

        public static final int  ic_reply = 2130837589;

        public static final int  ic_rotate = 2130837590;

        public static final int  ic_rotate_video_holo_dark = 2130837591;

        public static final int  ic_rotate_video_pressed_holo_dark = 2130837592;

        public static final int  ic_search = 2130837593;

        public static final int  ic_search_clear = 2130837594;

        public static final int  ic_seen = 2130837595;

        public static final int  ic_settings = 2130837596;

        public static final int  ic_settings_comments_off = 2130837597;

        public static final int  ic_settings_comments_on = 2130837598;

        public static final int  ic_settings_follower_off = 2130837599;

        public static final int  ic_settings_follower_on = 2130837600;

        public static final int  ic_settings_media_off = 2130837601;

        public static final int  ic_settings_media_on = 2130837602;

        public static final int  ic_share = 2130837603;

        public static final int  ic_share_location = 2130837604;

        public static final int  ic_social = 2130837605;

        public static final int  ic_social_selected = 2130837606;

        public static final int  ic_switch_camera = 2130837607;

        public static final int  ic_timeloop_bounce_off = 2130837608;

        public static final int  ic_timeloop_bounce_on = 2130837609;

        public static final int  ic_timeloop_off = 2130837610;

        public static final int  ic_timeloop_on = 2130837611;

        public static final int  ic_timeloop_regular_off = 2130837612;

        public static final int  ic_timeloop_regular_on = 2130837613;

        public static final int  ic_timeloop_reverse_off = 2130837614;

        public static final int  ic_timeloop_reverse_on = 2130837615;

        public static final int  ic_toggle_bg = 2130837616;

        public static final int  ic_toggle_no = 2130837617;

        public static final int  ic_toggle_yes = 2130837618;

        public static final int  ic_tumblr = 2130837619;

        public static final int  ic_twitter = 2130837620;

        public static final int  ic_unfollow = 2130837621;

        public static final int  ic_video_shutter = 2130837622;

        public static final int  ic_video_shutter_holo = 2130837623;

        public static final int  ic_video_shutter_pressed_holo = 2130837624;

        public static final int  ic_zoom_off = 2130837625;

        public static final int  ic_zoom_on = 2130837626;

        public static final int  logo = 2130837627;

        public static final int  primary_button = 2130837628;

        public static final int  secondary_button = 2130837629;

        public static final int  toggle_button = 2130837630;

    }


    public static final class  id {

        public static final int  about_button = 2131099797;

        public static final int  agree_to_tos_checkbox = 2131099773;

        public static final int  agree_to_tos_text = 2131099774;

        public static final int  arrow = 2131099770;

        public static final int  arrows_container = 2131099703;

        public static final int  avatar = 2131099665;

        public static final int  back_button = 2131099662;

        public static final int  bottom_bar = 2131099676;

        public static final int  brush_button = 2131099677;

        public static final int  camera_preview = 2131099651;

        public static final int  cancel_button = 2131099657;

        public static final int  checkbox = 2131099738;

        public static final int  close_button = 2131099815;

        public static final int  comment = 2131099663;

        public static final int  comment_button = 2131099712;

        public static final int  confirmation = 2131099740;

        public static final int  delete = 2131099755;

        public static final int  description = 2131099730;

        public static final int  discovery_button = 2131099810;

        public static final int  divider = 2131099764;

        public static final int  drawer = 2131099723;

        public static final int  duration_text = 2131099653;

        public static final int  email = 2131099772;

        public static final int  email_divider = 2131099788;

        public static final int  email_new_comment_button = 2131099790;

        public static final int  email_new_follower_button = 2131099791;

        public static final int  email_new_media_button = 2131099789;

        public static final int  email_title = 2131099787;

        public static final int  empty_text = 2131099735;

        public static final int  erase_button = 2131099678;

        public static final int  facebook = 2131099779;

        public static final int  facebook_image = 2131099801;

        public static final int  facebook_logo = 2131099780;

        public static final int  faq_button = 2131099786;

        public static final int  featured_button = 2131099742;

        public static final int  featured_image = 2131099743;

        public static final int  feed_button = 2131099744;

        public static final int  feed_image = 2131099745;

        public static final int  filter_black_while = 2131099818;

        public static final int  filter_button = 2131099681;

        public static final int  filter_none = 2131099817;

        public static final int  filter_posterize = 2131099822;

        public static final int  filter_retro = 2131099819;

        public static final int  filter_sepia = 2131099821;

        public static final int  filter_vintage = 2131099820;

        public static final int  find_friends_button = 2131099811;

        public static final int  follow = 2131099750;

        public static final int  follow_all_button = 2131099704;

        public static final int  follow_button = 2131099761;

        public static final int  follow_text = 2131099751;

        public static final int  followers_button = 2131099759;

        public static final int  following_button = 2131099760;

        public static final int  following_text = 2131099763;

        public static final int  forgot_password_button = 2131099734;

        public static final int  frame = 2131099650;

        public static final int  gallery_button = 2131099658;

        public static final int  grid_view = 2131099652;

        public static final int  grid_view_button = 2131099654;

        public static final int  help_avatar = 2131099717;

        public static final int  help_avatar_arrow = 2131099766;

        public static final int  help_brush = 2131099693;

        public static final int  help_button = 2131099683;

        public static final int  help_button_container = 2131099682;

        public static final int  help_capture_arrow = 2131099767;

        public static final int  help_eraser = 2131099694;

        public static final int  help_next = 2131099690;

        public static final int  help_overlay = 2131099689;

        public static final int  help_preview = 2131099691;

        public static final int  help_profile_arrow = 2131099718;

        public static final int  help_rotate = 2131099692;

        public static final int  help_swipe_left = 2131099715;

        public static final int  help_swipe_right = 2131099716;

        public static final int  help_timeloop = 2131099696;

        public static final int  help_zoom = 2131099695;

        public static final int  hint_text = 2131099707;

        public static final int  horizontal = 2131099648;

        public static final int  ic_menu_item_capture = 2131099816;

        public static final int  invite_all_button = 2131099705;

        public static final int  large = 2131099808;

        public static final int  like_button = 2131099711;

        public static final int  like_count = 2131099726;

        public static final int  like_image = 2131099727;

        public static final int  list_container = 2131099777;

        public static final int  list_title = 2131099778;

        public static final int  load_comments = 2131099731;

        public static final int  load_media = 2131099720;

        public static final int  loading = 2131099768;

        public static final int  login_button = 2131099733;

        public static final int  main_fragment_container = 2131099706;

        public static final int  media_container = 2131099719;

        public static final int  media_grid = 2131099737;

        public static final int  menu = 2131099708;

        public static final int  message = 2131099739;

        public static final int  more_button = 2131099714;

        public static final int  name = 2131099814;

        public static final int  next_button = 2131099675;

        public static final int  notifications_divider = 2131099793;

        public static final int  notifications_new_comment_button = 2131099795;

        public static final int  notifications_new_follower_button = 2131099796;

        public static final int  notifications_new_media_button = 2131099794;

        public static final int  notifications_title = 2131099792;

        public static final int  options = 2131099710;

        public static final int  password = 2131099732;

        public static final int  photo = 2131099813;

        public static final int  pictoreo = 2131099741;

        public static final int  pictoreos_button = 2131099758;

        public static final int  preview_button = 2131099674;

        public static final int  privacy = 2131099807;

        public static final int  privacy_policy_button = 2131099784;

        public static final int  profile_button = 2131099748;

        public static final int  profile_container = 2131099756;

        public static final int  profile_fragment_container = 2131099765;

        public static final int  profile_image = 2131099749;

        public static final int  progress = 2131099769;

        public static final int  pull_to_refresh = 2131099736;

        public static final int  record_button = 2131099669;

        public static final int  recording = 2131099660;

        public static final int  register_button = 2131099775;

        public static final int  reply_button = 2131099668;

        public static final int  report_abuse = 2131099754;

        public static final int  retry_button = 2131099722;

        public static final int  retry_load_media = 2131099721;

        public static final int  rotate_button = 2131099673;

        public static final int  search = 2131099776;

        public static final int  seen_count = 2131099725;

        public static final int  seen_image = 2131099728;

        public static final int  send_feedback_button = 2131099798;

        public static final int  settings_button = 2131099762;

        public static final int  share_button = 2131099713;

        public static final int  share_facebook = 2131099802;

        public static final int  share_location = 2131099800;

        public static final int  share_tumblr = 2131099806;

        public static final int  share_twitter = 2131099804;

        public static final int  shared_by = 2131099729;

        public static final int  shutter_button = 2131099659;

        public static final int  sidebar = 2131099757;

        public static final int  signout_button = 2131099799;

        public static final int  small = 2131099809;

        public static final int  social_button = 2131099746;

        public static final int  social_fragment_container = 2131099812;

        public static final int  social_image = 2131099747;

        public static final int  submit_button = 2131099664;

        public static final int  switch_camera_button = 2131099655;

        public static final int  switch_flash_button = 2131099656;

        public static final int  text = 2131099771;

        public static final int  timeloop_bar = 2131099684;

        public static final int  timeloop_bounce = 2131099825;

        public static final int  timeloop_bounce_button = 2131099688;

        public static final int  timeloop_button = 2131099680;

        public static final int  timeloop_help_bounce = 2131099700;

        public static final int  timeloop_help_button = 2131099685;

        public static final int  timeloop_help_overlay = 2131099697;

        public static final int  timeloop_help_regular = 2131099699;

        public static final int  timeloop_help_reverse = 2131099698;

        public static final int  timeloop_regular = 2131099823;

        public static final int  timeloop_regular_button = 2131099687;

        public static final int  timeloop_reverse = 2131099824;

        public static final int  timeloop_reverse_button = 2131099686;

        public static final int  timestamp = 2131099667;

        public static final int  title = 2131099672;

        public static final int  top_bar = 2131099671;

        public static final int  top_menu_bar = 2131099661;

        public static final int  tos_button = 2131099785;

        public static final int  tumblr_image = 2131099805;

        public static final int  tutorial_hand = 2131099701;

        public static final int  tutorial_text = 2131099702;

        public static final int  twitter = 2131099781;

        public static final int  twitter_image = 2131099803;

        public static final int  twitter_logo = 2131099782;

        public static final int  user_avatar = 2131099724;

        public static final int  username = 2131099666;

        public static final int  version = 2131099783;

        public static final int  vertical = 2131099649;

        public static final int  video_view = 2131099670;

        public static final int  view_profile = 2131099752;

        public static final int  view_profile_text = 2131099753;

        public static final int  viewpager = 2131099709;

        public static final int  zoom_button = 2131099679;

    }


    public static final class  layout {

        public static final int  capture_video_activity = 2130903040;

        public static final int  comment_activity = 2130903041;

        public static final int  comment_list_item = 2130903042;

        public static final int  create_options_view = 2130903043;

        public static final int  edit_pictoreo_activity = 2130903044;

        public static final int  empty_feed_view = 2130903045;

        public static final int  find_social_friends_fragment = 2130903046;

        public static final int  follow_user_list_fragment = 2130903047;

        public static final int  home_activity = 2130903048;

        public static final int  lightbox_activity = 2130903049;

        public static final int  lightbox_fragment = 2130903050;

        public static final int  login_activity = 2130903051;

        public static final int  media_grid_default_empty_view = 2130903052;

        public static final int  media_grid_default_loading_view = 2130903053;

        public static final int  media_grid_fragment = 2130903054;

        public static final int  pictoreo_dialog = 2130903055;

        public static final int  pictoreo_menu_view = 2130903056;

        public static final int  pictoreo_options_dialog = 2130903057;

        public static final int  profile_activity = 2130903058;

        public static final int  profile_fragment = 2130903059;

        public static final int  profile_friends_fragment = 2130903060;

        public static final int  profile_media_fragment = 2130903061;

        public static final int  profile_media_grid_empty_view = 2130903062;

        public static final int  profile_media_grid_loading_view = 2130903063;

        public static final int  profile_settings_fragment = 2130903064;

        public static final int  pull_to_refresh = 2130903065;

        public static final int  registration_activity = 2130903066;

        public static final int  search_friends_fragment = 2130903067;

        public static final int  select_social_network_fragment = 2130903068;

        public static final int  settings_about_activity = 2130903069;

        public static final int  settings_activity = 2130903070;

        public static final int  share_pictoreo_activity = 2130903071;

        public static final int  sidebar_button = 2130903072;

        public static final int  social_fragment = 2130903073;

        public static final int  user_list_item = 2130903074;

        public static final int  view_pending_media_activity = 2130903075;

        public static final int  welcome_activity = 2130903076;

    }


    public static final class  menu {

        public static final int  filters = 2131361792;

        public static final int  timeloop = 2131361793;

    }


    public static final class  raw {

        public static final int  tutorial = 2131034112;

    }


    public static final class  string {

        public static final int  about = 2131230721;

        public static final int  about_a_day = 2131230878;

        public static final int  about_a_minute = 2131230874;

        public static final int  about_a_month = 2131230880;

        public static final int  about_a_year = 2131230882;

        public static final int  about_an_hour = 2131230876;

        public static final int  account = 2131230722;

        public static final int  app_name = 2131230720;

        public static final int  camera_disabled = 2131230819;

        public static final int  camera_error_title = 2131230816;

        public static final int  cancel_signout = 2131230763;

        public static final int  cannot_connect_camera = 2131230818;

        public static final int  caption_and_share = 2131230821;

        public static final int  comment = 2131230870;

        public static final int  comment_hint = 2131230871;

        public static final int  confirm_delete = 2131230738;

        public static final int  confirm_report_abuse = 2131230735;

        public static final int  confirm_signout = 2131230762;

        public static final int  connected = 2131230916;

        public static final int  days_ago_format = 2131230879;

        public static final int  delete = 2131230737;

        public static final int  delete_success = 2131230739;

        public static final int  description = 2131230840;

        public static final int  dialog_ok = 2131230817;

        public static final int  discovery = 2131230849;

        public static final int  done = 2131230823;

        public static final int  effects = 2131230820;

        public static final int  email = 2131230728;

        public static final int  email_address = 2131230726;

        public static final int  email_information = 2131230727;

        public static final int  email_notifications = 2131230884;

        public static final int  email_or_username = 2131230729;

        public static final int  empty_feed_text = 2131230900;

        public static final int  error_loading_media = 2131230848;

        public static final int  error_opening_video = 2131230810;

        public static final int  facebook = 2131230852;

        public static final int  faq = 2131230757;

        public static final int  featured = 2131230795;

        public static final int  feed = 2131230796;

        public static final int  filter_black_white = 2131230860;

        public static final int  filter_no_filter = 2131230859;

        public static final int  filter_posterize = 2131230864;

        public static final int  filter_retro = 2131230861;

        public static final int  filter_sepia = 2131230863;

        public static final int  filter_vintage = 2131230862;

        public static final int  find_friends = 2131230850;

        public static final int  follow = 2131230803;

        public static final int  follow_all = 2131230814;

        public static final int  follow_pictoreo_on_twitter = 2131230917;

        public static final int  follow_user = 2131230742;

        public static final int  followers = 2131230801;

        public static final int  following = 2131230800;

        public static final int  forgot_password = 2131230733;

        public static final int  found_users = 2131230811;

        public static final int  friends_on_facebook = 2131230868;

        public static final int  friends_on_twitter = 2131230869;

        public static final int  help_brush = 2131230828;

        public static final int  help_capture = 2131230837;

        public static final int  help_eraser = 2131230829;

        public static final int  help_lightbox_profile = 2131230839;

        public static final int  help_lightbox_swipe = 2131230838;

        public static final int  help_next = 2131230825;

        public static final int  help_preview = 2131230826;

        public static final int  help_rotate = 2131230827;

        public static final int  help_set_avatar = 2131230836;

        public static final int  help_timeloop = 2131230831;

        public static final int  help_timeloop_bounce = 2131230834;

        public static final int  help_timeloop_done = 2131230835;

        public static final int  help_timeloop_regular = 2131230833;

        public static final int  help_timeloop_reverse = 2131230832;

        public static final int  help_zoom = 2131230830;

        public static final int  hours_ago_format = 2131230877;

        public static final int  invite_all = 2131230815;

        public static final int  just_now = 2131230873;

        public static final int  location = 2131230841;

        public static final int  login = 2131230723;

        public static final int  menu = 2131230740;

        public static final int  minutes_ago_format = 2131230875;

        public static final int  months_ago_format = 2131230881;

        public static final int  next = 2131230822;

        public static final int  no = 2131230845;

        public static final int  no_followers = 2131230806;

        public static final int  no_users_found = 2131230813;

        public static final int  not_following_anyone = 2131230805;

        public static final int  notification_text_new_follower = 2131230894;

        public static final int  notification_text_new_media = 2131230896;

        public static final int  notification_ticker = 2131230892;

        public static final int  notification_title_new_follower = 2131230893;

        public static final int  notification_title_new_media = 2131230895;

        public static final int  notifications = 2131230745;

        public static final int  off = 2131230749;

        public static final int  on = 2131230748;

        public static final int  password = 2131230730;

        public static final int  pick_photo_crop_chooser_title = 2131230793;

        public static final int  pick_photo_dialog_title = 2131230790;

        public static final int  pick_photo_from_camera = 2131230791;

        public static final int  pick_photo_from_gallery = 2131230792;

        public static final int  pictoreo = 2131230799;

        public static final int  pictures = 2131230744;

        public static final int  privacy = 2131230855;

        public static final int  privacy_information = 2131230857;

        public static final int  privacy_policy = 2131230754;

        public static final int  private_media = 2131230858;

        public static final int  private_text = 2131230856;

        public static final int  profile = 2131230798;

        public static final int  profile_of = 2131230741;

        public static final int  profile_other_empty_media = 2131230903;

        public static final int  profile_other_no_followers = 2131230906;

        public static final int  profile_other_no_following = 2131230907;

        public static final int  profile_self_empty_media = 2131230901;

        public static final int  profile_self_media_pending = 2131230902;

        public static final int  profile_self_no_followers = 2131230904;

        public static final int  profile_self_no_following = 2131230905;

        public static final int  pull_to_refresh = 2131230889;

        public static final int  push_notifications = 2131230885;

        public static final int  question_mark = 2131230824;

        public static final int  read_and_agreed_to_x = 2131230732;

        public static final int  recording = 2131230794;

        public static final int  refreshing = 2131230891;

        public static final int  register = 2131230725;

        public static final int  release_to_refresh = 2131230890;

        public static final int  report_abuse = 2131230734;

        public static final int  report_abuse_success = 2131230736;

        public static final int  retry = 2131230846;

        public static final int  search = 2131230802;

        public static final int  search_facebook = 2131230808;

        public static final int  search_friends_hint = 2131230851;

        public static final int  search_pictoreo = 2131230807;

        public static final int  search_twitter = 2131230809;

        public static final int  send_feedback = 2131230758;

        public static final int  settings = 2131230746;

        public static final int  settings_new_comment = 2131230751;

        public static final int  settings_new_follower = 2131230752;

        public static final int  settings_new_media = 2131230750;

        public static final int  settings_save_error = 2131230759;

        public static final int  settings_setting_status = 2131230747;

        public static final int  share = 2131230842;

        public static final int  share_subject = 2131230898;

        public static final int  share_text = 2131230899;

        public static final int  share_via = 2131230897;

        public static final int  shared_by = 2131230743;

        public static final int  sign_out = 2131230724;

        public static final int  signout_confirmation = 2131230760;

        public static final int  signout_summary = 2131230761;

        public static final int  social = 2131230797;

        public static final int  social_media = 2131230847;

        public static final int  submit = 2131230872;

        public static final int  suggested_users = 2131230812;

        public static final int  system_message_visit_url = 2131230908;

        public static final int  tag_location = 2131230843;

        public static final int  terms_of_service = 2131230755;

        public static final int  terms_of_service_capitalized = 2131230756;

        public static final int  timeloop_bounce = 2131230867;

        public static final int  timeloop_regular = 2131230865;

        public static final int  timeloop_reverse = 2131230866;

        public static final int  title_new_comment = 2131230887;

        public static final int  title_new_follower = 2131230888;

        public static final int  title_new_pictoreo = 2131230886;

        public static final int  toast_cannot_follow_yet = 2131230789;

        public static final int  toast_comment_is_too_short = 2131230782;

        public static final int  toast_communication_error = 2131230770;

        public static final int  toast_email_taken = 2131230777;

        public static final int  toast_error_uploading_avatar = 2131230781;

        public static final int  toast_forgot_password_email_sent = 2131230788;

        public static final int  toast_forgot_password_invalid_email = 2131230786;

        public static final int  toast_forgot_password_login_not_found = 2131230787;

        public static final int  toast_invalid_email = 2131230775;

        public static final int  toast_invalid_email_address = 2131230764;

        public static final int  toast_invalid_first_name = 2131230765;

        public static final int  toast_invalid_last_name = 2131230766;

        public static final int  toast_invalid_password = 2131230778;

        public static final int  toast_invalid_password_no_letters = 2131230768;

        public static final int  toast_invalid_password_no_symbols = 2131230769;

        public static final int  toast_invalid_password_size = 2131230767;

        public static final int  toast_invalid_username = 2131230774;

        public static final int  toast_load_media_error = 2131230783;

        public static final int  toast_login_error = 2131230771;

        public static final int  toast_must_agree_to_tos = 2131230780;

        public static final int  toast_server_error = 2131230784;

        public static final int  toast_set_camera_parameters_error = 2131230785;

        public static final int  toast_unknown_registration_error = 2131230773;

        public static final int  toast_user_already_exists = 2131230772;

        public static final int  toast_username_taken = 2131230776;

        public static final int  toast_waiting_for_server = 2131230779;

        public static final int  tumblr = 2131230854;

        public static final int  tutorial = 2131230909;

        public static final int  tutorial_brush = 2131230913;

        public static final int  tutorial_capture_msg = 2131230915;

        public static final int  tutorial_capture_title = 2131230914;

        public static final int  tutorial_msg1 = 2131230910;

        public static final int  tutorial_msg2 = 2131230912;

        public static final int  twitter = 2131230853;

        public static final int  unfollow = 2131230804;

        public static final int  username = 2131230731;

        public static final int  version = 2131230753;

        public static final int  years_ago_format = 2131230883;

        public static final int  yes = 2131230844;

        public static final int  you_are_ready = 2131230911;

    }


    public static final class  style {

        public static final int  SwitchStype = 2131296256;

        public static final int  find_friends = 2131296257;

    }


    public static final class  styleable {

        public static final int[]  ContentDrawer = { 2130771980, 2130771981, 2130771982, 2130771983, 2130771984 };

        public static final int  ContentDrawer_allowSingleTap = 3;

        public static final int  ContentDrawer_bottomOffset = 1;

        public static final int  ContentDrawer_closedSize = 4;

        public static final int  ContentDrawer_orientation = 2;

        public static final int  ContentDrawer_topOffset = 0;

        public static final int[]  MediaGridView = { 2130771975, 2130771976, 2130771977, 2130771978 };

        public static final int  MediaGridView_column_count = 0;

        public static final int  MediaGridView_empty_text = 3;

        public static final int  MediaGridView_empty_view = 2;

        public static final int  MediaGridView_loading_view = 1;

        public static final int[]  PullToRefresh = { 2130771974 };

        public static final int  PullToRefresh_content = 0;

        public static final int[]  SideBarButton = { 2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973 };

        public static final int  SideBarButton_focused = 5;

        public static final int  SideBarButton_focused_background = 3;

        public static final int  SideBarButton_icon = 0;

        public static final int  SideBarButton_large_text = 1;

        public static final int  SideBarButton_small_text = 2;

        public static final int  SideBarButton_unfocused_background = 4;

    }


}
